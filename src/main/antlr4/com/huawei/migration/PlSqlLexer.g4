/*
 * Lexer of Oracle SQL, PL/SQL and SQL*Plus scripts.
 * Keywords are case-insensitive and keep their spelling; whitespace and comments go to the hidden
 * channel, because the converted script is the rewritten token stream.
 * Keyword tokens are named as the word itself. The imported grammars add the keywords of the query
 * and PL/SQL rules; PlSqlIdentLexer, imported last, holds the identifier rule so that every keyword
 * comes before it.
 */
lexer grammar PlSqlLexer;

options { caseInsensitive = true; }

import PlSqlQueryLexer, PlSqlPlsqlLexer, PlSqlIdentLexer;

SEMICOLON: ';';
COMMA: ',';
LEFT_PAREN: '(';
RIGHT_PAREN: ')';
PERIOD: '.';
SOLIDUS: '/';
SPACES: [ \t\r\n]+ -> channel(HIDDEN);
