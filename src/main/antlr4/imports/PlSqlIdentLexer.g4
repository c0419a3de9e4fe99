/*
 * Identifier tokens; imported last by PlSqlLexer so that every keyword rule comes first.
 */
lexer grammar PlSqlIdentLexer;

REGULAR_ID: [A-Z_] [A-Z_0-9$#]*;
