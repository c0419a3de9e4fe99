package com.huawei.migration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 11 (system functions), 12 (queries), 16 (MERGE) and 17 (views), each through the conversion
 * of a small script with the shipped rule switches.
 */
public class QueryRulesTest {

	private static final String COMMON = Paths.get("config", "oracle-dsc-common.properties").toString();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void loadShippedSwitches() throws IOException {
		ConfigUtil.loadProperties(COMMON);
	}

	private String convert(String script) throws IOException {
		return ConversionTestSupport.convert(folder.getRoot().toPath(), script);
	}

	/**
	 * Job 11: system functions and packages in SQL and in PL/SQL.
	 */
	@Test
	public void systemFunctionsAreRewritten() throws IOException {
		assertEquals("SELECT SYSDATE, CURRENT_TIMESTAMP, MIG_ORA_EXT.ADD_MONTHS(d, 1), MIG_ORA_EXT.USERENV('SID') FROM dual; "
				+ "SELECT ((sal) / NULLIF(SUM(sal) OVER (PARTITION BY dept),0)), STRING_AGG(n , '' ), "
				+ "STRING_AGG(n , ',' ), CAST(n as CLOB) FROM emp; "
				+ "SELECT * FROM UNNEST(coll) AS COLUMN_VALUE; "
				+ "CREATE PROCEDURE p IS BEGIN /*DBMS_LOB.FREETEMPORARY(l)*/ l :=NULL; f := UTL_FILE.FOPEN('D', 'a', 'w'); "
				+ "UTL_FILE.FCLOSE(f); EXCEPTION WHEN OTHERS THEN RAISE_APPLICATION_ERROR(-20001, SQLERRM); END; /",
				convert("SELECT SYSDATE(), SYSTIMESTAMP, ADD_MONTHS(d, 1), USERENV('SID') FROM dual;\n"
						+ "SELECT RATIO_TO_REPORT(sal) OVER (PARTITION BY dept), STRAGG(n), WM_CONCAT(n), TO_CLOB(n) FROM emp;\n"
						+ "SELECT * FROM TABLE(coll);\n"
						+ "CREATE PROCEDURE p IS BEGIN DBMS_LOB.FREETEMPORARY(l); f := SYS.UTL_FILE.FOPEN('D', 'a', 'w'); "
						+ "SYS.UTL_FILE.FCLOSE(f); EXCEPTION WHEN OTHERS THEN RAISE_APPLICATION_ERROR(-20001, SQLERRM(SQLCODE)); END;\n/\n"));
	}

	/**
	 * Job 12: UNIQUE, AS before a keyword alias, FROM (T) A, HAVING before GROUP BY, q-quoted
	 * literals and a grouped literal of a subquery.
	 */
	@Test
	public void queryRulesAreApplied() throws IOException {
		assertEquals("SELECT DISTINCT a AS name FROM emp e GROUP BY a HAVING COUNT(*) > 1; "
				+ "SELECT c FROM (SELECT CAST ( 'A' AS text) AS c FROM dual) WHERE b = $q$it's$q$ GROUP BY c;",
				convert("SELECT UNIQUE a name FROM (emp) e HAVING COUNT(*) > 1 GROUP BY a;\n"
						+ "SELECT c FROM (SELECT 'A' c FROM dual) WHERE b = q'[it's]' GROUP BY c;"));
	}

	/**
	 * Job 16: one MERGE with the WITH setting, then with the SPLIT setting.
	 */
	@Test
	public void mergeBecomesWithChainOrSplitStatements() throws IOException {
		String merge = "MERGE INTO tgt USING (SELECT id, k, v FROM src) s ON (tgt.id = s.id AND tgt.k = s.k) "
				+ "WHEN MATCHED THEN UPDATE SET tgt.v = s.v WHEN NOT MATCHED THEN INSERT (id, k, v) VALUES (s.id, s.k, s.v);";
		assertEquals("WITH s AS ( SELECT id, k, v FROM src ) , UPD_REC AS ( UPDATE tgt SET v = s.v FROM s "
				+ "WHERE tgt.id = s.id AND tgt.k = s.k returning tgt.* ) INSERT INTO tgt (id, k, v) SELECT s.id, s.k, s.v "
				+ "FROM s WHERE NOT EXISTS (SELECT 1 FROM tgt WHERE id = s.id AND k = s.k ) ;", convert(merge));
		File split = folder.newFile("split.properties");
		Files.write(split.toPath(), "merge=SPLIT\n".getBytes("ISO-8859-1"));
		ConfigUtil.loadProperties(split.toString());
		try {
			assertEquals("UPDATE tgt SET tgt.v = s.v FROM (SELECT id, k, v FROM src) s WHERE tgt.id = s.id AND tgt.k = s.k; "
					+ "INSERT INTO tgt (id, k, v) SELECT s.id, s.k, s.v FROM (SELECT id, k, v FROM src) s "
					+ "LEFT OUTER JOIN tgt ON tgt.id = s.id AND tgt.k = s.k WHERE tgt.id IS NULL AND tgt.k IS NULL;",
					convert(merge));
		} finally {
			ConfigUtil.loadProperties(COMMON);
		}
	}

	/**
	 * Job 17: FORCE commented, the view's schema given to its FROM tables, "/" after the view made ";".
	 */
	@Test
	public void viewRulesAreApplied() throws IOException {
		assertEquals("CREATE OR REPLACE /*FORCE*/ VIEW hr.v AS SELECT e.id FROM hr.emp e JOIN hr.dept d ON e.d = d.id ;",
				convert("CREATE OR REPLACE FORCE VIEW hr.v AS SELECT e.id FROM emp e JOIN hr.dept d ON e.d = d.id\n/\n"));
	}
}
