/*
 * Parser of Oracle SQL, PL/SQL and SQL*Plus scripts: the script and statement skeleton, DDL,
 * datatypes and names. The imported grammars hold the queries, DML and expressions
 * (PlSqlQueryParser) and the PL/SQL units and statements (PlSqlPlsqlParser).
 */
parser grammar PlSqlParser;

options { tokenVocab = PlSqlLexer; }

import PlSqlQueryParser, PlSqlPlsqlParser;

// ---------------------------------------------------------------- script skeleton

sql_script
    : single_statement* EOF
    ;

// The ';' is optional: PL/SQL units carry their own, and a view may be ended by '/' alone.
// The last alternative can never match (no token STATEMENT_END_CHECK is ever made), but it makes
// the choice between it and the one before look through the whole statement, so that a statement
// that does not parse fails in this rule's own decision: the walkers read that NoViableAltException
// on single_statement to leave the statement as written and count it as failed.
// A ';' may stand alone, because the converter parses its own output again, where a statement
// can be commented out before its ';'.
single_statement
    : sql_plus_command ';'?
    | unit_statement ';'?
    | unit_statement ';'? STATEMENT_END_CHECK
    | ';'
    ;

unit_statement
    : create_table
    | alter_table
    | drop_table
    | create_index
    | alter_index
    | drop_index
    | create_sequence
    | alter_sequence
    | create_synonym
    | create_view
    | drop_object
    | purge_statement
    | alter_session_parallel
    | alter_session
    | create_package
    | create_package_body
    | create_procedure_body
    | create_function_body
    | create_type
    | anonymous_block
    | data_manipulation_language_statements
    // A script's own COMMIT and ROLLBACK stay as written: commit_statement and rollback_statement
    // are the PL/SQL statements, which the converter turns into NULL statements.
    | COMMIT WORK?
    | ROLLBACK WORK?
    ;

sql_plus_command
    : SQLPLUS_SOLIDUS
    | prompt
    | set_command
    ;

prompt
    : PROMPT_MESSAGE
    ;

// Values are taken only from the line of the SET keyword.
set_command
    : SET regular_id ({_input.LT(1).getLine() == $start.getLine()}? set_value)*
    ;

set_value
    : ON
    | OFF
    | regular_id
    | UNSIGNED_INTEGER
    | DECIMAL_LITERAL
    | STRING_LITERAL
    | DELIMITED_ID
    | '&'
    | '-'
    | '~'
    ;

// ---------------------------------------------------------------- CREATE TABLE

create_table
    : CREATE (GLOBAL TEMPORARY)? TABLE tableview_name relational_table
    ;

relational_table
    : ('(' relational_properties ')')? (on_commit_clause | physical_properties | table_properties)*
    ;

relational_properties
    : (column_definition | virtual_column_definition | out_of_line_constraint | supplemental_logging_props)
      (',' (column_definition | virtual_column_definition | out_of_line_constraint | supplemental_logging_props))*
    ;

column_definition
    : column_name datatype? SORT? (VISIBLE | INVISIBLE)? (DEFAULT (ON NULL)? expression | identity_clause)?
      inline_constraint*
    ;

identity_clause
    : GENERATED (ALWAYS | BY DEFAULT (ON NULL)?)? AS IDENTITY ('(' (START WITH signed_integer | sequence_spec)+ ')')?
    ;

virtual_column_definition
    : column_name datatype? (GENERATED ALWAYS)? AS '(' expression ')' VIRTUAL? inline_constraint*
    ;

inline_constraint
    : (CONSTRAINT constraint_name)? (NOT? NULL | UNIQUE | PRIMARY KEY | references_clause | CHECK '(' condition ')')
      constraint_state?
    ;

out_of_line_constraint
    : (CONSTRAINT constraint_name)?
      (UNIQUE paren_column_list | primary_key_constraint | foreign_key_clause | CHECK '(' condition ')')
      constraint_state?
    ;

primary_key_constraint
    : PRIMARY KEY paren_column_list
    ;

foreign_key_clause
    : FOREIGN KEY paren_column_list references_clause
    ;

references_clause
    : REFERENCES tableview_name paren_column_list? (ON DELETE (CASCADE | SET NULL))?
    ;

