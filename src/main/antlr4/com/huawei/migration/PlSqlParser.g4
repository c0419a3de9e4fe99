/*
 * Parser of Oracle SQL, PL/SQL and SQL*Plus scripts: the script and statement skeleton, DDL,
 * datatypes and names. The imported grammars hold the queries, DML and expressions
 * (PlSqlQueryParser) and the PL/SQL units and statements (PlSqlPlsqlParser).
 */
parser grammar PlSqlParser;

options { tokenVocab = PlSqlLexer; }

import PlSqlQueryParser, PlSqlPlsqlParser;

sql_script
    : single_statement* EOF
    ;

single_statement
    : unit_statement ';'
    ;

unit_statement
    : data_manipulation_language_statements
    | anonymous_block
    ;

type_spec
    : identifier
    ;

identifier
    : id_expression
    ;

id_expression
    : regular_id
    ;

regular_id
    : REGULAR_ID
    ;
