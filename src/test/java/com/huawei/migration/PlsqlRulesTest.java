package com.huawei.migration;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 18 (procedures and functions) and 20 (SQL*Plus commands), each through the conversion of a
 * small script.
 */
public class PlsqlRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String convert(String script) throws IOException {
		return ConversionTestSupport.convert(folder.getRoot().toPath(), script);
	}

	/**
	 * Job 18: EDITIONABLE, RESULT_CACHE and RELIES_ON go, PARALLEL_ENABLE and the autonomous
	 * transaction pragma are commented, END name loses its name (nested too), a call without
	 * parameters gets (), ALTER SESSION ... PARALLEL in EXECUTE IMMEDIATE is commented and COMMIT /
	 * ROLLBACK become commented NULL statements.
	 */
	@Test
	public void functionRulesApply() throws IOException {
		assertEquals("CREATE OR REPLACE FUNCTION f (p NUMBER) RETURN NUMBER /*PARALLEL_ENABLE*/ IS "
				+ "/*PRAGMA AUTONOMOUS_TRANSACTION;*/ FUNCTION g RETURN NUMBER IS BEGIN RETURN 1; END ; "
				+ "BEGIN do_it(); /*EXECUTE IMMEDIATE 'ALTER SESSION ENABLE PARALLEL DML';*/ "
				+ "/*COMMIT*/ NULL; /*ROLLBACK*/ NULL; RETURN g; END ; /",
				convert("CREATE OR REPLACE EDITIONABLE FUNCTION f (p NUMBER) RETURN NUMBER RESULT_CACHE "
						+ "RELIES_ON (emp) PARALLEL_ENABLE IS\n  PRAGMA AUTONOMOUS_TRANSACTION;\n"
						+ "  FUNCTION g RETURN NUMBER IS BEGIN RETURN 1; END g;\nBEGIN\n  do_it;\n"
						+ "  EXECUTE IMMEDIATE 'ALTER SESSION ENABLE PARALLEL DML';\n  COMMIT;\n  ROLLBACK;\n"
						+ "  RETURN g;\nEND f;\n/\n"));
	}

	/**
	 * Job 20: PROMPT becomes \echo (the prompt setting's default), SET SERVEROUTPUT, SET DEFINE and
	 * ALTER SESSION ... PARALLEL are commented.
	 */
	@Test
	public void sqlPlusCommandsAreConverted() throws IOException {
		assertEquals("\\echo PROMPT Creating emp /*SET SERVEROUTPUT ON*/ /*SET DEFINE OFF*/ "
				+ "/*ALTER SESSION ENABLE PARALLEL DML;*/ SELECT 1 FROM dual;",
				convert("PROMPT Creating emp\nSET SERVEROUTPUT ON\nSET DEFINE OFF\n"
						+ "ALTER SESSION ENABLE PARALLEL DML;\nSELECT 1 FROM dual;\n"));
	}
}