constraint_state
    : ( NOT? DEFERRABLE
      | INITIALLY (IMMEDIATE | DEFERRED)
      | RELY
      | NORELY
      | ENABLE
      | DISABLE
      | VALIDATE
      | NOVALIDATE
      | using_index_clause
      | EXCEPTIONS INTO tableview_name
      )+
    ;

using_index_clause
    : USING INDEX (index_name | '(' create_index ')' | index_properties)?
    ;

supplemental_logging_props
    : SUPPLEMENTAL LOG
      ( DATA '(' supplemental_log_kind (',' supplemental_log_kind)* ')' COLUMNS
      | GROUP identifier '(' column_name NO? LOG? (',' column_name NO? LOG?)* ')' ALWAYS?
      )
    ;

supplemental_log_kind
    : ALL
    | PRIMARY KEY
    | UNIQUE
    | FOREIGN KEY
    ;

on_commit_clause
    : ON COMMIT (DELETE | PRESERVE) ROWS
    ;

physical_properties
    : deferred_segment_creation? ORGANIZATION INDEX (segment_attributes_clause | logging_clause)* index_org_table_clause?
    | deferred_segment_creation? ORGANIZATION HEAP (segment_attributes_clause | logging_clause)*
    | (deferred_segment_creation | segment_attributes_clause | logging_clause)+
    ;

deferred_segment_creation
    : SEGMENT CREATION (IMMEDIATE | DEFERRED)
    ;

segment_attributes_clause
    : ( PCTFREE UNSIGNED_INTEGER
      | PCTUSED UNSIGNED_INTEGER
      | INITRANS UNSIGNED_INTEGER
      | MAXTRANS UNSIGNED_INTEGER
      | storage_clause
      | TABLESPACE (identifier | DEFAULT)
      | table_compression
      )+
    ;

storage_clause
    : STORAGE '('
      ( INITIAL size_clause
      | NEXT size_clause
      | MINEXTENTS UNSIGNED_INTEGER
      | MAXEXTENTS (UNSIGNED_INTEGER | UNLIMITED)
      | MAXSIZE (size_clause | UNLIMITED)
      | pctincrease_clause
      | FREELISTS UNSIGNED_INTEGER
      | FREELIST GROUPS UNSIGNED_INTEGER
      | OPTIMAL (size_clause | NULL)?
      | BUFFER_POOL (KEEP | RECYCLE | DEFAULT)
      | FLASH_CACHE (KEEP | NONE | DEFAULT)
      | CELL_FLASH_CACHE (KEEP | NONE | DEFAULT)
      | ENCRYPT
      )+
      ')'
    ;

pctincrease_clause
    : PCTINCREASE UNSIGNED_INTEGER
    ;

// A number with an optional unit letter (K, M, G, ...).
size_clause
    : UNSIGNED_INTEGER REGULAR_ID?
    ;

table_compression
    : COMPRESS (BASIC | UNSIGNED_INTEGER | FOR identifier identifier?)?
    | ROW STORE COMPRESS (BASIC | ADVANCED)?
    | NOCOMPRESS
    ;

logging_clause
    : LOGGING
    | NOLOGGING
    | FILESYSTEM_LIKE_LOGGING
    ;

index_org_table_clause
    : ( PCTTHRESHOLD UNSIGNED_INTEGER
      | COMPRESS UNSIGNED_INTEGER?
      | NOCOMPRESS
      | MAPPING TABLE
      | NOMAPPING
      | INCLUDING column_name
      | OVERFLOW (segment_attributes_clause | logging_clause)*
      )+
    ;

table_properties
    : ( lob_storage_clause
      | table_partitioning_clauses
      | CACHE
      | NOCACHE
      | result_cache_mode_clause
      | parallel_clause
      | ROWDEPENDENCIES
      | NOROWDEPENDENCIES
      | row_movement_clause
      | (ENABLE | DISABLE) (VALIDATE | NOVALIDATE)? (UNIQUE paren_column_list | PRIMARY KEY | CONSTRAINT constraint_name)
        using_index_clause? (CASCADE)? ((KEEP | DROP) INDEX)?
      )+ (AS select_statement)?
    | AS select_statement
    ;

