/*
 * PL/SQL units, declarations and statements; imported by PlSqlParser.
 */
parser grammar PlSqlPlsqlParser;

anonymous_block
    : BEGIN expression ';' END
    ;
