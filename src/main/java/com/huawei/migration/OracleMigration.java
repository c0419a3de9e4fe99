/*
 * Converts a folder of Oracle scripts from the command line. main checks the arguments, resolves
 * the config and log folders from system properties, and loads the common, version-specific and
 * application property files in that order. It then passes the input and output paths to
 * migrateFiles. Conversion runs in two thread-pool phases: a pre-migration pass per file, whose
 * package definitions are merged and written to the config folder, then a conversion pass over
 * each file's ".Level0" output. The static configPath and logPath are set by validatePathInputs,
 * which must succeed before migrateFiles runs, and the shared failure counters are read once at
 * the end by printStats.
 */
package com.huawei.migration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleMigration {

	/**
	 * Atomic so that threads of the pools can update them without locks; printStats reads them
	 * only after the conversion pool has stopped or timed out.
	 */
	protected static final AtomicInteger FAILED_QUERIES = new AtomicInteger(0);
	protected static final AtomicInteger FAILED_FILES = new AtomicInteger(0);
	private static final Logger logger = LogManager.getLogger(OracleMigration.class);
	/**
	 * Conversion wait in hours, used as the fallback for ConfigUtil.getProcessTimeoutValue and
	 * applied with TimeUnit.HOURS.
	 */
	private static final int DEFAULT_TIMEOUT = 4;
	/**
	 * Null until validatePathInputs runs; every later path built from it, including the temp
	 * files, package file and pre-migration tasks, depends on that call having succeeded.
	 */
	private static Path configPath;
	private static Path logPath;
	/**
	 * Key list handed to ConfigUtil.loadProperties for application.properties; the version file is
	 * loaded with a null list instead.
	 */
	private static final String[] APP_PROPS_TO_LOAD = { "NoOfThreads", "encodingFormat", "MaxFileSize" };

	/**
	 * Positional arguments are input folder, output folder and version; any arguments beyond the
	 * third are ignored.
	 */
	public static void main(String[] args) {

		// A lone argument is a version or help request, and no config is touched.
		if (args.length == 1) {
			displayVersionHelp(args);
			return;
		}

		try {
			if (args.length < 3) {
				displayHelpInformation();
				return;
			}

			// Locale.ROOT keeps the case mapping independent of the default locale, so "v1r7"
			// always becomes "V1R7" and the file name resolves to "oracle-dsc-V1R7.properties".
			String versionStr = args[2].toUpperCase(Locale.ROOT);
			FileUtility.printConsoleMessage("DSC is initiated by " + System.getProperty("user.name"));
			logger.info("DSC is initiated by {}", System.getProperty("user.name"));

			// Sets configPath and logPath, so it must precede every path built from configPath
			// below.
			if (!validatePathInputs()) {
				return;
			}

			String commonConfigFileStr = Paths
					.get(configPath + File.separator + "oracle-dsc-common.properties").normalize().toString();

			if (!Files.isRegularFile(Paths.get(commonConfigFileStr))) {
				FileUtility.printConsoleMessage(commonConfigFileStr + " is not a regular file");
				logger.error(commonConfigFileStr + " is not a regular file");
				return;
			}

			// The common file is loaded before the version is checked, so an unsupported version
			// still loads it and then only prints help.
			ConfigUtil.loadProperties(commonConfigFileStr);

			// Only two versions are accepted; any other value, such as "V1R6", ends the run after
			// the help text.
			if (!"V1R7".equalsIgnoreCase(versionStr) && !"V1R8_330".equalsIgnoreCase(versionStr)) {
				displayHelpInformation();
				return;
			}

			String configFileStr = Paths.get(configPath + File.separator + "oracle-dsc-" + versionStr + ".properties")
					.normalize().toString();

			if (!Files.isRegularFile(Paths.get(configFileStr))) {
				FileUtility.printConsoleMessage(configFileStr + " is not a regular file");
				logger.error(configFileStr + " is not a regular file");
				return;
			}
			ConfigUtil.loadProperties(configFileStr, false, null);

			String configFileStrApp = Paths.get(configPath + File.separator + "application.properties").normalize()
					.toString();

			if (!Files.isRegularFile(Paths.get(configFileStrApp))) {
				FileUtility.printConsoleMessage(configFileStrApp + " is not a regular file");
				logger.error(configFileStrApp + " is not a regular file");
				return;
			}

			List<String> appPropListToLoad = Arrays.asList(APP_PROPS_TO_LOAD);

			String inputPathStr = args[0];
			String outputPathStr = args[1];

			ConfigUtil.loadProperties(configFileStrApp, false, appPropListToLoad);
			// Both paths are normalized, so "in/./a/../sql" becomes "in/sql" before the walk.
			migrateFiles(Paths.get(inputPathStr).normalize(), Paths.get(outputPathStr).normalize());

		} catch (Exception e) {
			// Any failure in main is only logged, and the process exits normally.
			logger.error("Exception in main. " + e.toString());
		}
	}

	/**
	 * Reads config.dir and LOGFILE_PATH. A missing property passes null to Paths.get, and the
	 * resulting NullPointerException is caught by the RuntimeException branch. The config path is
	 * made absolute, while the log path is only normalized and may stay relative.
	 */
	protected static Boolean validatePathInputs() {

		try {
			configPath = Paths.get(System.getProperty("config.dir")).toAbsolutePath().normalize();
			logPath = Paths.get(System.getProperty("LOGFILE_PATH")).normalize();
		} catch (SecurityException e) {
			logger.error("Security Exception in validation paths ");
			return false;
		} catch (IllegalArgumentException e) {
			logger.error("Exception in validation paths {}", e.toString());
			return false;
		} catch (RuntimeException e) {
			logger.error("Exception in validation paths {}", e.toString());
			return false;
		}

		try {
			File configFolder = new File(configPath.toString());

			if (!configFolder.isDirectory() || !configFolder.canRead()) {
				logger.error(
						"DSC Application failed to start : Error while loading the property files from config folder "
								+ configFolder.toString());
				FileUtility
						.printConsoleMessage(
								"DSC Application failed to start : Error while loading the property files from config folder "
										+ configFolder.toString());
				return false;
			}

			File logFolder = new File(logPath.toString());
			// A log folder that does not exist yet is accepted; only an existing one must be a
			// writable directory.
			if (logFolder.exists()) {

				if (!logFolder.isDirectory()) {
					logger.error("DSC Application failed to start : Log path is a file " + logFolder.toString());
					FileUtility.printConsoleMessage(
							"DSC Application failed to start : Log path is a file " + logFolder.toString());
					return false;
				}
				if (!logFolder.canWrite()) {
					logger.error(
							"DSC Application failed to start : No write permissions on log folder " + logFolder.toString());
					FileUtility.printConsoleMessage(
							"DSC Application failed to start : No write permissions on log folder " + logFolder.toString());
					return false;
				}
			}

			// Runs last, since the temp files live in the config folder checked above.
			if (!validateTempFiles()) {
				return false;
			}

		} catch (SecurityException e) {
			logger.error(
					"DSC Application failed to start : Error while loading the property files from config folder "
							+ Paths.get(configPath.toString()));
			FileUtility.printConsoleMessage(
					"DSC Application failed to start : Error while loading the property files from config folder "
							+ Paths.get(configPath.toString()));
			return false;
		} catch (Exception e) {
			logger.error(
					"DSC Application failed to start : Error while loading the property files from config folder "
							+ Paths.get(configPath.toString()));
			FileUtility.printConsoleMessage(
					"DSC Application failed to start : Error while loading the property files from config folder "
							+ Paths.get(configPath.toString()));
			return false;
		}

		return true;
	}

	/**
	 * Checks three property files in the config folder. Each must be accepted by
	 * FileUtility.createNewFile and then be a writable regular file; the first file that fails
	 * stops the loop and returns false.
	 */
	private static Boolean validateTempFiles() {

		String[] tempFileNames = new String[] { "global-temp-table.properties", "synonym-names.properties",
				"primary-key-constraints.properties" };
		for (String tempFileName : tempFileNames) {
			try {
				String configFile = configPath.toString() + File.separator + tempFileName;

				if (!FileUtility.createNewFile(configFile, false)) {
					logger.error("Error while updating the property file :" + configFile);
					FileUtility.printConsoleMessage("Error while updating the property file :" + configFile);
					return false;
				}

				File newFile = new File(configFile);
				if (!newFile.isFile() || !newFile.canWrite()) {
					logger.error("Error while loading the property files from config folder :" + configFile);
					FileUtility
							.printConsoleMessage("Error while loading the property files from config folder :" + configFile);
					return false;
				}
			} catch (SecurityException e) {
				logger.error(
						"Error while updating the property file :" + Paths.get(configPath.toString(), tempFileName));
				FileUtility
						.printConsoleMessage("Error while updating the property file :"
								+ Paths.get(configPath.toString(), tempFileName));
				return false;
			} catch (IllegalArgumentException e) {
				logger.error(
						"Error while updating the property file :" + Paths.get(configPath.toString(), tempFileName));
				FileUtility
						.printConsoleMessage("Error while updating the property file :"
								+ Paths.get(configPath.toString(), tempFileName));
				return false;
			} catch (Exception e) {
				logger.error(
						"Error while updating the property file :" + Paths.get(configPath.toString(), tempFileName));
				FileUtility
						.printConsoleMessage("Error while updating the property file :"
								+ Paths.get(configPath.toString(), tempFileName));
				return false;
			}
		}

		return true;
	}

	/**
	 * Only "--version" or "-V", in any case, prints the version; any other single argument, such
	 * as "-H", prints help.
	 */
	protected static void displayVersionHelp(String[] args) {
		String versionString = "Version Oracle-DSC 18.1.0";

		if ("--version".equalsIgnoreCase(args[0]) || "-V".equalsIgnoreCase(args[0])) {
			FileUtility.printConsoleMessage(versionString);
		} else {
			displayHelpInformation();
		}
	}

	private static void displayHelpInformation() {

		String helpStr = "To convert Oracle database scripts to FusionInsight LibrA" + System.lineSeparator()
				+ "sh dsc.sh -I <input-script-path> -O <output-script-path> -VN <version-number> [-L <log-path>] "
				+ System.lineSeparator() + System.lineSeparator() + "\t-I | --input-script-path"
				+ System.lineSeparator() + "\tThe input/source folder that contains Oracle scripts to be converted"
				+ System.lineSeparator() + System.lineSeparator() + "\t-O | --output-script-path"
				+ System.lineSeparator() + "\tThe output/target folder where the converted scripts are placed"
				+ System.lineSeparator() + System.lineSeparator() + "\t-VN| --version-number" + System.lineSeparator()
				+ "\tThe version number, which can be either V1R7 or V1R8_330" + System.lineSeparator()
				+ System.lineSeparator() + "\t-L | --log-folder" + System.lineSeparator()
				+ "\tThe log file path where log files are created" + System.lineSeparator() + System.lineSeparator()
				+ "To display DSC version details" + System.lineSeparator() + "sh dsc.sh -V | --version"
				+ System.lineSeparator() + System.lineSeparator() + "To display DSC help details"
				+ System.lineSeparator() + "sh dsc.sh -H | --help" + System.lineSeparator() + System.lineSeparator()
				+ "Refer to the user manual for more details" + System.lineSeparator() + System.lineSeparator();

		FileUtility.printConsoleMessage(helpStr);
	}

	/**
	 * Runs pre-migration to completion, merges and writes package info, then runs conversion with
	 * a time limit and prints totals. All exceptions are logged, and the method returns without
	 * rethrowing.
	 */
	protected static void migrateFiles(Path inPath, Path outPath) {

		logger.info("Trying to convert files in {} to {}", inPath, outPath);

		try {
			Date startDate = new Date();

			// Only the input-to-output pairs that the walker puts in its map take part in either
			// phase.
			FileWalker fileCollection = new FileWalker(inPath, outPath);
			Files.walkFileTree(inPath, fileCollection);
			Map<Path, Path> files = fileCollection.getFilesMap();
			// An empty map ends the run before either thread pool is created.
			if (files.size() == 0) {
				logger.info("DSC Application failed to start : No SQL files found in the input folder.");
				FileUtility.printConsoleMessage("DSC Application failed to start : No SQL files found in the input folder.");
				return;
			}
			int totalInputFileCount = files.size();
			// totalInputFileCount is captured before this call, while printStats later receives
			// files.size(), so the two printed counts differ only if this call shrinks the map.
			FileSizeValidator.checkMaxFileSize(files);

			int availableProcessors = Runtime.getRuntime().availableProcessors();
			logger.info("Number of available processors : {}", availableProcessors);
			// The fallback leaves one processor free; with 8 processors the default is 7 threads,
			// unless the configuration gives another number.
			int configuredProcessors = ConfigUtil.getConfiguredProcessors(availableProcessors - 1);
			FileUtility.printConsoleMessage("Configured simultaneous processes in the tool : " + configuredProcessors);
			logger.info("Configured simultaneous processes in the tool : {}", configuredProcessors);

			ExecutorService preMigrationExecutor = Executors.newFixedThreadPool(configuredProcessors);

			// The copy is iterated for pre-migration, while the original map later drives
			// conversion.
			Map<Path, Path> fileForPreMigration = new HashMap<>(files);

			Map<String, PackageDefinition> allPackageInfo = new HashMap<>();
			List<PreMigration> preMigrationTasks = new ArrayList<>();

			for (Map.Entry<Path, Path> fileDetails : fileForPreMigration.entrySet()) {

				// Each task is kept so that its package info can be read after the pool has
				// finished.
				PreMigration preMigrationTask = new PreMigration(fileDetails.getKey(), configPath);
				preMigrationExecutor.execute(preMigrationTask);
				preMigrationTasks.add(preMigrationTask);
			}

			// The wait is practically unbounded, so every pre-migration task has ended before any
			// package info is read.
			preMigrationExecutor.shutdown();
			preMigrationExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MINUTES);

			// Each task's package info exists only once it has run, so it is collected here.
			for (PreMigration preMigrationTask : preMigrationTasks) {
				Map<String, PackageDefinition> currentPackageInfo = preMigrationTask.getPackageInfo();

				if (currentPackageInfo != null) {
					// A package's spec and body may lie in different files, so their facts are merged.
					currentPackageInfo.forEach((name, definition) -> allPackageInfo.merge(name, definition, PackageDefinition::merge));
				}
			}

			// Package definitions are written to the config folder before PreMigrationParseInfo
			// reads its state from that same folder, so these two steps must stay in this order.
			ConfigUtil.serializePackages(Paths.get(configPath.toString(),
					"package-definition.properties"), allPackageInfo);
			PreMigrationParseInfo preMigrationInfo = new PreMigrationParseInfo();
			preMigrationInfo.deserializePreMigrationInfo(configPath);

			Iterator<Map.Entry<Path, Path>> fileEntries = files.entrySet().iterator();

			ExecutorService oracleExecutor = Executors.newFixedThreadPool(configuredProcessors);
			ArrayList<Future<?>> futureList = new ArrayList<>();

			while (fileEntries.hasNext()) {

				Map.Entry<Path, Path> fileDetails = fileEntries.next();
				// Conversion reads the pre-migration output next to each source, so "in/a.sql" is
				// read as "in/a.sql.Level0", and the output path comes from the map.
				Path inFile = Paths.get(fileDetails.getKey().toString().concat(".Level0"));
				// Every task receives the same total file count taken from the map.
				FileMigration migrationTask = new FileMigration(inFile, fileDetails.getValue(), files.size(),
						preMigrationInfo);

				futureList.add(oracleExecutor.submit(migrationTask));
			}

			oracleExecutor.shutdown();
			// Unlike pre-migration, conversion is bounded by a configured number of hours, with a
			// default of 4; tasks still running when the wait ends are cancelled before the stats
			// print.
			oracleExecutor.awaitTermination(ConfigUtil.getProcessTimeoutValue(DEFAULT_TIMEOUT), TimeUnit.HOURS);
			// Runs after the timed wait, so any task still running is interrupted before the
			// totals print.
			clearFutureList(futureList);

			// startDate was taken before the walk, so the printed time covers both phases.
			printStats(startDate, files.size(), totalInputFileCount);

		} catch (RuntimeException e) {
			logger.error("Runtime Exception in convertFiles. " + e.toString());
		} catch (Exception e) {
			logger.error("Exception in convertFiles. " + e.toString());
		}

	}

	/**
	 * Success is derived as valid files minus failed files; with 10 valid and 2 failed it prints
	 * 8. Elapsed time is measured from the start of migrateFiles to the moment the totals are
	 * printed.
	 */
	private static void printStats(Date startDate, int totalValidFileNum, int totalInputFileCount) {

		FileUtility.printConsoleMessage("DSC process start time : " + startDate);
		logger.info("DSC process start time : {}", startDate);
		FileUtility.printConsoleMessage("**************************************************************************");
		FileUtility.printConsoleMessage("Total number of SQL files in input folder : " + totalInputFileCount);
		logger.info("Total number of SQL files in input folder : {}", totalInputFileCount);
		FileUtility.printConsoleMessage("Total number of valid SQL files in input folder : " + totalValidFileNum);
		logger.info("Total number of valid SQL files in input folder : {}", totalValidFileNum);
		FileUtility.printConsoleMessage("Number of queries failed : " + FAILED_QUERIES.intValue());
		logger.info("Number of queries failed : {}", FAILED_QUERIES.intValue());
		FileUtility.printConsoleMessage("Number of files failed : " + FAILED_FILES.intValue());
		logger.info("Number of files failed : {}", FAILED_FILES.intValue());
		FileUtility.printConsoleMessage(
				"Number of files converted successfully : " + (totalValidFileNum - FAILED_FILES.intValue()));
		logger.info("Number of files converted successfully : {}", totalValidFileNum - FAILED_FILES.intValue());
		FileUtility.printConsoleMessage("**************************************************************************");
		FileUtility.printConsoleMessage("Log file : dsc.log is placed in path : " + logPath);
		logger.info("Log file : dsc.log is placed in path : {}", logPath);
		FileUtility.printConsoleMessage("Error Log file : dscError.log is placed in path : " + logPath);
		logger.info("Error Log file : dscError.log is placed in path : {}", logPath);
		Date endDate = new Date();
		FileUtility.printConsoleMessage("DSC process end time : " + endDate);
		logger.info("DSC process end time : {}", endDate);

		long timeInMS = (endDate.getTime() - startDate.getTime());
		FileUtility.printConsoleMessage("Total process time : " + timeInMS + " ms");
		logger.info("Total process time : {} ms", timeInMS);

	}

	/**
	 * Cancels each unfinished future with interruption, leaves completed ones untouched, and then
	 * empties the list.
	 */
	private static void clearFutureList(ArrayList<Future<?>> futureList) {

		Iterator<Future<?>> futureIter = futureList.iterator();

		while (futureIter.hasNext()) {
			Future<?> future = futureIter.next();
			if (!future.isDone()) {
				future.cancel(true);
			}
		}

		futureList.clear();
	}
}
