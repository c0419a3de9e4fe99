package com.huawei.migration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The conversion rules and the object types, one test a group of related rules, each
 * through the conversion of a small script as the program converts a pre-migrated file
 * (FileMigration on its ".Level0" copy), with the shipped rule switches.
 */
public class ConversionRulesTest {

	/**
	 * Relative to the working directory, so the tests expect to run from the project root, where
	 * the shipped config folder lives.
	 */
	private static final String COMMON = Paths.get("config", "oracle-dsc-common.properties").toString();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * ConfigUtil's settings outlive a test, so each test starts again from the shipped switches
	 * and not from whatever an earlier test loaded.
	 */
	@Before
	public void loadShippedSwitches() throws IOException {
		ConfigUtil.loadProperties(COMMON);
	}

	/**
	 * Converts a script as FileMigration does for one pre-migrated file.
	 *
	 * @param script the Oracle script
	 * @return the converted text, with every run of whitespace made one space
	 */
	private String convert(String script) throws IOException {
		// The ".Level0" suffix marks the pre-migrated copy that FileMigration reads. The out
		// folder is not made here.
		Path level0 = folder.getRoot().toPath().resolve("x.sql.Level0");
		Path out = folder.getRoot().toPath().resolve("out").resolve("x.sql");
		Files.write(level0, script.getBytes(StandardCharsets.UTF_8));
		// A fresh PreMigrationParseInfo on each call, so no conversion sees facts recorded while
		// converting another script.
		new FileMigration(level0, out, 1, new PreMigrationParseInfo()).run();
		// Collapsing whitespace frees the expectations from the writer's line breaks and
		// indentation. It also joins lines inside literals: q'[line one\nline two]' is expected as
		// "line one line two".
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
	}

	/**
	 * Converts a script with one switch set otherwise than in the shipped settings, which are then
	 * loaded back.
	 *
	 * @param setting the switch, as a line of a properties file
	 * @param script the Oracle script
	 * @return the converted text, as convert(script) gives it
	 */
	private String convert(String setting, String script) throws IOException {
		File file = folder.newFile();
		// ISO-8859-1 is the encoding java.util.Properties reads a stream in. A plain ASCII switch
		// line reads the same either way.
		Files.write(file.toPath(), setting.getBytes("ISO-8859-1"));
		// The file holds only the one switch, so it lands on top of the shipped settings loaded
		// before the test.
		ConfigUtil.loadProperties(file.toString());
		try {
			return convert(script);
		} finally {
			// Runs even when the conversion throws, so a failed test leaves no switch changed for
			// the next one.
			ConfigUtil.loadProperties(COMMON);
		}
	}

	/**
	 * PURGE, global temporary tables, NOLOGGING / LOGGING and the storage clauses.
	 */
	@Test
	public void tableClausesAreConverted() throws IOException {
		// Blanks matter here: a dropped keyword leaves its space behind. NOLOGGING gives "(id
		// NUMBER) ;", and dropping PCTINCREASE 0 gives "(NEXT 1M )". ON COMMIT DELETE ROWS is
		// expected to become PRESERVE ROWS as GLOBAL becomes LOCAL.
		assertEquals("DROP TABLE emp /*PURGE*/; /*PURGE RECYCLEBIN;*/ "
				+ "CREATE LOCAL TEMPORARY TABLE gtt (id NUMBER) ON COMMIT PRESERVE ROWS; "
				+ "CREATE UNLOGGED TABLE t1 (id NUMBER) ; "
				+ "CREATE TABLE t2 (id NUMBER, c CLOB/*, SUPPLEMENTAL LOG DATA (ALL) COLUMNS*/) /*SEGMENT CREATION IMMEDIATE*/ "
				+ "/*TABLESPACE users*/ /*LOGGING*/ /*LOB (c) STORE AS (TABLESPACE users)*/ /*CACHE*/ /*PARALLEL 4*/; "
				+ "CREATE TABLE t3 (id NUMBER PRIMARY KEY) /*ORGANIZATION INDEX*/; "
				+ "ALTER TABLE t1 STORAGE (NEXT 1M );",
				convert("DROP TABLE emp PURGE;\nPURGE RECYCLEBIN;\n"
						+ "CREATE GLOBAL TEMPORARY TABLE gtt (id NUMBER) ON COMMIT DELETE ROWS;\n"
						+ "CREATE TABLE t1 (id NUMBER) NOLOGGING;\n"
						+ "CREATE TABLE t2 (id NUMBER, c CLOB, SUPPLEMENTAL LOG DATA (ALL) COLUMNS) SEGMENT CREATION IMMEDIATE "
						+ "TABLESPACE users LOGGING LOB (c) STORE AS (TABLESPACE users) CACHE PARALLEL 4;\n"
						+ "CREATE TABLE t3 (id NUMBER PRIMARY KEY) ORGANIZATION INDEX;\n"
						+ "ALTER TABLE t1 STORAGE (NEXT 1M PCTINCREASE 0);"));
	}