lob_storage_clause
    : LOB '(' column_name (',' column_name)* ')' STORE AS (SECUREFILE | BASICFILE)? identifier? ('(' lob_parameter+ ')')?
    ;

lob_parameter
    : TABLESPACE identifier
    | (ENABLE | DISABLE) STORAGE IN ROW
    | CHUNK UNSIGNED_INTEGER
    | PCTVERSION UNSIGNED_INTEGER
    | FREEPOOLS UNSIGNED_INTEGER
    | RETENTION (MAX | MIN UNSIGNED_INTEGER | AUTO | NONE)?
    | CACHE READS?
    | NOCACHE
    | logging_clause
    | storage_clause
    | COMPRESS (HIGH | MEDIUM | LOW)?
    | NOCOMPRESS
    | DEDUPLICATE
    | KEEP_DUPLICATES
    | ENCRYPT
    | DECRYPT
    ;

row_movement_clause
    : (ENABLE | DISABLE) ROW MOVEMENT
    ;

parallel_clause
    : NOPARALLEL
    | PARALLEL UNSIGNED_INTEGER?
    ;

// ---------------------------------------------------------------- partitioning

table_partitioning_clauses
    : range_partitions
    | composite_range_partitions
    | list_partitions
    | composite_list_partitions
    | hash_partitions
    | composite_hash_partitions
    | reference_partitioning
    ;

range_partitions
    : PARTITION BY RANGE paren_column_list
      (INTERVAL '(' expression ')' (STORE IN paren_column_list)?)?
      '(' PARTITION partition_name? range_values_clause table_partition_description
      (',' PARTITION partition_name? range_values_clause table_partition_description)* ')'
    ;

composite_range_partitions
    : PARTITION BY RANGE paren_column_list
      (INTERVAL '(' expression ')' (STORE IN paren_column_list)?)?
      subpartition_by_clause
      '(' range_partition_desc (',' range_partition_desc)* ')'
    ;

range_partition_desc
    : PARTITION partition_name? range_values_clause table_partition_description subpartition_part?
    ;

list_partitions
    : PARTITION BY LIST paren_column_list AUTOMATIC?
      '(' PARTITION partition_name? list_values_clause table_partition_description
      (',' PARTITION partition_name? list_values_clause table_partition_description)* ')'
    ;

composite_list_partitions
    : PARTITION BY LIST paren_column_list AUTOMATIC?
      subpartition_by_clause
      '(' list_partition_desc (',' list_partition_desc)* ')'
    ;

list_partition_desc
    : PARTITION partition_name? list_values_clause table_partition_description subpartition_part?
    ;

hash_partitions
    : PARTITION BY HASH paren_column_list (individual_hash_partitions | hash_partitions_by_quantity)
    ;

composite_hash_partitions
    : PARTITION BY HASH paren_column_list subpartition_by_clause
      (individual_hash_partitions | hash_partitions_by_quantity)
    ;

individual_hash_partitions
    : '(' PARTITION partition_name? table_partition_description subpartition_part?
      (',' PARTITION partition_name? table_partition_description subpartition_part?)* ')'
    ;

hash_partitions_by_quantity
    : PARTITIONS UNSIGNED_INTEGER (STORE IN paren_column_list)? (OVERFLOW STORE IN paren_column_list)?
    ;

subpartition_by_clause
    : SUBPARTITION BY (RANGE | LIST | HASH) paren_column_list
      ( SUBPARTITIONS UNSIGNED_INTEGER (STORE IN paren_column_list)?
      | SUBPARTITION TEMPLATE '(' subpartition_desc (',' subpartition_desc)* ')'
      )?
    ;

subpartition_part
    : '(' subpartition_desc (',' subpartition_desc)* ')'
    | SUBPARTITIONS UNSIGNED_INTEGER (STORE IN paren_column_list)?
    ;

subpartition_desc
    : SUBPARTITION partition_name? (range_values_clause | list_values_clause)? table_partition_description
    ;

reference_partitioning
    : PARTITION BY REFERENCE '(' constraint_name ')'
      ('(' PARTITION partition_name? table_partition_description (',' PARTITION partition_name? table_partition_description)* ')')?
    ;

