package com.huawei.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Converts one script as the program does for a pre-migrated file (FileMigration on its ".Level0"
 * copy), for the tests of the conversion rules.
 */
final class ConversionTestSupport {

	private ConversionTestSupport() {
	}

	/**
	 * Converts a script in the given folder.
	 *
	 * @param folder a temporary folder
	 * @param script the Oracle script
	 * @return the converted text, with every run of whitespace made one space
	 */
	static String convert(Path folder, String script) throws IOException {
		Path level0 = folder.resolve("x.sql.Level0");
		Path out = folder.resolve("out").resolve("x.sql");
		Files.write(level0, script.getBytes(StandardCharsets.UTF_8));
		new FileMigration(level0, out, 1, new PreMigrationParseInfo()).run();
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
	}
}