	/**
	 * Hash, list, composite hash, interval and reference partitioning and ADD hash / list
	 * PARTITION commented; a range partition keeps its bounds and loses its physical attributes.
	 */
	@Test
	public void partitioningIsCommented() throws IOException {
		// When a clause is commented out of a list, the comma before it goes inside the comment,
		// as with p6's foreign key. The column list left behind stays well formed.
		assertEquals("CREATE TABLE p1 (id NUMBER) /*PARTITION BY HASH (id) PARTITIONS 4*/; "
				+ "CREATE TABLE p2 (r CHAR) /*PARTITION BY LIST (r) (PARTITION a VALUES ('A'))*/; "
				+ "CREATE TABLE p3 (id NUMBER, r CHAR) /*PARTITION BY HASH (id) SUBPARTITION BY LIST (r) PARTITIONS 2*/; "
				+ "CREATE TABLE p4 (d DATE) /*PARTITION BY RANGE (d) INTERVAL (NUMTOYMINTERVAL(1, 'MONTH')) "
				+ "(PARTITION a VALUES LESS THAN (DATE '2020-01-01'))*/; "
				+ "CREATE TABLE p5 (id NUMBER) PARTITION BY RANGE (id) (PARTITION a VALUES LESS THAN (10) /*TABLESPACE users*/, "
				+ "PARTITION b VALUES LESS THAN (MAXVALUE)); "
				+ "CREATE TABLE p6 (id NUMBER/*, CONSTRAINT fk FOREIGN KEY (id) REFERENCES p5 (id)*/) /*PARTITION BY REFERENCE (fk)*/; "
				+ "ALTER TABLE p1 /*ADD PARTITION h5*/; ALTER TABLE p2 /*ADD PARTITION b VALUES ('B')*/;",
				convert("CREATE TABLE p1 (id NUMBER) PARTITION BY HASH (id) PARTITIONS 4;\n"
						+ "CREATE TABLE p2 (r CHAR) PARTITION BY LIST (r) (PARTITION a VALUES ('A'));\n"
						+ "CREATE TABLE p3 (id NUMBER, r CHAR) PARTITION BY HASH (id) SUBPARTITION BY LIST (r) PARTITIONS 2;\n"
						+ "CREATE TABLE p4 (d DATE) PARTITION BY RANGE (d) INTERVAL (NUMTOYMINTERVAL(1, 'MONTH')) "
						+ "(PARTITION a VALUES LESS THAN (DATE '2020-01-01'));\n"
						+ "CREATE TABLE p5 (id NUMBER) PARTITION BY RANGE (id) (PARTITION a VALUES LESS THAN (10) TABLESPACE users, "
						+ "PARTITION b VALUES LESS THAN (MAXVALUE));\n"
						+ "CREATE TABLE p6 (id NUMBER, CONSTRAINT fk FOREIGN KEY (id) REFERENCES p5 (id)) PARTITION BY REFERENCE (fk);\n"
						+ "ALTER TABLE p1 ADD PARTITION h5;\nALTER TABLE p2 ADD PARTITION b VALUES ('B');"));
	}

