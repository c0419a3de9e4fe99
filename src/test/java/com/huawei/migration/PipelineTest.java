package com.huawei.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as dsc.sh does (OracleMigration.main with config.dir and LOGFILE_PATH set) on a
 * small input folder and checks the converted files, the facts shared across files and the run's
 * checked mistakes.
 */
public class PipelineTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Path config;
	private Path in;
	private Path out;

	@Before
	public void setUp() throws Exception {
		config = temp.newFolder("config").toPath();
		// The shipped config folder, relative to the working directory, is copied so a test can
		// overwrite a file in it, as with MaxFileSize, without touching the original.
		for (File file : new File("config").listFiles()) {
			Files.copy(file.toPath(), config.resolve(file.getName()));
		}
		in = temp.newFolder("in").toPath();
		// Left uncreated; the run makes the output tree, sub folder included.
		out = temp.getRoot().toPath().resolve("out");
		// System properties stay set for the rest of the JVM, so each test points them at its own
		// folders again.
		System.setProperty("config.dir", config.toString());
		System.setProperty("LOGFILE_PATH", temp.newFolder("log").toString());
	}

	/** Puts back the MaxFileSize of the shipped settings, which ConfigUtil keeps for the whole JVM. */
	@After
	public void tearDown() throws Exception {
		// Only MaxFileSize is reloaded, the one setting a test here changes.
		ConfigUtil.loadProperties(Paths.get("config", "application.properties").toString(), false,
				Arrays.asList("MaxFileSize"));
	}

	private void write(Path file, String text) throws Exception {
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(out.resolve(name)), StandardCharsets.UTF_8);
	}

	/** Runs the program with the given arguments and returns what it printed. */
	private String run(String... args) {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Restored in finally, so an exception from main does not leave System.out captured for
		// later tests.
		System.setOut(new PrintStream(printed, true));
		try {
			OracleMigration.main(args);
		} finally {
			System.setOut(console);
		}
		return new String(printed.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * -V prints the version line; -H, too few arguments and a version other than V1R7
	 * or V1R8_330 print the help.
	 */
	@Test
	public void versionAndHelp() {
		String help = "sh dsc.sh -I <input-script-path> -O <output-script-path> -VN <version-number>";
		assertEquals("Version Oracle-DSC 18.1.0", run("-V").trim());
		assertTrue(run("-H").contains(help));
		// Two arguments are too few.
		assertTrue(run(in.toString(), out.toString()).contains(help));
		assertTrue(run(in.toString(), out.toString(), "V9").contains(help));
	}

	/**
	 * Every SQL script of the folder and its subfolders is converted into the same tree and the
	 * summary is printed; a folder with no SQL script stops the run.
	 */
	@Test
	public void convertsFolderIntoSameTree() throws Exception {
		// Run while the input folder is still empty.
		assertTrue(run(in.toString(), out.toString(), "V1R8_330").contains("No SQL files found"));
		write(in.resolve("a.sql"), "DROP TABLE emp PURGE;\n");
		Files.createDirectories(in.resolve("sub"));
		write(in.resolve("sub/b.sql"), "SELECT SYSTIMESTAMP FROM dual;\n");
		write(in.resolve("notes.txt"), "DROP TABLE emp PURGE;\n");

		// The failure counters are static and shared by every test in the JVM, so tests compare
		// before and after instead of absolute values.
		int failedFiles = OracleMigration.FAILED_FILES.get();

		String printed = run(in.toString(), out.toString(), "V1R8_330");

		assertTrue(printed, printed.contains("Total number of valid SQL files in input folder : 2"));
		assertEquals(failedFiles, OracleMigration.FAILED_FILES.get());
		assertEquals("DROP TABLE emp /*PURGE*/;\n", read("a.sql"));
		assertEquals("SELECT CURRENT_TIMESTAMP FROM dual;\n", read("sub/b.sql"));
		// Only .sql files are converted; other files are not copied.
		assertFalse(Files.exists(out.resolve("notes.txt")));
	}

	/**
	 * A synonym created in a.sql is replaced where b.sql uses it (with an alias, only the name
	 * is swapped; in a select item, only its qualifier), and the PRIMARY KEY added by
	 * ALTER TABLE in a.sql counts for the CREATE TABLE in b.sql: with b.sql's own UNIQUE that makes
	 * two, so b.sql's table is reported and its ALTER TABLE is left as written, not commented.
	 */
	@Test
	public void factsOfOneFileAreUsedInAnother() throws Exception {
		write(in.resolve("a.sql"), "CREATE OR REPLACE SYNONYM emp_s FOR hr.emp;\nCREATE SYNONYM fmt FOR util.fmt;\n"
				+ "ALTER TABLE t ADD CONSTRAINT pk_t PRIMARY KEY (a);\n");
		Files.createDirectories(in.resolve("sub"));
		write(in.resolve("sub/b.sql"), "SELECT a FROM emp_s;\nCREATE TABLE t (a NUMBER, b NUMBER);\n"
				+ "ALTER TABLE t ADD CONSTRAINT uq_t UNIQUE (b);\nUPDATE emp_s e SET e.a = 1;\n"
				+ "INSERT INTO emp_s e (a) VALUES (1);\nSELECT e.b FROM t JOIN emp_s e ON t.id = e.id;\n"
				+ "SELECT 1 FROM t x JOIN emp_s ON x.id = emp_s.id;\nSELECT fmt.f(d.id, 'Mixed Case'), d.emp_s FROM dept d;\n");
		int failedFiles = OracleMigration.FAILED_FILES.get();

		run(in.toString(), out.toString(), "V1R7");

		String a = read("a.sql");
		String b = read("sub/b.sql");
		assertTrue(a, a.contains("/*CREATE OR REPLACE SYNONYM emp_s FOR hr.emp;*/"));
		assertTrue(a, a.contains("ALTER TABLE t /*ADD CONSTRAINT pk_t PRIMARY KEY (a)*/;"));
		assertTrue(b, b.contains("SELECT a FROM hr.emp emp_s;"));
		assertTrue(b, b.contains("ALTER TABLE t ADD CONSTRAINT uq_t UNIQUE (b);\nUPDATE hr.emp e SET e.a = 1;\n"
				+ "INSERT INTO hr.emp e (a) VALUES (1);\nSELECT e.b FROM t JOIN hr.emp e ON t.id = e.id;\n"
				+ "SELECT 1 FROM t x JOIN hr.emp emp_s ON x.id = emp_s.id;\n"
				+ "SELECT util.fmt.f(d.id, 'Mixed Case'), d.emp_s FROM dept d;"));
		// With two keys, b.sql's table puts that file among the failed ones.
		assertEquals(failedFiles + 1, OracleMigration.FAILED_FILES.get());
		// The Level0 and Level1 working copies are not left beside the input.
		assertFalse(Files.exists(Paths.get(in + "/a.sql.Level0")) || Files.exists(Paths.get(in + "/a.sql.Level1")));
	}

	/**
	 * A package spec becomes CREATE SCHEMA; its body, in another file, becomes a standalone
	 * procedure pkg.p, the spec's collection type becomes an array parameter and a local TYPE above the
	 * variable, and the spec's variable is written and read through SET_CONTEXT / SYS_CONTEXT; an
	 * assignment to a quoted local stays as written.
	 */
	@Test
	public void packageBecomesSchemaAndStandaloneProcedures() throws Exception {
		write(in.resolve("spec.sql"), "CREATE OR REPLACE PACKAGE pkg AS\n  TYPE num_tab IS TABLE OF NUMBER INDEX BY PLS_INTEGER;\n"
				+ "  G_Count NUMBER;\n  PROCEDURE p (a num_tab);\nEND pkg;\n/\n");
		write(in.resolve("body.sql"), "CREATE OR REPLACE PACKAGE BODY pkg AS\n  PROCEDURE p (a num_tab) IS\n"
				+ "    l num_tab;\n    v NUMBER;\n    \"Q\" NUMBER;\n  BEGIN\n    G_COUNT := g_count + 1;\n    \"Q\" := 5;\n    l(1) := g_count;\n"
				+ "    g_count := 0;\n"
				+ "    v := ROUND(v * 0.1, 2);\n  END p;\nEND pkg;\n/\n");

		run(in.toString(), out.toString(), "V1R7");

		assertEquals("CREATE SCHEMA pkg;", read("spec.sql").trim());
		// The package variable is matched in any case, G_COUNT or g_count, and stored as
		// 'g_count'. Reads get ::NUMBER, and a written value is wrapped as (value)::NUMBER. The
		// locals v and "Q" are untouched.
		assertEquals("CREATE OR REPLACE PROCEDURE pkg.p (a NUMBER[]) IS TYPE num_tab IS TABLE OF NUMBER; l num_tab; v NUMBER; \"Q\" NUMBER; "
				+ "BEGIN DBMS_SESSION.SET_CONTEXT('pkg','g_count',(SYS_CONTEXT('pkg','g_count')::NUMBER+1)::NUMBER); \"Q\" := 5; "
				+ "l(1) := SYS_CONTEXT('pkg','g_count')::NUMBER; DBMS_SESSION.SET_CONTEXT('pkg','g_count',(0)::NUMBER); "
				+ "v := ROUND(v * 0.1, 2); END ; /",
				read("body.sql").replaceAll("\\s+", " ").trim());
	}

	/**
	 * The checked mistakes of the file pipeline: a file larger than MaxFileSize is skipped and
	 * reported; a statement that does not parse is left as written while the others of its script
	 * are converted, each such statement is counted as a failed query and the script once as failed;
	 * a script whose pre-migration copy cannot be written ends its pre-migration quietly.
	 */
	@Test
	public void oversizedFileIsSkippedAndBadStatementIsCounted() throws Exception {
		// Written over the copied settings. big.sql is 60 × 31 = 1860 bytes and bad.sql is 80;
		// with a limit of 1 the first is expected to be skipped but not the second.
		write(config.resolve("application.properties"), "MaxFileSize=1\n");
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			big.append("SELECT SYSTIMESTAMP FROM dual;\n");
		}
		write(in.resolve("big.sql"), big.toString());
		write(in.resolve("bad.sql"), "SELECT SYSTIMESTAMP FROM dual;\nCREATE FOO bar;\nSELECT a FROM t;\nCREATE FOO baz;\n");
		int failedFiles = OracleMigration.FAILED_FILES.get();
		int failedQueries = OracleMigration.FAILED_QUERIES.get();

		String printed = run(in.toString(), out.toString(), "V1R7");

		assertTrue(printed, printed.contains("Skipping file " + in.resolve("big.sql")));
		// The skipped file is not counted as valid.
		assertTrue(printed, printed.contains("Total number of valid SQL files in input folder : 1"));
		assertFalse(Files.exists(out.resolve("big.sql")));
		String bad = read("bad.sql");
		assertTrue(bad, bad.contains("SELECT CURRENT_TIMESTAMP FROM dual;"));
		assertTrue(bad, bad.contains("CREATE FOO bar;\nSELECT a FROM t;\nCREATE FOO baz;"));
		assertEquals(failedFiles + 1, OracleMigration.FAILED_FILES.get());
		// Two statements fail to parse: two failed queries, but one failed file.
		assertEquals(failedQueries + 2, OracleMigration.FAILED_QUERIES.get());
		// A directory in place of bad.sql.Level0 keeps the copy from being written; run must then
		// return without throwing.
		Files.createDirectories(in.resolve("bad.sql.Level0"));
		new PreMigration(in.resolve("bad.sql"), config).run();
	}
}
