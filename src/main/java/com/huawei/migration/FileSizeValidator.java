package com.huawei.migration;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drops the input files larger than MaxFileSize (in KB, from application.properties). A missing,
 * non-numeric or non-positive value means no limit.
 */
final class FileSizeValidator {

	private static final Logger logger = LogManager.getLogger(FileSizeValidator.class);

	private FileSizeValidator() {
	}

	/**
	 * Removes from files every input file larger than MaxFileSize KB, printing and logging each one.
	 * @param files input file → output file
	 */
	static void checkMaxFileSize(Map<Path, Path> files) {
		long maxKb;
		try {
			maxKb = Long.parseLong(ConfigUtil.getConfigValue("MaxFileSize", ""));
		} catch (NumberFormatException e) {
			return;
		}
		if (maxKb <= 0) {
			return;
		}
		Iterator<Path> inputs = files.keySet().iterator();
		while (inputs.hasNext()) {
			Path input = inputs.next();
			long size = input.toFile().length();
			// MaxFileSize counts KB of 1024 bytes, so 10 allows up to 10240 bytes. File.length
			// gives 0 for a missing file, so such a file is kept.
			if (size > maxKb * 1024) {
				String message = "Skipping file " + input + " : its size " + size + " bytes exceeds MaxFileSize "
						+ maxKb + " KB";
				FileUtility.printConsoleMessage(message);
				logger.error(message);
				// Removing through the iterator avoids ConcurrentModificationException. The
				// caller's map itself shrinks.
				inputs.remove();
			}
		}
	}
}