	/**
	 * Foreign keys, USING INDEX, ENABLE and ALTER TABLE ADD PRIMARY KEY / UNIQUE commented;
	 * a constraint named like its table gets mig_; MODIFY (c NOT NULL) becomes ALTER c SET NOT NULL,
	 * and another item of that MODIFY a MODIFY of its own.
	 */
	@Test
	public void constraintsAreConverted() throws IOException {
		assertEquals("CREATE TABLE dept (id NUMBER CONSTRAINT mig_dept PRIMARY KEY, name VARCHAR2(10) NOT NULL /*ENABLE*/); "
				+ "CREATE TABLE emp (id NUMBER, d NUMBER /*REFERENCES dept (id)*/, CONSTRAINT emp_pk PRIMARY KEY (id) "
				+ "USING INDEX /*/*TABLESPACE users*/ ENABLE*//*, CONSTRAINT emp_fk FOREIGN KEY (d) REFERENCES dept (id)*/); "
				+ "ALTER TABLE emp /*ADD /*CONSTRAINT emp_fk2 FOREIGN KEY (d) REFERENCES dept (id)*/*/; "
				+ "ALTER TABLE t2 /*ADD (CONSTRAINT t2_pk PRIMARY KEY (id), CONSTRAINT t2_uk UNIQUE (x))*/; "
				+ "CREATE TABLE t7 (id NUMBER, CONSTRAINT pk7 PRIMARY KEY (id) USING INDEX /*/*PCTFREE 10*/*/ DISABLE); "
				+ "ALTER TABLE emp ALTER d SET NOT NULL,MODIFY name VARCHAR2(20); "
				+ "ALTER TABLE t6 ADD (CONSTRAINT ck6 CHECK (a > 0)/*, CONSTRAINT fk6 FOREIGN KEY (b) REFERENCES p (b)*/);",
				convert("CREATE TABLE dept (id NUMBER CONSTRAINT dept PRIMARY KEY, name VARCHAR2(10) NOT NULL ENABLE);\n"
						+ "CREATE TABLE emp (id NUMBER, d NUMBER REFERENCES dept (id), CONSTRAINT emp_pk PRIMARY KEY (id) "
						+ "USING INDEX TABLESPACE users ENABLE, CONSTRAINT emp_fk FOREIGN KEY (d) REFERENCES dept (id));\n"
						+ "ALTER TABLE emp ADD CONSTRAINT emp_fk2 FOREIGN KEY (d) REFERENCES dept (id);\n"
						+ "ALTER TABLE t2 ADD (CONSTRAINT t2_pk PRIMARY KEY (id), CONSTRAINT t2_uk UNIQUE (x));\n"
						+ "CREATE TABLE t7 (id NUMBER, CONSTRAINT pk7 PRIMARY KEY (id) USING INDEX PCTFREE 10 DISABLE);\n"
						+ "ALTER TABLE emp MODIFY (d NOT NULL, name VARCHAR2(20));\n"
						+ "ALTER TABLE t6 ADD (CONSTRAINT ck6 CHECK (a > 0), CONSTRAINT fk6 FOREIGN KEY (b) REFERENCES p (b));"));
	}

	/**
	 * Schema dropped from the index name, index attributes commented, BITMAP and ALTER INDEX
	 * ... NOLOGGING commented whole, CASE / DECODE index expressions wrapped in ( ).
	 */
	@Test
	public void indexesAreConverted() throws IOException {
		// Only the index's own schema goes; each CASE or DECODE key gets parentheses of its own.
		assertEquals("CREATE INDEX i1 ON emp (name) /*TABLESPACE users PCTFREE 10*/; "
				+ "/*CREATE BITMAP INDEX i2 ON emp (d)*/; /*ALTER INDEX i1 NOLOGGING*/; "
				+ "CREATE INDEX i3 ON emp ((CASE WHEN id > 0 THEN 1 END), (DECODE(id, 1, 'A')));",
				convert("CREATE INDEX hr.i1 ON emp (name) TABLESPACE users PCTFREE 10;\n"
						+ "CREATE BITMAP INDEX i2 ON emp (d);\nALTER INDEX i1 NOLOGGING;\n"
						+ "CREATE INDEX i3 ON emp (CASE WHEN id > 0 THEN 1 END, DECODE(id, 1, 'A'));"));
	}