range_values_clause
    : VALUES LESS THAN '(' expression (',' expression)* ')'
    ;

list_values_clause
    : VALUES '(' (expression (',' expression)* | DEFAULT) ')'
    ;

// Physical and storage attributes of one partition; may be empty.
table_partition_description
    : (deferred_segment_creation | segment_attributes_clause | logging_clause | lob_storage_clause
      | OVERFLOW segment_attributes_clause?)*
    ;

partition_name
    : identifier
    ;

// ---------------------------------------------------------------- ALTER TABLE

// The clause list may be empty: the converter parses its own output again, where the only clause
// can be commented out.
alter_table
    : ALTER TABLE tableview_name
      ( constraint_clauses
      | modify_column_clauses
      | add_column_clause
      | drop_column_clause
      | rename_column_clause
      | add_table_partition
      | partition_maintenance_clause
      | logging_clause
      | segment_attributes_clause
      | parallel_clause
      | CACHE
      | NOCACHE
      | row_movement_clause
      | RENAME TO tableview_name
      | MOVE (TABLESPACE identifier)?
      | (ENABLE | DISABLE) (VALIDATE | NOVALIDATE)? (CONSTRAINT constraint_name | PRIMARY KEY | UNIQUE paren_column_list)
        (CASCADE)? ((KEEP | DROP) INDEX)?
      | (ENABLE | DISABLE) (TABLE LOCK | ALL TRIGGERS)
      )*
    ;

constraint_clauses
    : ADD '(' out_of_line_constraint (',' out_of_line_constraint)* ')'
    | ADD out_of_line_constraint+
    | MODIFY (CONSTRAINT constraint_name | PRIMARY KEY | UNIQUE paren_column_list) constraint_state CASCADE?
    | RENAME CONSTRAINT constraint_name TO constraint_name
    | DROP (PRIMARY KEY | UNIQUE paren_column_list | CONSTRAINT constraint_name) CASCADE? ((KEEP | DROP) INDEX)? ONLINE?
    ;

add_column_clause
    : ADD '(' (column_definition | virtual_column_definition) (',' (column_definition | virtual_column_definition))* ')'
    | ADD (column_definition | virtual_column_definition)
    ;

modify_column_clauses
    : MODIFY '(' modify_col_properties (',' modify_col_properties)* ')'
    | MODIFY modify_col_properties
    ;

modify_col_properties
    : column_name datatype? (DEFAULT (ON NULL)? expression)? (VISIBLE | INVISIBLE)? inline_constraint*
    ;

drop_column_clause
    : SET UNUSED (COLUMN column_name | paren_column_list) (CASCADE CONSTRAINTS)?
    | DROP (COLUMN column_name | paren_column_list) (CASCADE CONSTRAINTS)?
    | DROP UNUSED COLUMNS
    ;

rename_column_clause
    : RENAME COLUMN column_name TO column_name
    ;

add_table_partition
    : ADD PARTITION partition_name? (add_range_partition_clause | add_hash_partition_clause | add_list_partition_clause)
    ;

add_range_partition_clause
    : range_values_clause table_partition_description
    ;

add_hash_partition_clause
    : table_partition_description
    ;

add_list_partition_clause
    : list_values_clause table_partition_description
    ;

partition_maintenance_clause
    : (DROP | TRUNCATE) (PARTITION | SUBPARTITION) partition_name ((DROP | REUSE) STORAGE)? (UPDATE GLOBAL? INDEXES)?
    ;

// ---------------------------------------------------------------- DROP / PURGE

drop_table
    : DROP TABLE tableview_name (CASCADE CONSTRAINTS)? PURGE?
    ;

drop_index
    : DROP INDEX index_name ONLINE? FORCE?
    ;

drop_object
    : DROP (SEQUENCE | VIEW | PUBLIC? SYNONYM | PACKAGE BODY? | PROCEDURE | FUNCTION | TYPE BODY? | TRIGGER)
      tableview_name (CASCADE CONSTRAINTS | FORCE | VALIDATE)?
    ;

purge_statement
    : PURGE (RECYCLEBIN | DBA_RECYCLEBIN | TABLE tableview_name | INDEX index_name)
    ;

// ---------------------------------------------------------------- INDEX

