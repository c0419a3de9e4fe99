/*
 * Keywords of the query, DML and expression rules (PlSqlQueryParser).
 */
lexer grammar PlSqlQueryLexer;

SELECT: 'SELECT';