	/**
	 * MAXVALUE limited, ORDER / KEEP / SESSION / GLOBAL / SCALE / NOCACHE commented, ALTER
	 * SEQUENCE commented, NEXTVAL / CURRVAL rewritten.
	 */
	@Test
	public void sequencesAreConverted() throws IOException {
		// The 20-digit MAXVALUE is cut to 9223372036854775807, the largest signed 64-bit value.
		// NOCACHE is commented while CACHE 20 stays.
		assertEquals("CREATE SEQUENCE s1 MAXVALUE 9223372036854775807 /*ORDER*/ /*KEEP*/ /*SESSION*/ /*SCALE*/ /*NOCACHE*/; "
				+ "CREATE SEQUENCE s2 /*GLOBAL*/ CACHE 20; /*ALTER SEQUENCE s1 INCREMENT BY 2;*/ "
				+ "SELECT NEXTVAL('s1'), CURRVAL('s1') FROM dual;",
				convert("CREATE SEQUENCE s1 MAXVALUE 99999999999999999999 ORDER KEEP SESSION SCALE NOCACHE;\n"
						+ "CREATE SEQUENCE s2 GLOBAL CACHE 20;\nALTER SEQUENCE s1 INCREMENT BY 2;\n"
						+ "SELECT s1.NEXTVAL, s1.CURRVAL FROM dual;"));
		// With seq_nextval=false the dotted forms pass through unchanged, even one written with
		// ().
		assertEquals("SELECT s1.NEXTVAL, s1.CURRVAL, s1.nextval() FROM dual;",
				convert("seq_nextval=false\n", "SELECT s1.NEXTVAL, s1.CURRVAL, s1.nextval() FROM dual;"));
	}

	/**
	 * LONG, LONG RAW, FLOAT(p), NUMBER(*,s), VARCHAR2(n CHAR), TIMESTAMP(9), a ROWID column
	 * and PLS_INTEGER; with typ_long=false LONG stays while LONG RAW still follows typ_longRaw.
	 */
	@Test
	public void dataTypesAreConverted() throws IOException {
		// NUMBER(*,2) becomes NUMBER(38,2), TIMESTAMP(9) is held to TIMESTAMP(6) and ROWID becomes
		// VARCHAR(32). The CHAR of VARCHAR2(10 CHAR) goes but its blank stays, and the "/" line
		// after the procedure is kept.
		assertEquals("CREATE TABLE t1 (a TEXT, b FLOAT, c NUMBER(38,2), d VARCHAR2(10 ), e TIMESTAMP(6), r VARCHAR(32)); "
				+ "CREATE TABLE t2 (b BYTEA); CREATE PROCEDURE p IS v INTEGER; BEGIN NULL; END; /",
				convert("CREATE TABLE t1 (a LONG, b FLOAT(10), c NUMBER(*,2), d VARCHAR2(10 CHAR), e TIMESTAMP(9), r ROWID);\n"
						+ "CREATE TABLE t2 (b LONG RAW);\nCREATE PROCEDURE p IS v PLS_INTEGER; BEGIN NULL; END;\n/\n"));
		// LONG RAW still becomes BYTEA, so the LONG switch does not reach it.
		assertEquals("CREATE TABLE lt (a LONG, b BYTEA);", convert("typ_long=false\n", "CREATE TABLE lt (a LONG, b LONG RAW);"));
	}

