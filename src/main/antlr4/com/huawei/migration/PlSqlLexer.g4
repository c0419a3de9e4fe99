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

// Never produced: single_statement's last alternative waits for it (see there).
tokens { STATEMENT_END_CHECK }

@members {
    /*
     * The predicates below stand after the first characters of their tokens (a predicate at the left
     * edge would stop the lexer from caching its DFA), so "back" is the number of characters already
     * matched plus one.
     */

    /** True when only blanks stand between the start of the line and the current token. */
    private boolean atLineStart(int back) {
        for (int i = -back; ; i--) {
            int c = _input.LA(i);
            if (c == '\n' || c == IntStream.EOF) {
                return true;
            }
            if (c != ' ' && c != '\t' && c != '\r' && c != '\uFEFF') {
                return false;
            }
        }
    }

    /** True when the current token starts in the first column. */
    private boolean atFirstColumn(int back) {
        int c = _input.LA(-back);
        return c == '\n' || c == '\uFEFF' || c == IntStream.EOF;
    }

    /** True when only blanks follow up to the end of the line or of the input. */
    private boolean atLineEnd() {
        for (int i = 1; ; i++) {
            int c = _input.LA(i);
            if (c == '\n' || c == '\r' || c == IntStream.EOF) {
                return true;
            }
            if (c != ' ' && c != '\t') {
                return false;
            }
        }
    }
}

// SQL*Plus: a PROMPT line (first column) is one token holding the command and its free text.
PROMPT_MESSAGE: 'PRO' {atFirstColumn(4)}? ('M' ('P' 'T'?)?)? ([ \t] ~[\r\n]* | {atLineEnd()}?);

// SQL*Plus: a '/' alone on its line ends a statement or a PL/SQL unit; any other '/' is SOLIDUS.
SQLPLUS_SOLIDUS: '/' {atLineStart(2)}? {atLineEnd()}?;