create_index
    : CREATE (UNIQUE | BITMAP)? INDEX index_name ON tableview_name table_alias?
      '(' index_expr (ASC | DESC)? (',' index_expr (ASC | DESC)?)* ')' index_properties? UNUSABLE?
    ;

index_name
    : identifier ('.' id_expression)?
    ;

index_expr
    : expression
    ;

index_properties
    : (global_partitioned_index | local_partitioned_index | index_attributes | INDEXTYPE IS tableview_name)+
    ;

index_attributes
    : ( PCTFREE UNSIGNED_INTEGER
      | INITRANS UNSIGNED_INTEGER
      | MAXTRANS UNSIGNED_INTEGER
      | storage_clause
      | TABLESPACE (identifier | DEFAULT)
      | logging_clause
      | ONLINE
      | COMPUTE STATISTICS
      | COMPRESS UNSIGNED_INTEGER?
      | NOCOMPRESS
      | SORT
      | NOSORT
      | REVERSE
      | VISIBLE
      | INVISIBLE
      | parallel_clause
      )+
    ;

global_partitioned_index
    : GLOBAL
      ( PARTITION BY RANGE paren_column_list
        '(' PARTITION partition_name? range_values_clause table_partition_description
        (',' PARTITION partition_name? range_values_clause table_partition_description)* ')'
      | hash_partitions
      | composite_hash_partitions
      )
    ;

local_partitioned_index
    : LOCAL ('(' PARTITION partition_name? table_partition_description (',' PARTITION partition_name? table_partition_description)* ')')?
    ;

alter_index
    : ALTER INDEX index_name
      ( REBUILD (PARTITION partition_name)? index_attributes?
      | RENAME TO index_name
      | UNUSABLE
      | (MONITORING | NOMONITORING) USAGE
      | index_attributes
      )+
    ;

// ---------------------------------------------------------------- SEQUENCE / SYNONYM / VIEW / SESSION

create_sequence
    : CREATE SEQUENCE tableview_name (START WITH signed_integer | sequence_spec)*
    ;

alter_sequence
    : ALTER SEQUENCE tableview_name (RESTART (START WITH signed_integer)? | sequence_spec)+
    ;

sequence_spec
    : INCREMENT BY signed_integer
    | max_value_for_sequence
    | MINVALUE signed_integer
    | NOMINVALUE
    | CYCLE
    | NOCYCLE
    | cache_for_sequence
    | order_for_sequence
    | keep_for_sequence
    | scale_for_sequence
    | session_global_for_sequence
    ;

max_value_for_sequence
    : MAXVALUE signed_integer
    | NOMAXVALUE
    ;

cache_for_sequence
    : CACHE UNSIGNED_INTEGER
    | NOCACHE
    ;

order_for_sequence
    : ORDER
    | NOORDER
    ;

keep_for_sequence
    : KEEP
    | NOKEEP
    ;

scale_for_sequence
    : SCALE (EXTEND | NOEXTEND)?
    | NOSCALE
    ;

session_global_for_sequence
    : SESSION
    | GLOBAL
    ;

signed_integer
    : ('+' | '-')? UNSIGNED_INTEGER
    ;

create_synonym
    : CREATE (OR REPLACE)? (EDITIONABLE | NONEDITIONABLE)? PUBLIC? SYNONYM tableview_name FOR tableview_name
    ;

create_view
    : CREATE (OR REPLACE)? (NO? FORCE)? (EDITIONABLE | NONEDITIONABLE)? VIEW tableview_name paren_column_list?
      AS select_statement (WITH (READ ONLY | CHECK OPTION) (CONSTRAINT constraint_name)?)?
    ;

alter_session_parallel
    : ALTER SESSION (ENABLE | DISABLE | FORCE) PARALLEL (DML | DDL | QUERY) (PARALLEL UNSIGNED_INTEGER)?
    ;

alter_session
    : ALTER SESSION SET (identifier '=' expression)+
    ;

// ---------------------------------------------------------------- datatypes

// The optional %TYPE / %ROWTYPE anchors a variable to a column or a table.
type_spec
    : datatype ('%' (TYPE | ROWTYPE))?
    ;

