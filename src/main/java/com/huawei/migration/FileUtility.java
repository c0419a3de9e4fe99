package com.huawei.migration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Console output, file creation and the locale-independent name helpers.
 */
final class FileUtility {

	private static final Logger logger = LogManager.getLogger(FileUtility.class);

	private FileUtility() {
	}

	/**
	 * Prints one line to the console.
	 */
	static void printConsoleMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Makes sure a writable regular file exists at path, creating parent folders. With keepExisting
	 * false an existing file is emptied. Returns false when that fails.
	 */
	static boolean createNewFile(String path, boolean keepExisting) {
		try {
			Path file = Paths.get(path).toAbsolutePath();
			// Parent folders are created first so that Files.write can create the file.
			Files.createDirectories(file.getParent());
			if (!keepExisting || !Files.exists(file)) {
				// Writing zero bytes creates a missing file or truncates an existing one.
				Files.write(file, new byte[0]);
			}
			// With keepExisting true nothing is written, so this check is what reports an existing
			// folder or read-only file at path.
			return Files.isRegularFile(file) && Files.isWritable(file);
		} catch (IOException | RuntimeException e) {
			logger.error("Cannot create file {}: {}", path, e.toString());
			return false;
		}
	}

	/**
	 * Lower-cases with the root locale; null stays null.
	 */
	static String toLower(String text) {
		// Locale.ROOT keeps results stable under a default locale such as Turkish, where "I" would
		// lower to a dotless i.
		return text == null ? null : text.toLowerCase(Locale.ROOT);
	}

	/**
	 * Upper-cases with the root locale; null stays null.
	 */
	static String toUpper(String text) {
		return text == null ? null : text.toUpperCase(Locale.ROOT);
	}

	/**
	 * Canonical key for an identifier text such as "HR.Emp": lower case, as the target folds
	 * unquoted names. Text with a double quote is returned unchanged, keeping its case. Used both
	 * for storing names in the pre-migration and for looking them up.
	 */
	static String caseSensitiveNameResolver(String name) {
		// "HR.Emp" gives "hr.emp". A quote anywhere keeps the whole text, so "HR."Emp"" also stays
		// unchanged.
		return name == null || name.contains("\"") ? name : toLower(name);
	}

	/**
	 * Replaces the last literal occurrence of target; text without target is returned unchanged.
	 */
	static String replaceLast(String text, String target, String replacement) {
		int index = text.lastIndexOf(target);
		if (index < 0) {
			return text;
		}
		// For example, replaceLast("a,b,c", ",", ";") gives "a,b;c".
		return text.substring(0, index) + replacement + text.substring(index + target.length());
	}
}
