package com.huawei.migration;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the loaded configuration (one shared, thread-safe Properties store) and reads and writes
 * the pre-migration temp files in the config folder. The temp files hold Java-serialized maps.
 */
final class ConfigUtil {

	private static final Logger logger = LogManager.getLogger(ConfigUtil.class);
	/** Properties is a Hashtable, so pool threads may read it at the same time. */
	private static final Properties PROPS = new Properties();
	/** Temp files written in this JVM; the first write of a path replaces what an earlier run left. */
	private static final Set<Path> WRITTEN = new HashSet<>();

	private ConfigUtil() {
	}

	/**
	 * Loads every key of a properties file into the store.
	 */
	static void loadProperties(String file) throws IOException {
		loadProperties(file, false, null);
	}

	/**
	 * Loads a properties file into the store, keeping earlier keys unless clearFirst is true. With
	 * keys null every key is taken, otherwise only the listed ones.
	 */
	static void loadProperties(String file, boolean clearFirst, List<String> keys) throws IOException {
		Properties loaded = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(file))) {
			loaded.load(in);
		}
		if (clearFirst) {
			// Clearing happens only after the file was read, so a missing or unreadable file
			// leaves the earlier settings in place.
			PROPS.clear();
		}
		for (String key : loaded.stringPropertyNames()) {
			if (keys == null || keys.contains(key)) {
				// Values are trimmed, so trailing blanks in the file do not change a switch, a
				// number or a name.
				PROPS.setProperty(key, loaded.getProperty(key).trim());
			}
		}
		logger.info("Loaded configuration from {}", file);
	}

	/**
	 * Returns the switch value; a missing value or one other than true/false gives def.
	 */
	static boolean getConfigValue(String key, boolean def) {
		String value = PROPS.getProperty(key);
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		// Case is ignored: "TRUE" gives true, while "yes" or an empty value gives def.
		return "false".equalsIgnoreCase(value) ? false : def;
	}

	/**
	 * Returns the trimmed value, or def when it is missing or empty.
	 */
	static String getConfigValue(String key, String def) {
		String value = PROPS.getProperty(key);
		return value == null || value.trim().isEmpty() ? def : value.trim();
	}

	/**
	 * Returns the charset named by encodingFormat, or null when it is not set or not valid.
	 */
	static Charset getEncodingFormat() {
		try {
			// IllegalCharsetNameException and UnsupportedCharsetException both extend
			// IllegalArgumentException, so an unset or unknown name gives null.
			return Charset.forName(getConfigValue("encodingFormat", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Detects a file's encoding: a UTF-16 or UTF-8 byte order mark, else UTF-8 when the bytes decode
	 * strictly as UTF-8, else ISO-8859-1 (which reads any byte). Never null.
	 */
	static Charset getEncodingFormat(String file) {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(Paths.get(file));
		} catch (IOException e) {
			logger.error("Cannot read {} to detect its encoding: {}", file, e.toString());
			// An unreadable file does not fail here; it falls back to UTF-8.
			return StandardCharsets.UTF_8;
		}
		// FE FF marks big-endian UTF-16 and FF FE little-endian. The & 0xFF makes the signed bytes
		// compare as 0 to 255.
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
			return StandardCharsets.UTF_16BE;
		}
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
			return StandardCharsets.UTF_16LE;
		}
		try {
			// A new decoder reports malformed input instead of replacing it, so any invalid
			// sequence leads to ISO-8859-1. The whole file is held in memory for this.
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
			return StandardCharsets.UTF_8;
		} catch (CharacterCodingException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * Returns NoOfThreads when it is a positive number, else def; never less than 1.
	 */
	static int getConfiguredProcessors(int def) {
		// Math.max keeps at least one thread even when def is 0 or negative.
		return Math.max(1, getPositiveInt("NoOfThreads", def));
	}

	/**
	 * Returns the conversion timeout in hours (process_timeout) when positive, else def.
	 */
	static int getProcessTimeoutValue(int def) {
		return getPositiveInt("process_timeout", def);
	}

	private static int getPositiveInt(String key, int def) {
		try {
			int value = Integer.parseInt(getConfigValue(key, ""));
			// 0 and negative values count as unset.
			return value > 0 ? value : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Returns a sequence MAXVALUE limited to max_sequence_value; non-numeric text is returned as is.
	 */
	static String getMaxValueInSequence(String maxValue) {
		// The default is the largest long value, 2^63 - 1.
		String limit = getConfigValue("max_sequence_value", "9223372036854775807");
		try {
			// BigDecimal compares numbers of any length without overflow: "99999999999999999999"
			// gives the limit and "100" stays "100". A non-numeric limit also ends in the catch,
			// so maxValue is returned unchanged.
			return new BigDecimal(maxValue).compareTo(new BigDecimal(limit)) > 0 ? limit : maxValue;
		} catch (NumberFormatException e) {
			return maxValue;
		}
	}

	/**
	 * The prompt setting, lower case: "comment" makes PROMPT a comment, anything else \echo.
	 */
	static String getPromptMigrationValue() {
		return FileUtility.toLower(getConfigValue("prompt", "echo"));
	}

	/**
	 * The bitmap_index setting, upper case: "COMMENT" comments the whole CREATE BITMAP INDEX,
	 * anything else comments only the BITMAP keyword.
	 */
	static String getBitmapIndexSupportConfigValue() {
		return FileUtility.toUpper(getConfigValue("bitmap_index", "COMMENT"));
	}

	/**
	 * True when the alias is one of the comma-separated keywords_needing_as, ignoring case.
	 */
	static boolean isMigrateKeywordUsingASConfigValue(String alias) {
		String list = FileUtility.toLower(getConfigValue("keywords_needing_as", ""));
		// Blanks around the commas are ignored, so the list "level, size" matches the alias
		// "SIZE". A null alias never matches.
		return Arrays.asList(list.split("\\s*,\\s*")).contains(FileUtility.toLower(alias));
	}

	/**
	 * The tbl_global_temp setting, upper case: "LOCAL" turns GLOBAL TEMPORARY into LOCAL TEMPORARY.
	 */
	static String getTblGlobalTempConfigValue() {
		return FileUtility.toUpper(getConfigValue("tbl_global_temp", "LOCAL"));
	}

	/**
	 * The merge setting: exactly "WITH", "SPLIT" or "false"; any other value gives "WITH".
	 */
	static String getMergeImplementationConfigValue() {
		String value = FileUtility.toUpper(getConfigValue("merge", "WITH"));
		// The result is lower-case "false", while the other two results are upper case.
		if ("FALSE".equals(value)) {
			return "false";
		}
		return "SPLIT".equals(value) ? value : "WITH";
	}

	/**
	 * The plsql_collection setting, upper case: "VARRAY" migrates object types and collections.
	 */
	static String getPlsqlCollectionConfigValue() {
		return FileUtility.toUpper(getConfigValue("plsql_collection", "VARRAY"));
	}

	/**
	 * Merges a map into a temp file (first value wins, Integer counts add up).
	 */
	static <K, V> void serializeToTempFiles(Path path, Map<K, V> map) throws IOException {
		mergeWrite(path, map);
	}

	/**
	 * Reads a temp file; a missing, empty or unreadable file gives an empty map.
	 */
	@SuppressWarnings("unchecked")
	static <K, V> Map<K, V> deserializeFromTempFiles(Path path) {
		return (Map<K, V>) read(path);
	}

	/**
	 * Merges the per-file procedure information into a temp file.
	 */
	static void serializeFilesInfo(Path path, Map<String, Map<String, ProcedureInformation>> map)
			throws IOException {
		mergeWrite(path, map);
	}

	/**
	 * Reads the per-file procedure information; never null.
	 */
	static Map<String, Map<String, ProcedureInformation>> deserializeFilesInfo(Path path) {
		return deserializeFromTempFiles(path);
	}

	/**
	 * Writes the package definitions, replacing the file content.
	 */
	static synchronized void serializePackages(Path path, Map<String, PackageDefinition> map) throws IOException {
		// Registering the path means a later mergeWrite of the same path merges into this content
		// instead of replacing it. The HashMap copy makes the file hold a HashMap whatever map
		// type was passed.
		WRITTEN.add(path.toAbsolutePath().normalize());
		write(path, new HashMap<>(map));
	}

	/**
	 * Reads the package definitions; never null.
	 */
	static Map<String, PackageDefinition> deserializePackages(Path path) {
		return deserializeFromTempFiles(path);
	}

	/**
	 * Synchronized on the class, so the read, merge and write of one file by pool threads never
	 * interleave.
	 */
	private static synchronized void mergeWrite(Path path, Map<?, ?> map) throws IOException {
		// Set.add is true only for the first write of a path in this JVM. That write starts empty
		// and drops what an earlier run left; later writes read the file back and merge.
		Map<Object, Object> merged = WRITTEN.add(path.toAbsolutePath().normalize()) ? new HashMap<>() : read(path);
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object old = merged.get(entry.getKey());
			// Integer counts from several files add up, so 2 and 3 give 5. For other values the
			// first one written is kept.
			if (old instanceof Integer && entry.getValue() instanceof Integer) {
				merged.put(entry.getKey(), (Integer) old + (Integer) entry.getValue());
			} else {
				merged.putIfAbsent(entry.getKey(), entry.getValue());
			}
		}
		write(path, merged);
	}

	private static void write(Path path, Map<?, ?> map) throws IOException {
		try (OutputStream out = Files.newOutputStream(path); ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(map);
		}
	}

	@SuppressWarnings("unchecked")
	private static synchronized Map<Object, Object> read(Path path) {
		try {
			// An empty file would make ObjectInputStream fail at the stream header, so it is read
			// as an empty map.
			if (Files.size(path) == 0) {
				return new HashMap<>();
			}
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(path))) {
				// Copied into a new HashMap so callers may change the result.
				return new HashMap<>((Map<Object, Object>) in.readObject());
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			// A missing file ends here through the IOException from Files.size, so this is logged
			// at info level, not as an error.
			logger.info("No saved data read from {}: {}", path, e.toString());
			return new HashMap<>();
		}
	}
}
