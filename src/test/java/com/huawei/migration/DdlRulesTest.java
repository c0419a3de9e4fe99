package com.huawei.migration;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 5 (tables), 6 (partitioned tables), 7 (constraints), 8 (indexes), 9 (sequences) and 10 (data
 * types), each through the conversion of a small script with the rule switches at their defaults.
 */
public class DdlRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String convert(String script) throws IOException {
		return ConversionTestSupport.convert(folder.getRoot().toPath(), script);
	}

	/**
	 * Job 5: PURGE, global temporary tables, NOLOGGING / LOGGING and the storage clauses.
	 */
	@Test
	public void tableClausesAreConverted() throws IOException {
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
	 * Job 6: hash, list, composite hash, interval and reference partitioning and ADD hash / list
	 * PARTITION commented; a range partition keeps its bounds and loses its physical attributes.
	 */
	@Test
	public void partitioningIsCommented() throws IOException {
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
	 * Job 7: foreign keys, USING INDEX, ENABLE and ALTER TABLE ADD PRIMARY KEY / UNIQUE commented;
	 * a constraint named like its table gets mig_; MODIFY (c NOT NULL) becomes ALTER c SET NOT NULL.
	 */
	@Test
	public void constraintsAreConverted() throws IOException {
		assertEquals("CREATE TABLE dept (id NUMBER CONSTRAINT mig_dept PRIMARY KEY, name VARCHAR2(10) NOT NULL /*ENABLE*/); "
				+ "CREATE TABLE emp (id NUMBER, d NUMBER /*REFERENCES dept (id)*/, CONSTRAINT emp_pk PRIMARY KEY (id) "
				+ "USING INDEX /*/*TABLESPACE users*/ ENABLE*//*, CONSTRAINT emp_fk FOREIGN KEY (d) REFERENCES dept (id)*/); "
				+ "ALTER TABLE emp /*ADD /*CONSTRAINT emp_fk2 FOREIGN KEY (d) REFERENCES dept (id)*/*/; "
				+ "ALTER TABLE t2 /*ADD (CONSTRAINT t2_pk PRIMARY KEY (id), CONSTRAINT t2_uk UNIQUE (x))*/; "
				+ "ALTER TABLE emp ALTER d SET NOT NULL;",
				convert("CREATE TABLE dept (id NUMBER CONSTRAINT dept PRIMARY KEY, name VARCHAR2(10) NOT NULL ENABLE);\n"
						+ "CREATE TABLE emp (id NUMBER, d NUMBER REFERENCES dept (id), CONSTRAINT emp_pk PRIMARY KEY (id) "
						+ "USING INDEX TABLESPACE users ENABLE, CONSTRAINT emp_fk FOREIGN KEY (d) REFERENCES dept (id));\n"
						+ "ALTER TABLE emp ADD CONSTRAINT emp_fk2 FOREIGN KEY (d) REFERENCES dept (id);\n"
						+ "ALTER TABLE t2 ADD (CONSTRAINT t2_pk PRIMARY KEY (id), CONSTRAINT t2_uk UNIQUE (x));\n"
						+ "ALTER TABLE emp MODIFY (d NOT NULL);"));
	}

	/**
	 * Job 8: schema dropped from the index name, index attributes commented, BITMAP and ALTER INDEX
	 * ... NOLOGGING commented whole, CASE / DECODE index expressions wrapped in ( ).
	 */
	@Test
	public void indexesAreConverted() throws IOException {
		assertEquals("CREATE INDEX i1 ON emp (name) /*TABLESPACE users PCTFREE 10*/; "
				+ "/*CREATE BITMAP INDEX i2 ON emp (d)*/; /*ALTER INDEX i1 NOLOGGING*/; "
				+ "CREATE INDEX i3 ON emp ((CASE WHEN id > 0 THEN 1 END), (DECODE(id, 1, 'A')));",
				convert("CREATE INDEX hr.i1 ON emp (name) TABLESPACE users PCTFREE 10;\n"
						+ "CREATE BITMAP INDEX i2 ON emp (d);\nALTER INDEX i1 NOLOGGING;\n"
						+ "CREATE INDEX i3 ON emp (CASE WHEN id > 0 THEN 1 END, DECODE(id, 1, 'A'));"));
	}

	/**
	 * Job 9: MAXVALUE limited, ORDER / KEEP / SESSION / GLOBAL / SCALE / NOCACHE commented, ALTER
	 * SEQUENCE commented, NEXTVAL / CURRVAL rewritten.
	 */
	@Test
	public void sequencesAreConverted() throws IOException {
		assertEquals("CREATE SEQUENCE s1 MAXVALUE 9223372036854775807 /*ORDER*/ /*KEEP*/ /*SESSION*/ /*SCALE*/ /*NOCACHE*/; "
				+ "CREATE SEQUENCE s2 /*GLOBAL*/ CACHE 20; /*ALTER SEQUENCE s1 INCREMENT BY 2;*/ "
				+ "SELECT NEXTVAL('s1'), CURRVAL('s1') FROM dual;",
				convert("CREATE SEQUENCE s1 MAXVALUE 99999999999999999999 ORDER KEEP SESSION SCALE NOCACHE;\n"
						+ "CREATE SEQUENCE s2 GLOBAL CACHE 20;\nALTER SEQUENCE s1 INCREMENT BY 2;\n"
						+ "SELECT s1.NEXTVAL, s1.CURRVAL FROM dual;"));
	}

	/**
	 * Job 10: LONG, LONG RAW, FLOAT(p), NUMBER(*,s), VARCHAR2(n CHAR), TIMESTAMP(9), a ROWID column
	 * and PLS_INTEGER.
	 */
	@Test
	public void dataTypesAreConverted() throws IOException {
		assertEquals("CREATE TABLE t1 (a TEXT, b FLOAT, c NUMBER(38,2), d VARCHAR2(10 ), e TIMESTAMP(6), r VARCHAR(32)); "
				+ "CREATE TABLE t2 (b BYTEA); CREATE PROCEDURE p IS v INTEGER; BEGIN NULL; END; /",
				convert("CREATE TABLE t1 (a LONG, b FLOAT(10), c NUMBER(*,2), d VARCHAR2(10 CHAR), e TIMESTAMP(9), r ROWID);\n"
						+ "CREATE TABLE t2 (b LONG RAW);\nCREATE PROCEDURE p IS v PLS_INTEGER; BEGIN NULL; END;\n/\n"));
	}
}