datatype
    : number_datatypes
    | long_data_type
    | (CHAR | CHARACTER | VARCHAR2 | VARCHAR | NCHAR | NVARCHAR2) size_part?
    | RAW size_part?
    | DATE
    | TIMESTAMP ('(' fractional_seconds_precision ')')? (WITH LOCAL? TIME ZONE)?
    | INTERVAL YEAR ('(' UNSIGNED_INTEGER ')')? TO MONTH
    | INTERVAL DAY ('(' UNSIGNED_INTEGER ')')? TO SECOND ('(' fractional_seconds_precision ')')?
    | ROWID
    | UROWID size_part?
    | BLOB
    | CLOB
    | NCLOB
    | BFILE
    | BOOLEAN
    | XMLTYPE
    | user_defined_data_types
    ;

number_datatypes
    : (NUMBER | NUMERIC | DECIMAL | DEC | INTEGER | INT | SMALLINT | FLOAT | REAL | BINARY_FLOAT | BINARY_DOUBLE
      | PLS_INTEGER | BINARY_INTEGER | SIMPLE_INTEGER | NATURAL | NATURALN | POSITIVE | POSITIVEN | SIGNTYPE)
      precision_part?
    | DOUBLE PRECISION
    ;

long_data_type
    : LONG RAW?
    ;

precision_part
    : '(' (UNSIGNED_INTEGER | '*') (',' '-'? UNSIGNED_INTEGER)? ')'
    ;

size_part
    : '(' UNSIGNED_INTEGER (CHAR | BYTE)? ')'
    ;

fractional_seconds_precision
    : UNSIGNED_INTEGER
    ;

user_defined_data_types
    : identifier ('.' id_expression)*
    ;

// ---------------------------------------------------------------- names

tableview_name
    : identifier ('.' id_expression)? ('@' identifier ('.' id_expression)*)?
    ;

schema_object_name
    : id_expression
    ;

column_name
    : identifier ('.' id_expression)*
    ;

constraint_name
    : identifier ('.' id_expression)?
    ;

table_alias
    : identifier
    ;

column_alias
    : identifier
    | quoted_string
    ;

paren_column_list
    : '(' column_list ')'
    ;

column_list
    : column_name (',' column_name)*
    ;

// DDL keywords that may also name tables, columns and variables.
ddl_keyword_as_id
    : ALWAYS
    | AUTO
    | BASIC
    | BYTE
    | CACHE
    | CASCADE
    | CHUNK
    | COLUMNS
    | COMPUTE
    | CONSTRAINTS
    | CREATION
    | CYCLE
    | DATA
    | DAY
    | DBA_RECYCLEBIN
    | DDL
    | DEFERRED
    | DISABLE
    | DML
    | ENABLE
    | FORCE
    | GENERATED
    | GLOBAL
    | GROUPS
    | HASH
    | HEAP
    | HIGH
    | IDENTITY
    | INCLUDING
    | INDEXES
    | INDEXTYPE
    | INVISIBLE
    | KEEP
    | KEY
    | LESS
    | LIST
    | LOB
    | LOCAL
    | LOCK
    | LOG
    | LOW
    | MAX
    | MAXSIZE
    | MAXVALUE
    | MEDIUM
    | MIN
    | MINVALUE
    | MONTH
    | MOVE
    | MOVEMENT
    | NEXT
    | NO
    | NONE
    | OFF
    | ONLY
    | OPTIMAL
    | OPTION
    | ORGANIZATION
    | OVERFLOW
    | PARALLEL
    | PARTITIONS
    | PRECISION
    | PRESERVE
    | PURGE
    | QUERY
    | READ
    | REBUILD
    | RECYCLEBIN
    | REFERENCE
    | RELY
    | REPLACE
    | RESTART
    | RETENTION
    | REUSE
    | SCALE
    | SECOND
    | SEGMENT
    | SEQUENCE
    | SORT
    | STATISTICS
    | STORAGE
    | STORE
    | SUBPARTITIONS
    | TEMPLATE
    | TEMPORARY
    | THAN
    | TIME
    | TIMESTAMP
    | TRIGGERS
    | UNLIMITED
    | UNUSED
    | USAGE
    | VIRTUAL
    | VISIBLE
    | XMLTYPE
    | YEAR
    | ZONE
    ;
