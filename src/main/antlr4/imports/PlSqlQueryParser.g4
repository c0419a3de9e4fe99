/*
 * Queries, DML and expressions; imported by PlSqlParser.
 * Shapes follow what the walkers read: flat select_list, from_clause with direct table_ref children,
 * one-child wrapper levels from expression down to atom, operators as bare tokens, and no ';' inside
 * any statement rule.
 */
parser grammar PlSqlQueryParser;

// Statements

data_manipulation_language_statements
    : select_statement
    | insert_statement
    | update_statement
    | delete_statement
    | merge_statement
    ;

// Child 0 is subquery (SPC:38).
select_statement
    : subquery for_update_clause?
    ;

// Child 0 is query_block; set operations follow.
subquery
    : query_block subquery_operation_part*
    | '(' subquery ')' subquery_operation_part*
    ;

subquery_operation_part
    : (UNION ALL? | INTERSECT | MINUS) (query_block | '(' subquery ')')
    ;

// WITH, SELECT, UNIQUE, select_list and from_clause are direct children.
query_block
    : subquery_factoring_clause? SELECT (DISTINCT | UNIQUE | ALL)? select_list into_clause? from_clause
      where_clause? hierarchical_query_clause? group_by_clause? order_by_clause? row_limiting_clause?
    ;

subquery_factoring_clause
    : WITH factoring_element (',' factoring_element)*
    ;

factoring_element
    : identifier paren_column_list? AS '(' subquery ')'
    ;

// Flat: items are expression children, with AS, column_alias and ',' as siblings.
select_list
    : ('*' | expression (AS? column_alias)?) (',' expression (AS? column_alias)?)*
    ;

into_clause
    : (BULK COLLECT)? INTO (general_element | bind_variable) (',' (general_element | bind_variable))*
    ;

from_clause
    : FROM table_ref (',' table_ref)*
    ;

table_ref
    : table_ref_aux join_clause*
    ;

// Exactly one child without an alias.
table_ref_aux
    : table_ref_aux_internal table_alias?
    ;

table_ref_aux_internal
    : dml_table_expression_clause
    | '(' table_ref ')'
    | ONLY '(' dml_table_expression_clause ')'
    ;

dml_table_expression_clause
    : table_collection_expression
    | '(' select_statement ')'
    | tableview_name
    ;

table_collection_expression
    : TABLE '(' (subquery | expression) ')' outer_join_sign?
    ;

join_clause
    : (CROSS | NATURAL)? (INNER | (FULL | LEFT | RIGHT) OUTER?)? JOIN table_ref_aux
      (ON condition | USING paren_column_list)?
    ;

// Child 0 is WHERE, child 1 the expression.
where_clause
    : WHERE (CURRENT OF identifier | expression)
    ;

hierarchical_query_clause
    : CONNECT BY NOCYCLE? condition (START WITH condition)?
    | START WITH condition CONNECT BY NOCYCLE? condition
    ;

// Child 0 is the group-by part, or HAVING when it comes first.
group_by_clause
    : group_by_without_having having_clause?
    | having_clause group_by_without_having?
    ;

group_by_without_having
    : GROUP BY group_by_elements (',' group_by_elements)*
    ;

group_by_elements
    : (ROLLUP | CUBE) '(' grouping_sets_elements (',' grouping_sets_elements)* ')'
    | GROUPING SETS '(' grouping_sets_elements (',' grouping_sets_elements)* ')'
    | expression
    ;

grouping_sets_elements
    : (ROLLUP | CUBE) '(' grouping_sets_elements (',' grouping_sets_elements)* ')'
    | '(' ')'
    | expression
    ;

having_clause
    : HAVING condition
    ;

// LIMIT: Level3 re-parses Level1's output, whose UPDATE/DELETE ROWNUM rewrite ends a subquery with LIMIT (n).
row_limiting_clause
    : OFFSET expression (ROW | ROWS) (FETCH (FIRST | NEXT) (expression PERCENT?)? (ROW | ROWS) (ONLY | WITH TIES))?
    | FETCH (FIRST | NEXT) (expression PERCENT?)? (ROW | ROWS) (ONLY | WITH TIES)
    | LIMIT expression
    ;

order_by_clause
    : ORDER SIBLINGS? BY order_by_elements (',' order_by_elements)*
    ;

order_by_elements
    : expression (ASC | DESC)? (NULLS (FIRST | LAST))?
    ;

for_update_clause
    : FOR UPDATE (OF column_name (',' column_name)*)? (NOWAIT | WAIT expression)?
    ;

// INSERT: the statement rule holds INSERT and is replaced whole (L3:230-234).
insert_statement
    : INSERT (single_table_insert | multi_table_insert)
    ;

single_table_insert
    : insert_into_clause (values_clause returning_clause? | select_statement)
    ;

insert_into_clause
    : INTO general_table_ref paren_column_list?
    ;

values_clause
    : VALUES '(' expressions ')'
    | VALUES general_element
    ;