	/**
	 * System functions and packages in SQL and in PL/SQL.
	 */
	@Test
	public void systemFunctionsAreRewritten() throws IOException {
		// RATIO_TO_REPORT(x) OVER w becomes ((x) / NULLIF(SUM(x) OVER w,0)), so a window summing
		// to 0 gives NULL instead of a division by zero. The three-argument DBMS_LOB.SUBSTR(c, 10,
		// 1) swaps amount and offset into SUBSTR(CAST(c as TEXT), 1, 10). The two-argument form
		// and a column named substr stay, and a commented FREETEMPORARY leaves l :=NULL; in its
		// place.
		assertEquals("SELECT SYSDATE, CURRENT_TIMESTAMP, MIG_ORA_EXT.ADD_MONTHS(d, 1), MIG_ORA_EXT.USERENV('SID') FROM dual; "
				+ "SELECT ((sal) / NULLIF(SUM(sal) OVER (PARTITION BY dept),0)), STRING_AGG(n , '' ), "
				+ "STRING_AGG(n , ',' ), CAST(n as CLOB) FROM emp; "
				+ "SELECT * FROM UNNEST(coll) AS COLUMN_VALUE; SELECT DBMS_LOB.SUBSTR(c, 100), SUBSTR(CAST(c as TEXT), 1, 10), substr FROM t; "
				+ "CREATE PROCEDURE p IS BEGIN /*DBMS_LOB.FREETEMPORARY(l)*/ l :=NULL; f := UTL_FILE.FOPEN('D', 'a', 'w'); "
				+ "UTL_FILE.FCLOSE(f); EXCEPTION WHEN OTHERS THEN RAISE_APPLICATION_ERROR(-20001, SQLERRM); END; /",
				convert("SELECT SYSDATE(), SYSTIMESTAMP, ADD_MONTHS(d, 1), USERENV('SID') FROM dual;\n"
						+ "SELECT RATIO_TO_REPORT(sal) OVER (PARTITION BY dept), STRAGG(n), WM_CONCAT(n), TO_CLOB(n) FROM emp;\n"
						+ "SELECT * FROM TABLE(coll);\nSELECT DBMS_LOB.SUBSTR(c, 100), DBMS_LOB.SUBSTR(c, 10, 1), substr FROM t;\n"
						+ "CREATE PROCEDURE p IS BEGIN DBMS_LOB.FREETEMPORARY(l); f := SYS.UTL_FILE.FOPEN('D', 'a', 'w'); "
						+ "SYS.UTL_FILE.FCLOSE(f); EXCEPTION WHEN OTHERS THEN RAISE_APPLICATION_ERROR(-20001, SQLERRM(SQLCODE)); END;\n/\n"));
	}

	/**
	 * UNIQUE, AS before a keyword alias, FROM (T) A, HAVING before GROUP BY, q-quoted
	 * literals and a grouped literal of a subquery.
	 */
	@Test
	public void queryRulesAreApplied() throws IOException {
		// The literal is cast to text where the outer query groups by it. The bare quote of the
		// q-quoted literal is kept as it is inside $q$...$q$.
		assertEquals("SELECT DISTINCT a AS name FROM emp e GROUP BY a HAVING COUNT(*) > 1; "
				+ "SELECT c FROM (SELECT CAST ( 'A' AS text) AS c FROM dual) WHERE b = $q$it's$q$ GROUP BY c; "
				+ "SELECT $q$line one line two$q$ FROM dual;",
				convert("SELECT UNIQUE a name FROM (emp) e HAVING COUNT(*) > 1 GROUP BY a;\n"
						+ "SELECT c FROM (SELECT 'A' c FROM dual) WHERE b = q'[it's]' GROUP BY c;\n"
						+ "SELECT q'[line one\nline two]' FROM dual;"));
	}

	/**
	 * A (+) join becomes LEFT OUTER JOIN ... ON, and the WHERE goes.
	 */
	@Test
	public void outerJoinBecomesAnsiJoin() throws IOException {
		// The (+) marks b as the optional side. The condition moves from WHERE to ON and loses its
		// spaces around "=".
		assertEquals("SELECT a.x, b.y FROM a LEFT OUTER JOIN b ON a.id=b.id;",
				convert("SELECT a.x, b.y FROM a, b WHERE a.id = b.id(+);"));
	}