// DDL keywords
ADD: 'ADD';
ADVANCED: 'ADVANCED';
ALL: 'ALL';
ALTER: 'ALTER';
ALWAYS: 'ALWAYS';
AS: 'AS';
ASC: 'ASC';
AUTO: 'AUTO';
AUTOMATIC: 'AUTOMATIC';
BASIC: 'BASIC';
BASICFILE: 'BASICFILE';
BFILE: 'BFILE';
BINARY_DOUBLE: 'BINARY_DOUBLE';
BINARY_FLOAT: 'BINARY_FLOAT';
BINARY_INTEGER: 'BINARY_INTEGER';
BITMAP: 'BITMAP';
BLOB: 'BLOB';
BODY: 'BODY';
BOOLEAN: 'BOOLEAN';
BUFFER_POOL: 'BUFFER_POOL';
BY: 'BY';
BYTE: 'BYTE';
CACHE: 'CACHE';
CASCADE: 'CASCADE';
CELL_FLASH_CACHE: 'CELL_FLASH_CACHE';
CHAR: 'CHAR';
CHARACTER: 'CHARACTER';
CHECK: 'CHECK';
CHUNK: 'CHUNK';
CLOB: 'CLOB';
COLUMN: 'COLUMN';
COLUMNS: 'COLUMNS';
COMMIT: 'COMMIT';
COMPRESS: 'COMPRESS';
COMPUTE: 'COMPUTE';
CONSTRAINT: 'CONSTRAINT';
CONSTRAINTS: 'CONSTRAINTS';
CREATE: 'CREATE';
CREATION: 'CREATION';
CYCLE: 'CYCLE';
DATA: 'DATA';
DATE: 'DATE';
DAY: 'DAY';
DBA_RECYCLEBIN: 'DBA_RECYCLEBIN';
DDL: 'DDL';
DEC: 'DEC';
DECIMAL: 'DECIMAL';
DECRYPT: 'DECRYPT';
DEDUPLICATE: 'DEDUPLICATE';
DEFAULT: 'DEFAULT';
DEFERRABLE: 'DEFERRABLE';
DEFERRED: 'DEFERRED';
DELETE: 'DELETE';
DESC: 'DESC';
DISABLE: 'DISABLE';
DML: 'DML';
DOUBLE: 'DOUBLE';
DROP: 'DROP';
EDITIONABLE: 'EDITIONABLE';
ENABLE: 'ENABLE';
ENCRYPT: 'ENCRYPT';
EXCEPTIONS: 'EXCEPTIONS';
EXTEND: 'EXTEND';
FILESYSTEM_LIKE_LOGGING: 'FILESYSTEM_LIKE_LOGGING';
FLASH_CACHE: 'FLASH_CACHE';
FLOAT: 'FLOAT';
FOR: 'FOR';
FORCE: 'FORCE';
FOREIGN: 'FOREIGN';
FREELIST: 'FREELIST';
FREELISTS: 'FREELISTS';
FREEPOOLS: 'FREEPOOLS';
FUNCTION: 'FUNCTION';
GENERATED: 'GENERATED';
GLOBAL: 'GLOBAL';
GROUP: 'GROUP';
GROUPS: 'GROUPS';
HASH: 'HASH';
HEAP: 'HEAP';
HIGH: 'HIGH';
IDENTITY: 'IDENTITY';
IMMEDIATE: 'IMMEDIATE';
IN: 'IN';
INCLUDING: 'INCLUDING';
INCREMENT: 'INCREMENT';
INDEX: 'INDEX';
INDEXES: 'INDEXES';
INDEXTYPE: 'INDEXTYPE';
INITIAL: 'INITIAL';
INITIALLY: 'INITIALLY';
INITRANS: 'INITRANS';
INT: 'INT';
INTEGER: 'INTEGER';
INTERVAL: 'INTERVAL';
INTO: 'INTO';
INVISIBLE: 'INVISIBLE';
IS: 'IS';
KEEP: 'KEEP';
KEEP_DUPLICATES: 'KEEP_DUPLICATES';
KEY: 'KEY';
LESS: 'LESS';
LIST: 'LIST';
LOB: 'LOB';
LOCAL: 'LOCAL';
LOCK: 'LOCK';
LOG: 'LOG';
LOGGING: 'LOGGING';
LONG: 'LONG';
LOW: 'LOW';
MAPPING: 'MAPPING';
MAX: 'MAX';
MAXEXTENTS: 'MAXEXTENTS';
MAXSIZE: 'MAXSIZE';
MAXTRANS: 'MAXTRANS';
MAXVALUE: 'MAXVALUE';
MEDIUM: 'MEDIUM';
MIN: 'MIN';
MINEXTENTS: 'MINEXTENTS';
MINVALUE: 'MINVALUE';
MODIFY: 'MODIFY';
MONITORING: 'MONITORING';
MONTH: 'MONTH';
MOVE: 'MOVE';
MOVEMENT: 'MOVEMENT';
NATURAL: 'NATURAL';
NATURALN: 'NATURALN';
NCHAR: 'NCHAR';
NCLOB: 'NCLOB';
NEXT: 'NEXT';
NO: 'NO';
NOCACHE: 'NOCACHE';
NOCOMPRESS: 'NOCOMPRESS';
NOCYCLE: 'NOCYCLE';
NOEXTEND: 'NOEXTEND';
NOKEEP: 'NOKEEP';
NOLOGGING: 'NOLOGGING';
NOMAPPING: 'NOMAPPING';
NOMAXVALUE: 'NOMAXVALUE';
NOMINVALUE: 'NOMINVALUE';
NOMONITORING: 'NOMONITORING';
NONE: 'NONE';
NONEDITIONABLE: 'NONEDITIONABLE';
NOORDER: 'NOORDER';
NOPARALLEL: 'NOPARALLEL';
NORELY: 'NORELY';
NOROWDEPENDENCIES: 'NOROWDEPENDENCIES';
NOSCALE: 'NOSCALE';
NOSORT: 'NOSORT';
NOT: 'NOT';
NOVALIDATE: 'NOVALIDATE';
NULL: 'NULL';
NUMBER: 'NUMBER';
NUMERIC: 'NUMERIC';
NVARCHAR2: 'NVARCHAR2';
OFF: 'OFF';
ON: 'ON';
ONLINE: 'ONLINE';
ONLY: 'ONLY';
OPTIMAL: 'OPTIMAL';
OPTION: 'OPTION';
OR: 'OR';
ORDER: 'ORDER';
ORGANIZATION: 'ORGANIZATION';
OVERFLOW: 'OVERFLOW';
PACKAGE: 'PACKAGE';
PARALLEL: 'PARALLEL';
PARTITION: 'PARTITION';
PARTITIONS: 'PARTITIONS';
PCTFREE: 'PCTFREE';
PCTINCREASE: 'PCTINCREASE';
PCTTHRESHOLD: 'PCTTHRESHOLD';
PCTUSED: 'PCTUSED';
PCTVERSION: 'PCTVERSION';
PLS_INTEGER: 'PLS_INTEGER';
POSITIVE: 'POSITIVE';
POSITIVEN: 'POSITIVEN';
PRECISION: 'PRECISION';
PRESERVE: 'PRESERVE';
PRIMARY: 'PRIMARY';
PROCEDURE: 'PROCEDURE';
PUBLIC: 'PUBLIC';
PURGE: 'PURGE';
QUERY: 'QUERY';
RANGE: 'RANGE';
RAW: 'RAW';
READ: 'READ';
READS: 'READS';
REAL: 'REAL';
REBUILD: 'REBUILD';
RECYCLE: 'RECYCLE';
RECYCLEBIN: 'RECYCLEBIN';
REFERENCE: 'REFERENCE';
REFERENCES: 'REFERENCES';
RELY: 'RELY';
RENAME: 'RENAME';
REPLACE: 'REPLACE';
RESTART: 'RESTART';
RETENTION: 'RETENTION';
REUSE: 'REUSE';
REVERSE: 'REVERSE';
ROW: 'ROW';
ROWDEPENDENCIES: 'ROWDEPENDENCIES';
ROWID: 'ROWID';
ROWS: 'ROWS';
ROWTYPE: 'ROWTYPE';
SCALE: 'SCALE';
SECOND: 'SECOND';
SECUREFILE: 'SECUREFILE';
SEGMENT: 'SEGMENT';
SEQUENCE: 'SEQUENCE';
SESSION: 'SESSION';
SET: 'SET';
SIGNTYPE: 'SIGNTYPE';
SIMPLE_INTEGER: 'SIMPLE_INTEGER';
SMALLINT: 'SMALLINT';
SORT: 'SORT';
START: 'START';
STATISTICS: 'STATISTICS';
STORAGE: 'STORAGE';
STORE: 'STORE';
SUBPARTITION: 'SUBPARTITION';
SUBPARTITIONS: 'SUBPARTITIONS';
SUPPLEMENTAL: 'SUPPLEMENTAL';
SYNONYM: 'SYNONYM';
TABLE: 'TABLE';
TABLESPACE: 'TABLESPACE';
TEMPLATE: 'TEMPLATE';
TEMPORARY: 'TEMPORARY';
THAN: 'THAN';
TIME: 'TIME';
TIMESTAMP: 'TIMESTAMP';
TO: 'TO';
TRIGGER: 'TRIGGER';
TRIGGERS: 'TRIGGERS';
TRUNCATE: 'TRUNCATE';
TYPE: 'TYPE';
UNIQUE: 'UNIQUE';
UNLIMITED: 'UNLIMITED';
UNUSABLE: 'UNUSABLE';
UNUSED: 'UNUSED';
UPDATE: 'UPDATE';
UROWID: 'UROWID';
USAGE: 'USAGE';
USING: 'USING';
VALIDATE: 'VALIDATE';
VALUES: 'VALUES';
VARCHAR: 'VARCHAR';
VARCHAR2: 'VARCHAR2';
VIEW: 'VIEW';
VIRTUAL: 'VIRTUAL';
VISIBLE: 'VISIBLE';
WITH: 'WITH';
XMLTYPE: 'XMLTYPE';
YEAR: 'YEAR';
ZONE: 'ZONE';

