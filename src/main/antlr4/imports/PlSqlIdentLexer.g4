/*
 * Identifier tokens; imported last by PlSqlLexer so that every keyword rule comes first.
 */
lexer grammar PlSqlIdentLexer;

// Plain identifier: a letter first, then letters, digits, '_', '$' and '#'.
REGULAR_ID: [A-Z\u0080-\uFEFE\uFF00-\uFFFE] [A-Z0-9_$#\u0080-\uFEFE\uFF00-\uFFFE]*;

// Quoted identifier; a doubled quote stands for one quote.
DELIMITED_ID: '"' (~'"' | '""')+ '"';

// Bind variable or trigger correlation name (:x, :1, :new).
BINDVAR: ':' [A-Z0-9_$#]+;
