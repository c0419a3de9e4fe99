/*
 * Keywords of the PL/SQL rules (PlSqlPlsqlParser).
 */
lexer grammar PlSqlPlsqlLexer;

BEGIN: 'BEGIN';
END: 'END';