// Literals
NATIONAL_STRING_LITERAL: 'N' STRING_BODY;
Q_STRING_LITERAL: 'N'? 'Q\'' Q_STRING_BODY '\'';
STRING_LITERAL: STRING_BODY;
DECIMAL_LITERAL: ([0-9]+ '.' [0-9]+ | '.' [0-9]+) ('E' [+-]? [0-9]+)? | [0-9]+ 'E' [+-]? [0-9]+;
UNSIGNED_INTEGER: [0-9]+;

fragment STRING_BODY: '\'' (~'\'' | '\'\'')* '\'';
fragment Q_STRING_BODY
    : '[' .*? ']'
    | '(' .*? ')'
    | '{' .*? '}'
    | '<' .*? '>'
    | '!' .*? '!'
    | '#' .*? '#'
    | '|' .*? '|'
    | '~' .*? '~'
    | '^' .*? '^'
    | '/' .*? '/'
    | '@' .*? '@'
    | '%' .*? '%'
    | '*' .*? '*'
    | '+' .*? '+'
    | '-' .*? '-'
    | '=' .*? '='
    | ':' .*? ':'
    | ';' .*? ';'
    | '"' .*? '"'
    | '$' .*? '$'
    | '&' .*? '&'
    | ',' .*? ','
    | '.' .*? '.'
    | '?' .*? '?'
    | '\\' .*? '\\'
    | '`' .*? '`'
    ;

