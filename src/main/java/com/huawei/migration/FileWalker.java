package com.huawei.migration;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collects the SQL files (*.sql, any case) under the input folder, each mapped to the same
 * relative path under the output folder. An output folder inside the input folder is not searched.
 */
class FileWalker extends SimpleFileVisitor<Path> {

	private static final Logger logger = LogManager.getLogger(FileWalker.class);

	private final Path inPath;
	private final Path outPath;
	/**
	 * Filled while Files.walkFileTree visits the tree.
	 */
	private final Map<Path, Path> filesMap = new HashMap<>();

	/**
	 * @param inPath the input folder (or a single input file)
	 * @param outPath the output folder
	 */
	FileWalker(Path inPath, Path outPath) {
		this.inPath = inPath;
		this.outPath = outPath;
	}

	/**
	 * @return input file → output file; mutable
	 */
	Map<Path, Path> getFilesMap() {
		return filesMap;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
		// The dir.equals(inPath) test keeps the input folder searched even when the output folder
		// is the input folder itself.
		boolean isOutput = !dir.equals(inPath) && dir.toAbsolutePath().equals(outPath.toAbsolutePath());
		return isOutput ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		// Only regular files count, and the extension check ignores case, so X.SQL is taken too.
		if (attrs.isRegularFile() && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sql")) {
			// A single input file goes into the output folder under its own name.
			filesMap.put(file, file.equals(inPath) ? outPath.resolve(file.getFileName())
					: outPath.resolve(inPath.relativize(file)));
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		// An unreadable entry is logged and skipped, so the rest of the tree is still walked.
		logger.error("Cannot read {}: {}", file, exc.toString());
		return FileVisitResult.CONTINUE;
	}
}