	/**
	 * ROWNUM in a SELECT's WHERE becomes LIMIT, in an UPDATE or DELETE (FROM or not, alias
	 * kept) a ctid subquery with LIMIT, unless ROWNUM is not the statement's own condition; a
	 * ROWID that heads the select list of a query on an inline view moves into that view.
	 */
	@Test
	public void rownumBecomesLimit() throws IOException {
		// Prefix shared by every UPDATE and DELETE expected to become a ctid subquery.
		String ctid = " WHERE (xc_node_id, ctid) IN (SELECT xc_node_id, ctid FROM ";
		// ROWNUM < n becomes LIMIT (n - 1), so ROWNUM < 3 gives LIMIT (3 - 1), two rows; ROWNUM <=
		// 5 gives LIMIT (5). batch_rownum is only a column name. A ROWNUM ANDed in parentheses
		// with another condition is left as written.
		assertEquals("SELECT * FROM t LIMIT (5); "
				+ "UPDATE t SET a = 1" + ctid + "t LIMIT (3 - 1)); "
				+ "SELECT ROWID, a FROM (SELECT CAST(( xc_node_id || '#' || tableoid || '#' || ctid ) AS TEXT ) AS ROWID, "
				+ "a FROM t); UPDATE t SET f = 1 WHERE id IN (SELECT id FROM q LIMIT (100)); "
				+ "UPDATE t SET a = 1 WHERE batch_rownum = 1; DELETE FROM t WHERE a = 1 AND (ROWNUM <= 5); "
				+ "UPDATE emp2 e SET e.sal = 1" + ctid + "emp2 e LIMIT (3 - 1)); DELETE emp2 e" + ctid + "emp2 e LIMIT (10));",
				convert("SELECT * FROM t WHERE ROWNUM <= 5;\nUPDATE t SET a = 1 WHERE ROWNUM < 3;\n"
						+ "SELECT ROWID, a FROM (SELECT a FROM t);\n"
						+ "UPDATE t SET f = 1 WHERE id IN (SELECT id FROM q WHERE ROWNUM <= 100);\n"
						+ "UPDATE t SET a = 1 WHERE batch_rownum = 1;\nDELETE FROM t WHERE a = 1 AND (ROWNUM <= 5);\n"
						+ "UPDATE emp2 e SET e.sal = 1 WHERE ROWNUM < 3;\nDELETE emp2 e WHERE ROWNUM <= 10;"));
	}

	/**
	 * INSERT ALL with two targets and INSERT FIRST with WHEN / ELSE become WITH ... INSERT chains;
	 * a target without VALUES takes the select list.
	 */
	@Test
	public void insertAllAndFirstBecomeWithChains() throws IOException {
		// Every target but the last becomes an insN step with RETURNING 1, and the last is the
		// statement's own INSERT; all read the source once through Sel. For INSERT FIRST,
		// ROW_NUMBER numbers the rows so that the ELSE target takes, by the anti-join on
		// Ins_First_RN, just the rows no WHEN took.
		assertEquals("WITH Sel AS ( SELECT s.x, s.y, s.z FROM src s ) "
				+ ", ins1 AS ( INSERT INTO t1 (a, b, c) ( SELECT x, y, $q$it's$q$ FROM Sel ) RETURNING 1 ) "
				+ "INSERT INTO t2 (a, b) ( SELECT z, NEXTVAL('sq') FROM Sel ); "
				+ "WITH Sel AS ( SELECT ROW_NUMBER() OVER() Ins_First_RN, a, c, n FROM src ) "
				+ ", ins1 AS ( INSERT INTO t1 (SELECT a FROM Sel WHERE c > 10 OR n = 'elsewhere' ) RETURNING 1 ) "
				+ "INSERT INTO t2 (SELECT a FROM Sel S1 LEFT JOIN ( SELECT Ins_First_RN FROM Sel WHERE c > 10 OR n = 'elsewhere' ) s2 "
				+ "ON s1.Ins_First_RN = s2.Ins_First_RN WHERE s2.Ins_First_RN IS NULL ); "
				+ "WITH Sel AS ( SELECT NVL(a, 0), b FROM src ) INSERT INTO t3 ( SELECT NVL(a, 0), b FROM Sel );",
				convert("INSERT ALL INTO t1 (a, b, c) VALUES (s.x, s.y, q'[it's]') INTO t2 (a, b) VALUES (s.z, sq.nextval) "
						+ "SELECT s.x, s.y, s.z FROM src s;\n"
						+ "INSERT FIRST WHEN c > 10 OR n = 'elsewhere' THEN INTO t1 VALUES (a) ELSE INTO t2 VALUES (a) SELECT a, c, n FROM src;\n"
						+ "INSERT ALL INTO t3 SELECT NVL(a, 0), b FROM src;"));
	}