// Starts with ALL or FIRST; the select is the last child.
multi_table_insert
    : (ALL multi_table_element+ | conditional_insert_clause) select_statement
    ;

multi_table_element
    : insert_into_clause values_clause?
    ;

// One leading keyword, then the WHEN parts and the ELSE part.
conditional_insert_clause
    : (ALL | FIRST) conditional_insert_when_part+ conditional_insert_else_part?
    ;

conditional_insert_when_part
    : WHEN condition THEN multi_table_element+
    ;

conditional_insert_else_part
    : ELSE multi_table_element+
    ;

general_table_ref
    : dml_table_expression_clause table_alias?
    | ONLY '(' dml_table_expression_clause ')' table_alias?
    ;

update_statement
    : UPDATE general_table_ref update_set_clause where_clause? returning_clause?
    ;

update_set_clause
    : SET column_based_update_set_clause (',' column_based_update_set_clause)*
    ;

column_based_update_set_clause
    : column_name '=' expression
    | paren_column_list '=' expression
    ;

delete_statement
    : DELETE delete_from_clause where_clause? returning_clause?
    ;

// Child 1 is general_table_ref when FROM is written.
delete_from_clause
    : FROM? general_table_ref
    ;

returning_clause
    : (RETURNING | RETURN) expressions into_clause
    ;

merge_statement
    : MERGE INTO tableview_name table_alias? USING selected_tableview ON '(' condition ')'
      (merge_update_clause merge_insert_clause? | merge_insert_clause merge_update_clause?)?
    ;

selected_tableview
    : (tableview_name | '(' select_statement ')') table_alias?
    ;

merge_update_clause
    : WHEN MATCHED THEN UPDATE SET merge_element (',' merge_element)* where_clause? merge_update_delete_part?
    ;

merge_element
    : column_name '=' expression
    ;

merge_update_delete_part
    : DELETE where_clause
    ;

merge_insert_clause
    : WHEN NOT MATCHED THEN INSERT paren_column_list? VALUES '(' expressions ')' where_clause?
    ;

commit_statement
    : COMMIT WORK?
    ;

rollback_statement
    : ROLLBACK WORK? (TO SAVEPOINT? identifier)?
    ;

// Expressions: every level has exactly one child when it only wraps its operand.

expressions
    : expression (',' expression)*
    ;

condition
    : expression
    ;

expression
    : logical_expression
    ;

logical_expression
    : multiset_expression
    | logical_expression AND logical_expression
    | logical_expression OR logical_expression
    ;

// NOT and IS [NOT] NULL live here, so logical_expression stays [le, op, le] or one child.
multiset_expression
    : relational_expression (IS NOT? NULL)?
    | NOT multiset_expression
    ;

relational_expression
    : relational_expression ('=' | '!=' | '<>' | '^=' | '~=' | '<' | '>' | '<=' | '>=') relational_expression
    | compound_expression
    ;

compound_expression
    : concatenation
      (NOT? (IN in_elements | BETWEEN concatenation AND concatenation
      | (LIKE | LIKEC | LIKE2 | LIKE4) concatenation (ESCAPE concatenation)?))?
    ;

in_elements
    : '(' subquery ')'
    | '(' expressions ')'
    | bind_variable
    | constant
    | general_element
    ;

// Binary arithmetic and || (L3:1055-1074): [left, op, right].
concatenation
    : unary_expression
    | concatenation '**' concatenation
    | concatenation ('*' | '/') concatenation
    | concatenation ('+' | '-' | '||') concatenation
    ;

unary_expression
    : ('-' | '+') unary_expression
    | PRIOR unary_expression
    | CONNECT_BY_ROOT unary_expression
    | case_statement
    | quantified_expression
    | string_function
    | other_function
    | to_date_function
    | sysdate
    | systimestamp
    | atom
    ;

quantified_expression
    : (SOME | EXISTS | ALL | ANY) '(' (subquery | expressions) ')'
    ;

// Child 0 is the column reference, child 1 the (+) sign, for outer joins.
atom
    : table_element outer_join_sign
    | bind_variable
    | constant
    | collection_method_call
    | general_element ('%' id_expression | within_clause over_clause? | keep_clause over_clause? | over_clause)?
    | '(' subquery ')' subquery_operation_part*
    | '(' expressions ')'
    ;

// Flat dotted column reference (SPC:545-553).
table_element
    : id_expression ('.' id_expression)*
    ;

outer_join_sign
    : '(' '+' ')'
    ;

bind_variable
    : BINDVAR ('.' id_expression)*
    ;

collection_method_call
    : id_expression ('.' id_expression)* '.' (EXTEND | DELETE | TRIM | EXISTS | PRIOR)
      ('(' (expression (',' expression)?)? ')')?
    ;

// Exactly one child, the general_element_part.
general_element
    : general_element_part
    ;

