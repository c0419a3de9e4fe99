/*
 * Queries, DML and expressions; imported by PlSqlParser.
 */
parser grammar PlSqlQueryParser;

data_manipulation_language_statements
    : SELECT expression
    ;

expression
    : identifier
    ;
