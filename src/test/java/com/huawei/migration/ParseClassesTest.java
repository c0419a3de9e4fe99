package com.huawei.migration;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 13 (outer joins), 14 (ROWNUM) and 15 (INSERT ALL / INSERT FIRST), each through the conversion
 * of a small script (OuterJoinParseClass, RownumParseClass, InsertParseClass).
 */
public class ParseClassesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String convert(String script) throws IOException {
		return ConversionTestSupport.convert(folder.getRoot().toPath(), script);
	}

	/**
	 * Job 13: a (+) join becomes LEFT OUTER JOIN ... ON, and the WHERE goes.
	 */
	@Test
	public void outerJoinBecomesAnsiJoin() throws IOException {
		assertEquals("SELECT a.x, b.y FROM a LEFT OUTER JOIN b ON a.id=b.id;",
				convert("SELECT a.x, b.y FROM a, b WHERE a.id = b.id(+);"));
	}

	/**
	 * Job 14: ROWNUM in a SELECT's WHERE becomes LIMIT.
	 */
	@Test
	public void rownumBecomesLimit() throws IOException {
		assertEquals("SELECT * FROM t LIMIT (5);", convert("SELECT * FROM t WHERE ROWNUM <= 5;"));
	}

	/**
	 * Job 15: INSERT ALL with two targets and INSERT FIRST with WHEN / ELSE become WITH ... INSERT chains.
	 */
	@Test
	public void insertAllAndFirstBecomeWithChains() throws IOException {
		assertEquals("WITH Sel AS ( SELECT s.x, s.y, s.z FROM src s ) "
				+ ", ins1 AS ( INSERT INTO t1 (a, b) ( SELECT x, y FROM Sel ) RETURNING 1 ) "
				+ "INSERT INTO t2 (a) ( SELECT z FROM Sel ); "
				+ "WITH Sel AS ( SELECT ROW_NUMBER() OVER() Ins_First_RN, a, c FROM src ) "
				+ ", ins1 AS ( INSERT INTO t1 (SELECT a FROM Sel WHERE c > 10 ) RETURNING 1 ) "
				+ "INSERT INTO t2 (SELECT a FROM Sel S1 LEFT JOIN ( SELECT Ins_First_RN FROM Sel WHERE c > 10 ) s2 "
				+ "ON s1.Ins_First_RN = s2.Ins_First_RN WHERE s2.Ins_First_RN IS NULL );",
				convert("INSERT ALL INTO t1 (a, b) VALUES (s.x, s.y) INTO t2 (a) VALUES (s.z) SELECT s.x, s.y, s.z FROM src s;\n"
						+ "INSERT FIRST WHEN c > 10 THEN INTO t1 VALUES (a) ELSE INTO t2 VALUES (a) SELECT a, c FROM src;"));
	}
}