// Flat: `s.nextval`, `pkg.f(x)` and `arr(i).fld` are one node; '.' and function_argument are direct children.
general_element_part
    : id_expression ('.' id_expression | function_argument)* ('.' '*')?
    ;

function_argument
    : '(' (argument (',' argument)*)? ')'
    ;

argument
    : (id_expression '=>')? (DISTINCT | UNIQUE | ALL)? expression
    | '*'
    ;

// Child 0 of the DECODE alternative is the DECODE token (L1:3292); substr is followed by '(' and an
// expression (L3:1178-1182).
string_function
    : substr '(' expression (',' expression)* ')'
    | DECODE '(' expressions ')'
    | CAST '(' (MULTISET '(' subquery ')' | expression) AS type_spec ')'
    | TRIM '(' ((LEADING | TRAILING | BOTH)? expression? FROM)? expression ')'
    | EXTRACT '(' regular_id FROM expression ')'
    ;

substr
    : SUBSTR
    ;

// [name, function_argument_analytic, over_clause?] (L1:2527-2541, L3:1543). Other analytic calls are
// general_element plus over_clause in atom.
other_function
    : over_clause_keyword function_argument_analytic over_clause?
    ;

over_clause_keyword
    : RATIO_TO_REPORT
    | WM_CONCAT
    | STRAGG
    | id_expression '.' (WM_CONCAT | STRAGG)
    ;

function_argument_analytic
    : '(' (argument (',' argument)*)? ')'
    ;

within_clause
    : WITHIN GROUP '(' order_by_clause ')'
    ;

keep_clause
    : KEEP '(' regular_id (FIRST | LAST) order_by_clause ')'
    ;

over_clause
    : OVER '(' (PARTITION BY expressions)? (order_by_clause windowing_clause?)? ')'
    ;

windowing_clause
    : (ROWS | RANGE) (BETWEEN windowing_elements AND windowing_elements | windowing_elements)
    ;

windowing_elements
    : UNBOUNDED (PRECEDING | FOLLOWING)
    | CURRENT ROW
    | concatenation (PRECEDING | FOLLOWING)
    ;

// 7 children exactly when the NLS argument (child 5, with its comma) is present.
to_date_function
    : TO_DATE '(' expression (DEFAULT expression ON CONVERSION ERROR)? (',' expression to_date_nls_part?)? ')'
    ;

to_date_nls_part
    : ',' expression
    ;

sysdate
    : SYSDATE ('(' ')')?
    ;

systimestamp
    : SYSTIMESTAMP
    ;

constant
    : numeric
    | quoted_string
    | DATE quoted_string
    | TIMESTAMP quoted_string
    | INTERVAL (quoted_string | bind_variable | general_element_part) interval_unit
      ('(' numeric (',' numeric)? ')')? (TO interval_unit ('(' numeric ')')?)?
    | NULL
    | TRUE
    | FALSE
    | DEFAULT
    ;

interval_unit
    : YEAR
    | MONTH
    | DAY
    | HOUR
    | MINUTE
    | SECOND
    ;

numeric
    : UNSIGNED_INTEGER
    | DECIMAL_LITERAL
    ;

quoted_string
    : STRING_LITERAL
    | NATIONAL_STRING_LITERAL
    | Q_STRING_LITERAL
    ;

// Names

identifier
    : id_expression
    ;

// substr_end is an empty node: it gives SUBSTR after DBMS_LOB. a next sibling (L3:1178-1180) while keeping
// it under id_expression (L1:2421-2441).
id_expression
    : regular_id
    | DELIMITED_ID
    | substr substr_end
    ;

substr_end
    :
    ;

// utl_file sits directly under regular_id (4th ancestor general_element or routine_name, L1:3095-3131);
// user_env under query_keyword_as_id (4th ancestor general_element_part, L1:3028-3088).
regular_id
    : REGULAR_ID
    | utl_file
    | query_keyword_as_id
    | ddl_keyword_as_id
    | plsql_keyword_as_id
    ;

query_keyword_as_id
    : user_env
    | to_clob
    | sqlerrm
    | row_id
    | BOTH
    | CONVERSION
    | CUBE
    | CURRENT
    | ERROR
    | EXTRACT
    | FIRST
    | FOLLOWING
    | GROUPING
    | HOUR
    | INTERVAL
    | LAST
    | LEADING
    | MATCHED
    | MINUTE
    | NOCYCLE
    | NOWAIT
    | NULLS
    | OFFSET
    | PERCENT
    | PRECEDING
    | RANGE
    | ROLLUP
    | ROW
    | ROWS
    | SAVEPOINT
    | SETS
    | SIBLINGS
    | STRAGG
    | TIES
    | TRAILING
    | UNBOUNDED
    | WAIT
    | WITHIN
    | WORK
    ;

user_env
    : USERENV
    ;

utl_file
    : UTL_FILE
    ;

to_clob
    : TO_CLOB
    ;

sqlerrm
    : SQLERRM
    ;

row_id
    : ROWID
    ;