	/**
	 * One MERGE with the WITH setting, then with the SPLIT setting; a MERGE from a plain table
	 * with the WITH setting.
	 */
	@Test
	public void mergeBecomesWithChainOrSplitStatements() throws IOException {
		// The same MERGE is converted under both settings.
		String merge = "MERGE INTO tgt USING (SELECT id, k, v FROM src) s ON (tgt.id = s.id AND tgt.k = s.k) "
				+ "WHEN MATCHED THEN UPDATE SET tgt.v = s.v WHERE s.v = 1 OR s.v = 2 "
				+ "WHEN NOT MATCHED THEN INSERT (id, k, v) VALUES (s.id, s.k, sq.nextval) WHERE s.k = 1 OR s.k = 2;";
		// The MERGE's own WHERE is ANDed in parentheses. Without them, "... AND tgt.k = s.k AND
		// s.v = 1 OR s.v = 2" would also update every row with s.v = 2, joined or not. NOT EXISTS
		// checks every ON column.
		assertEquals("WITH s AS ( SELECT id, k, v FROM src ) , UPD_REC AS ( UPDATE tgt SET v = s.v FROM s "
				+ "WHERE tgt.id = s.id AND tgt.k = s.k AND (s.v = 1 OR s.v = 2) returning tgt.* ) INSERT INTO tgt (id, k, v) "
				+ "SELECT s.id, s.k, NEXTVAL('sq') FROM s WHERE NOT EXISTS (SELECT 1 FROM tgt WHERE id = s.id AND k = s.k ) "
				+ "AND (s.k = 1 OR s.k = 2);", convert(merge));
		// Under SPLIT the UPDATE keeps tgt. in SET. The INSERT finds missing rows with a LEFT
		// OUTER JOIN that requires every ON column of tgt to be NULL.
		assertEquals("UPDATE tgt SET tgt.v = s.v FROM (SELECT id, k, v FROM src) s WHERE tgt.id = s.id AND tgt.k = s.k "
				+ "AND (s.v = 1 OR s.v = 2); INSERT INTO tgt (id, k, v) SELECT s.id, s.k, NEXTVAL('sq') FROM (SELECT id, k, v FROM src) s "
				+ "LEFT OUTER JOIN tgt ON tgt.id = s.id AND tgt.k = s.k WHERE tgt.id IS NULL AND tgt.k IS NULL AND (s.k = 1 OR s.k = 2);",
				convert("merge=SPLIT\n", merge));
		// A plain source table is wrapped as SELECT * in the WITH, and the alias t stays on the
		// table and in SET.
		assertEquals("WITH s AS ( SELECT * FROM src ) UPDATE tgt t SET t.v = s.v FROM s WHERE t.id = s.id;",
				convert("MERGE INTO tgt t USING src s ON (t.id = s.id) WHEN MATCHED THEN UPDATE SET t.v = s.v;"));
	}

	/**
	 * FORCE commented, the view's schema given to its FROM tables, "/" after the view made ";".
	 */
	@Test
	public void viewRulesAreApplied() throws IOException {
		// Only the unqualified FROM table takes the view's schema; hr.dept stays as written.
		assertEquals("CREATE OR REPLACE /*FORCE*/ VIEW hr.v AS SELECT e.id FROM hr.emp e JOIN hr.dept d ON e.d = d.id ;",
				convert("CREATE OR REPLACE FORCE VIEW hr.v AS SELECT e.id FROM emp e JOIN hr.dept d ON e.d = d.id\n/\n"));
	}