// Operators and punctuation (multi-character ones first)
CONCATENATION_OP: '||';
ASSIGN_OP: ':=';
ARROW_OP: '=>';
DOUBLE_PERIOD: '..';
DOUBLE_ASTERISK: '**';
NOT_EQUAL_OP: '!=';
LESS_GREATER_OP: '<>';
CARET_EQUAL_OP: '^=';
TILDE_EQUAL_OP: '~=';
LESS_EQUAL_OP: '<=';
GREATER_EQUAL_OP: '>=';
LABEL_START: '<<';
LABEL_END: '>>';
EQUALS_OP: '=';
LESS_THAN_OP: '<';
GREATER_THAN_OP: '>';
SEMICOLON: ';';
COMMA: ',';
LEFT_PAREN: '(';
RIGHT_PAREN: ')';
LEFT_BRACKET: '[';
RIGHT_BRACKET: ']';
LEFT_BRACE: '{';
RIGHT_BRACE: '}';
PERIOD: '.';
SOLIDUS: '/';
ASTERISK: '*';
PLUS_SIGN: '+';
MINUS_SIGN: '-';
AT_SIGN: '@';
PERCENT: '%';
COLON: ':';
AMPERSAND: '&';
QUESTION_MARK: '?';
VERTICAL_BAR: '|';
CARET: '^';
TILDE: '~';
EXCLAMATION_MARK: '!';

// Hidden: whitespace and comments
SPACES: [ \t\r\n\uFEFF]+ -> channel(HIDDEN);
SINGLE_LINE_COMMENT: '--' ~[\r\n]* -> channel(HIDDEN);
// A target-side meta-command line (the first pass writes PROMPT as \echo); kept as text for the second pass.
META_COMMAND_LINE: '\\' {atLineStart(2)}? ~[\r\n]* -> channel(HIDDEN);
// Block comments nest: the second pass re-reads output that holds comments inside comments.
MULTI_LINE_COMMENT: '/*' (MULTI_LINE_COMMENT | .)*? '*/' -> channel(HIDDEN);
