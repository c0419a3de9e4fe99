/*
 * Runs the pre-migration pass over one PL/SQL input file. The file is lexed and parsed with the
 * ANTLR PlSql grammar, and PreMigrationWalker walks the tree, writing its output to a ".Level0"
 * file beside the input. The walker also gathers table, synonym, constraint, type, package and
 * procedure details. run calls preMigrateFiles, which calls preParseInput; the gathered
 * PreMigrationParseInfo is kept in a field, then written to properties files under the config
 * directory.
 */
package com.huawei.migration;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreMigration implements Runnable {
	
	private static final Logger logger = LogManager.getLogger(PreMigration.class);
	
	/**
	 * Assigned only as the last step of a successful preParseInput; it stays null after any
	 * earlier failure, which run and getPackageInfo both check.
	 */
	private PreMigrationParseInfo preMigrationParseInfo;
	
	private final Path inFile;
	private final Path configPath;

	PreMigration(Path input, Path configPath) {
		inFile = input;
		this.configPath = configPath;
		
	}
	
	@Override
	public void run() {
		
		// A configured global encoding wins; only when none is set is an encoding looked up for
		// this particular file.
		Charset encoding = ConfigUtil.getEncodingFormat();
		
		if (encoding == null)
			encoding = ConfigUtil.getEncodingFormat(inFile.toString());

		boolean listAggConfig = ConfigUtil.getConfigValue("MigSupportForListAgg", false);
		
		// With MigSupportForListAgg enabled the run stops with CannotMigrateException before the
		// input is even opened.
		if(listAggConfig) {
			throw new CannotMigrateException("Converting ListAgg/StrAgg is not supported in this version");
		}
		
		// Opening the input first makes a missing or unreadable file end in an IOException, logged
		// below, before any parsing starts.
		try (FileInputStream fileInputStream= new FileInputStream(inFile.toString());
				InputStreamReader ir= new InputStreamReader(fileInputStream, encoding);) {
			preMigrateFiles(encoding);
			// A file whose pre-migration failed has nothing to record.
			if (preMigrationParseInfo == null) {
				return;
			}
			// Each collected map goes to its own properties file under configPath, under the names
			// that PreMigrationParseInfo.deserializePreMigrationInfo reads back; package details
			// are not written here and are exposed through getPackageInfo instead.
			ConfigUtil.serializeToTempFiles(Paths.get(configPath.toString(),"global-temp-table.properties"), preMigrationParseInfo.getTempTableName());
			ConfigUtil.serializeToTempFiles(Paths.get(configPath.toString(),"synonym-names.properties"), preMigrationParseInfo.getSynonyms());
			ConfigUtil.serializeToTempFiles(Paths.get(configPath.toString(),"create-types-UDT.properties"), preMigrationParseInfo.getTableType());
			ConfigUtil.serializeToTempFiles(Paths.get(configPath.toString(),"primary-key-constraints.properties"), preMigrationParseInfo.getPrimaryKeyConstraint());
			ConfigUtil.serializeFilesInfo(Paths.get(configPath.toString(),"plobject-info.properties"), preMigrationParseInfo.getFilesInfo());	
			ConfigUtil.serializeToTempFiles(Paths.get(configPath.toString(),"unique-constraint.properties"), preMigrationParseInfo.getUniqueConstraint());
			ConfigUtil.serializeToTempFiles(Paths.get(configPath.toString(),"number-constraint.properties"), preMigrationParseInfo.getConstraintNumber());
		} catch (IOException e) {
			logger.error("Error during pre-convertion");
		}
		
	}

	/**
	 * This method handles the antlr parsing and input for pre-migration analysis.
	 * @param encoding
	 */
	private void preMigrateFiles(final Charset encoding) {
		final String inputFile = inFile.toString();
		// Every exception, including runtime ones passed up by preParseInput, is logged and
		// swallowed here, so run sees a failure only as null parse info.
		try {
			CharStream inputStream = CharStreams.fromFileName(inputFile, encoding);
			preParseInput(inputStream, inputFile);
		} catch (Exception e) {
			logger.error("Exception during preconvertion "+e.toString());
		}
		
	}

	/**
	 * This method is used for pre-parsing the PL/SQL files. The walker output is written to a new file
	 * with extension Level0 and the collected pre-migration information is kept.
	 * @param inputStream
	 * @param inputFile
	 */
	private void preParseInput(CharStream inputStream, String inputFile) {
		try {
			PlSqlLexer lexer = new PlSqlLexer(inputStream);
			// Default console listeners are replaced so lexer and parser syntax errors reach only
			// DescriptiveErrorListener.
			lexer.removeErrorListeners(); // ignore regular error listener
			lexer.addErrorListener(DescriptiveErrorListener.INSTANCE);
			CommonTokenStream tokens = new CommonTokenStream(lexer);

            PlSqlParser parser = new PlSqlParser(tokens);
            parser.removeErrorListeners(); // ignore regular error listener
            parser.addErrorListener(DescriptiveErrorListener.INSTANCE);
            // For example "proc.sql" gets the output file "proc.sql.Level0".
            final String outputFile = inputFile + ".Level0";
            // A false result becomes an IOException, logged by the last catch, which leaves the
            // parse info null.
            if (!FileUtility.createNewFile(outputFile, false)) {
                logger.error("Cannot create file " + outputFile);
                throw new IOException("Cannot create file " + outputFile);
            }
            Charset encoding = ConfigUtil.getEncodingFormat();
            if (encoding == null)
            	encoding = ConfigUtil.getEncodingFormat(inputFile);
            // Tree shape walker that will walk the generated parse tree.
            ParseTreeWalker walker = new ParseTreeWalker();
            // Closing the writer at the end of this block flushes everything the walker wrote.
            try (FileOutputStream fileOutputStream= new FileOutputStream(outputFile);
					OutputStreamWriter ir= new OutputStreamWriter(fileOutputStream, encoding);
					BufferedWriter writer = new BufferedWriter(ir);) {
                PreMigrationWalker preMigrationWalker = new PreMigrationWalker(inputFile, writer,
                        tokens);
                // Parsing happens here as sql_script pulls tokens through the stream; the walker
                // then runs its listener callbacks over the finished tree.
                RuleContext tree = parser.sql_script();
                walker.walk(preMigrationWalker, tree);    
                preMigrationParseInfo = preMigrationWalker.getPreMigrationInfo();	
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Exception during preparsing " + e.toString());
        }
		
	}
	
	/**
	 * Returns null unless the parse completed.
	 */
	public Map<String, PackageDefinition> getPackageInfo() {
		
		if (preMigrationParseInfo != null)
			return preMigrationParseInfo.getPackageInfo();
		else
			return null;
	}
}
