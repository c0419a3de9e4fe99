package com.huawei.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ConfigUtil rules the conversion rests on. ConfigUtil is global state, so only keys no other test
 * relies on are loaded here (NoOfThreads is set again by every run of the program).
 */
public class ConfigUtilTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void switchesDefaultsAndTempFilesFollowTheRules() throws Exception {
		// A switch set false in a loaded file turns off; a missing key gives the default.
		File rules = temp.newFile("rules.properties");
		// Keys carry a "cfgtest_" prefix so that other tests reading ConfigUtil are not affected.
		Files.write(rules.toPath(), "cfgtest_switch = false\n".getBytes("ISO-8859-1"));
		ConfigUtil.loadProperties(rules.toString());
		assertFalse(ConfigUtil.getConfigValue("cfgtest_switch", true));
		assertTrue(ConfigUtil.getConfigValue("cfgtest_missing", true));
		assertEquals("dflt", ConfigUtil.getConfigValue("cfgtest_missing", "dflt"));

		// Only the listed application keys are taken; a bad NoOfThreads falls back to the default.
		File app = temp.newFile("application.properties");
		Files.write(app.toPath(), "NoOfThreads=abc\ncfgtest_unlisted=false\n".getBytes("ISO-8859-1"));
		// false and the list limit the load to NoOfThreads, so cfgtest_unlisted is not taken.
		ConfigUtil.loadProperties(app.toString(), false, Arrays.asList("NoOfThreads"));
		assertTrue(ConfigUtil.getConfigValue("cfgtest_unlisted", true));
		// "abc" does not parse, so the given default 3 is used.
		assertEquals(3, ConfigUtil.getConfiguredProcessors(3));
		// A default of 0 still yields one thread.
		assertEquals(1, ConfigUtil.getConfiguredProcessors(0));

		// Two merge-writes of constraint counts add up; an empty file reads as an empty map.
		Path counts = temp.newFile("number-constraint.properties").toPath();
		Map<String, Integer> first = new HashMap<>();
		first.put("emp", 1);
		Map<String, Integer> second = new HashMap<>(first);
		second.put("dept", 1);
		ConfigUtil.serializeToTempFiles(counts, first);
		// The second write adds to the stored counts: emp is 1 + 1 = 2 and dept is 0 + 1 = 1.
		ConfigUtil.serializeToTempFiles(counts, second);
		Map<String, Integer> read = ConfigUtil.deserializeFromTempFiles(counts);
		assertEquals(Integer.valueOf(2), read.get("emp"));
		assertEquals(Integer.valueOf(1), read.get("dept"));
		Map<String, String> empty = ConfigUtil.deserializeFromTempFiles(temp.newFile("empty.properties").toPath());
		assertTrue(empty.isEmpty());
		// The returned map must be modifiable; an immutable one would throw here.
		empty.put("x", "y");
	}
}
