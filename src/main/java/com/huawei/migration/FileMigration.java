package com.huawei.migration;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts one file: Level1Walker turns the ".Level0" copy into "&lt;input&gt;.Level1", which is
 * parsed again for Level3Walker to write the output file. Both intermediates are removed at the
 * end. A file that cannot be converted is counted in OracleMigration.FAILED_FILES.
 */
class FileMigration implements Runnable {

	private static final Logger logger = LogManager.getLogger(FileMigration.class);
	private static final String LEVEL0 = ".Level0";
	/**
	 * Shared by all FileMigration tasks, so the count runs across pool threads. It is never reset.
	 */
	private static final AtomicInteger PROCESSED = new AtomicInteger(0);

	private final Path inFile;
	/** The input file path, the key of its nested subprograms. */
	private final String original;
	private final Path outFile;
	private final int totalFileCount;
	private final PreMigrationParseInfo info;

	/**
	 * @param inFile the "&lt;input&gt;.Level0" file written by the pre-migration
	 * @param outFile the output file
	 * @param totalFileCount the number of files of the run, for progress messages
	 * @param info the facts collected from all files
	 */
	FileMigration(Path inFile, Path outFile, int totalFileCount, PreMigrationParseInfo info) {
		this.inFile = inFile;
		// Strips the ".Level0" suffix, so "a/b.sql.Level0" gives "a/b.sql". inFile must end with
		// that suffix, else substring cuts the wrong part or throws.
		original = inFile.toString().substring(0, inFile.toString().length() - LEVEL0.length());
		this.outFile = outFile;
		this.totalFileCount = totalFileCount;
		this.info = info;
	}

	@Override
	public void run() {
		Path level1File = Paths.get(original + ".Level1");
		try {
			// The same encoding as the pre-migration used to write the .Level0 copy.
			Charset encoding = ConfigUtil.getEncodingFormat();
			if (encoding == null) {
				// Detection reads the original input file, not the .Level0 copy.
				encoding = ConfigUtil.getEncodingFormat(original);
			}
			if (!Files.isReadable(inFile)) {
				throw new IOException("the pre-migration copy " + inFile + " is missing");
			}
			walk(inFile, level1File, encoding, true);
			// An existing output file is emptied first, so the second pass never appends to old
			// content.
			if (!FileUtility.createNewFile(outFile.toString(), false)) {
				throw new IOException("cannot create " + outFile);
			}
			walk(level1File, outFile, encoding, false);
			logger.info("Converted {} to {} ({} of {} files)", original, outFile, PROCESSED.incrementAndGet(),
					totalFileCount);
		} catch (Exception e) {
			// Catching Exception also covers CannotMigrateException and other runtime errors from
			// the walkers, so one failing file does not end the pool thread.
			OracleMigration.FAILED_FILES.incrementAndGet();
			logger.error("Cannot convert {} : {}", original, e.toString());
		} finally {
			try {
				// Both intermediates are removed even after a failure. The .Level1 file may not
				// exist yet, which deleteIfExists allows.
				Files.deleteIfExists(level1File);
				Files.deleteIfExists(inFile);
			} catch (IOException e) {
				logger.error("Cannot remove the intermediate files of {} : {}", original, e.toString());
			}
		}
	}

	/**
	 * Parses source and writes target through Level1Walker (level1) or Level3Walker.
	 */
	private void walk(Path source, Path target, Charset encoding, boolean level1) throws IOException {
		PlSqlLexer lexer = new PlSqlLexer(CharStreams.fromFileName(source.toString(), encoding));
		// Replacing the default console listener sends syntax errors to the log. Parsing then
		// recovers and goes on.
		lexer.removeErrorListeners();
		lexer.addErrorListener(DescriptiveErrorListener.INSTANCE);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		PlSqlParser parser = new PlSqlParser(tokens);
		parser.removeErrorListeners();
		parser.addErrorListener(DescriptiveErrorListener.INSTANCE);
		ParseTree tree = parser.sql_script();
		// The writer is closed when walk returns, so the .Level1 text is fully flushed before the
		// second pass reads it.
		try (BufferedWriter writer = Files.newBufferedWriter(target, encoding)) {
			ParseTreeListener walker = level1
					? new Level1Walker(source.toString(), writer, tokens, info.getSynonyms(),
							info.getFilesInfo().get(original), info.getConstraintNumber())
					: new Level3Walker(writer, tokens, info.getPackageInfo());
			new ParseTreeWalker().walk(walker, tree);
		}
	}
}