	/**
	 * EDITIONABLE, RESULT_CACHE and RELIES_ON go, PARALLEL_ENABLE and the autonomous
	 * transaction pragma are commented, END name loses its name (nested too), a call without
	 * parameters gets (), ALTER SESSION ... PARALLEL in EXECUTE IMMEDIATE is commented and COMMIT /
	 * ROLLBACK become commented NULL statements, while a script's own COMMIT stays; DECLARE is
	 * commented with the pragma only when that is the block's only declaration.
	 */
	@Test
	public void functionRulesApply() throws IOException {
		// do_it gets () as a call statement, while RETURN g is left without. COMMIT and ROLLBACK
		// inside a block keep a NULL statement, so BEGIN COMMIT; END; is not left empty. The
		// COMMIT after "/" is the script's own and stays. The second block's DECLARE stays because
		// v is declared too.
		assertEquals("CREATE OR REPLACE FUNCTION f (p NUMBER) RETURN NUMBER /*PARALLEL_ENABLE*/ IS "
				+ "/*PRAGMA AUTONOMOUS_TRANSACTION;*/ FUNCTION g RETURN NUMBER IS BEGIN RETURN 1; END ; "
				+ "BEGIN do_it(); /*EXECUTE IMMEDIATE 'ALTER SESSION ENABLE PARALLEL DML';*/ "
				+ "/*COMMIT*/ NULL; /*ROLLBACK*/ NULL; RETURN g; END ; / COMMIT; "
				+ "DECLARE /*PRAGMA AUTONOMOUS_TRANSACTION;*/ v NUMBER := 1; BEGIN /*COMMIT*/ NULL; END; /",
				convert("CREATE OR REPLACE EDITIONABLE FUNCTION f (p NUMBER) RETURN NUMBER RESULT_CACHE "
						+ "RELIES_ON (emp) PARALLEL_ENABLE IS\n  PRAGMA AUTONOMOUS_TRANSACTION;\n"
						+ "  FUNCTION g RETURN NUMBER IS BEGIN RETURN 1; END g;\nBEGIN\n  do_it;\n"
						+ "  EXECUTE IMMEDIATE 'ALTER SESSION ENABLE PARALLEL DML';\n  COMMIT;\n  ROLLBACK;\n"
						+ "  RETURN g;\nEND f;\n/\nCOMMIT;\n"
						+ "DECLARE PRAGMA AUTONOMOUS_TRANSACTION; v NUMBER := 1; BEGIN COMMIT; END;\n/\n"));
	}

	/**
	 * An object type, IS OBJECT or AS OBJECT, becomes a composite type AS (...).
	 */
	@Test
	public void objectTypesBecomeCompositeTypes() throws IOException {
		// OR REPLACE is expected to go as well.
		assertEquals("CREATE TYPE o1 AS (n NUMBER); / CREATE TYPE o2 AS (n NUMBER); /",
				convert("CREATE OR REPLACE TYPE o1 IS OBJECT (n NUMBER);\n/\nCREATE TYPE o2 AS OBJECT (n NUMBER);\n/\n"));
	}

	/**
	 * PROMPT becomes \echo (the prompt setting's default), SET SERVEROUTPUT, SET DEFINE and
	 * ALTER SESSION ... PARALLEL are commented.
	 */
	@Test
	public void sqlPlusCommandsAreConverted() throws IOException {
		// The Java string "\\echo" is \echo, and the word PROMPT stays after it. The SET lines
		// have no semicolon and are commented without one.
		assertEquals("\\echo PROMPT Creating emp /*SET SERVEROUTPUT ON*/ /*SET DEFINE OFF*/ "
				+ "/*ALTER SESSION ENABLE PARALLEL DML;*/ SELECT 1 FROM dual;",
				convert("PROMPT Creating emp\nSET SERVEROUTPUT ON\nSET DEFINE OFF\n"
						+ "ALTER SESSION ENABLE PARALLEL DML;\nSELECT 1 FROM dual;\n"));
	}
}
