/*
 * PL/SQL units, declarations and statements; imported by PlSqlParser.
 * The walkers read these trees by child index, so the shapes below are fixed: the CREATE units end
 * with their own ';', declarations carry their ';', and statements leave theirs to
 * seq_of_statements.
 */
parser grammar PlSqlPlsqlParser;

// Units

create_package
    : CREATE (OR REPLACE)? (EDITIONABLE | NONEDITIONABLE)? PACKAGE (schema_object_name '.')? package_name
      invoker_rights_clause? (IS | AS) declare_spec* END package_name? ';'
    ;

create_package_body
    : CREATE (OR REPLACE)? (EDITIONABLE | NONEDITIONABLE)? PACKAGE BODY (schema_object_name '.')? package_name
      (IS | AS) package_body_block END package_name? ';' SQLPLUS_SOLIDUS?
    ;

// Child 0 is the member list, whose items wrap one member each.
package_body_block
    : package_body_items (BEGIN seq_of_statements (EXCEPTION exception_handler+)?)?
    ;

package_body_items
    : package_body_item*
    ;

package_body_item
    : item_declaration
    | procedure_body
    | function_body
    | procedure_spec ';'
    | function_spec ';'
    ;

item_declaration
    : variable_declaration
    | subtype_declaration
    | cursor_declaration
    | exception_declaration
    | type_declaration
    | pragma_declaration
    ;

package_name
    : identifier
    ;

create_procedure_body
    : CREATE (OR REPLACE)? (EDITIONABLE | NONEDITIONABLE)? PROCEDURE procedure_name
      ('(' parameter (',' parameter)* ')')? invoker_rights_clause? (IS | AS) seq_of_declare_specs? body ';'
    ;

create_function_body
    : CREATE (OR REPLACE)? (EDITIONABLE | NONEDITIONABLE)? FUNCTION function_name
      ('(' parameter (',' parameter)* ')')? RETURN type_spec function_option* (IS | AS) seq_of_declare_specs? body ';'
    ;

procedure_name
    : identifier ('.' id_expression)?
    ;

function_name
    : identifier ('.' id_expression)?
    ;

function_option
    : invoker_rights_clause
    | DETERMINISTIC
    | PIPELINED
    | parallel_enable_clause
    | result_cache_clause
    | result_cache_relies_on_clause
    ;

invoker_rights_clause
    : AUTHID (CURRENT_USER | DEFINER)
    ;

result_cache_clause
    : RESULT_CACHE
    ;

result_cache_relies_on_clause
    : RELIES_ON '(' (tableview_name (',' tableview_name)*)? ')'
    ;

result_cache_mode_clause
    : RESULT_CACHE '(' MODE (DEFAULT | FORCE) ')'
    ;

parallel_enable_clause
    : PARALLEL_ENABLE ('(' PARTITION identifier BY (ANY | (HASH | RANGE | VALUE) paren_column_list)
      ((ORDER | CLUSTER) identifier BY paren_column_list)? ')')?
    ;

// Child 0 is the name and child 1 the type unless a mode comes first.
parameter
    : parameter_name (IN | OUT | NOCOPY)* type_spec default_value_part?
    ;

parameter_name
    : identifier
    ;

default_value_part
    : (':=' | DEFAULT) expression
    ;

// Nested subprograms and package members: child 1 is the name and the ';' is inside.
procedure_body
    : PROCEDURE identifier ('(' parameter (',' parameter)* ')')? (IS | AS) seq_of_declare_specs? body ';'
    ;

function_body
    : FUNCTION identifier ('(' parameter (',' parameter)* ')')? RETURN type_spec function_option*
      (IS | AS) seq_of_declare_specs? body ';'
    ;

procedure_spec
    : PROCEDURE identifier ('(' parameter (',' parameter)* ')')?
    ;

function_spec
    : FUNCTION identifier ('(' parameter (',' parameter)* ')')? RETURN type_spec function_option*
    ;

// Blocks

anonymous_block
    : (DECLARE declare_spec*)? body
    ;

body
    : BEGIN seq_of_statements (EXCEPTION exception_handler+)? END label_name?
    ;

exception_handler
    : WHEN (OTHERS | exception_name (OR exception_name)*) THEN seq_of_statements
    ;

exception_name
    : identifier ('.' id_expression)*
    ;

label_name
    : id_expression
    ;

// Declarations

seq_of_declare_specs
    : declare_spec+
    ;

declare_spec
    : pragma_declaration
    | variable_declaration
    | subtype_declaration
    | cursor_declaration
    | exception_declaration
    | type_declaration
    | procedure_spec ';'
    | function_spec ';'
    | procedure_body
    | function_body
    ;

variable_declaration
    : identifier CONSTANT? type_spec (NOT NULL | NULL)? default_value_part? ';'
    ;

subtype_declaration
    : SUBTYPE identifier IS type_spec (RANGE expression '..' expression)? (NOT NULL)? ';'
    ;

cursor_declaration
    : CURSOR identifier ('(' parameter (',' parameter)* ')')? (RETURN type_spec)? (IS select_statement)? ';'
    ;

exception_declaration
    : identifier EXCEPTION ';'
    ;

pragma_declaration
    : PRAGMA (SERIALLY_REUSABLE | AUTONOMOUS_TRANSACTION
      | (EXCEPTION_INIT | RESTRICT_REFERENCES | INLINE) '(' expression (',' expression)* ')') ';'
    ;

type_declaration
    : TYPE identifier IS (nested_table_type_def | assoc_array_type_def | varray_type_def | record_type_def
      | ref_cursor_type_def) ';'
    ;

nested_table_type_def
    : TABLE OF type_spec (NOT NULL)?
    ;

// INDEX is a direct token child; the key type is plain tokens, not a type_spec.
assoc_array_type_def
    : TABLE OF type_spec (NOT NULL)? INDEX BY (PLS_INTEGER | BINARY_INTEGER | LONG
      | (VARCHAR2 | VARCHAR | STRING) '(' numeric ')' | identifier ('.' id_expression)* '%' TYPE)
    ;

varray_type_def
    : (VARRAY | VARYING ARRAY) '(' expression ')' OF type_spec (NOT NULL)?
    ;

record_type_def
    : RECORD '(' field_spec (',' field_spec)* ')'
    ;

field_spec
    : identifier type_spec (NOT NULL)? default_value_part?
    ;

ref_cursor_type_def
    : REF CURSOR (RETURN type_spec)?
    ;

// Object and collection types

create_type
    : CREATE (OR REPLACE)? (EDITIONABLE | NONEDITIONABLE)? TYPE type_definition ';'
    ;

// Child 0 is the name, child 1 object_type_def.
type_definition
    : type_name object_type_def
    ;

type_name
    : identifier ('.' id_expression)?
    ;

object_type_def
    : object_as_part ('(' object_member_spec (',' object_member_spec)* ')')? (NOT? (FINAL | INSTANTIABLE))*
    ;

// Child 1 is OBJECT or the collection definition, whose child 0 is TABLE or VARRAY.
object_as_part
    : (IS | AS) (OBJECT | nested_table_type_def | varray_type_def)
    | UNDER type_name
    ;

// Child 1 is the attribute type; method specs have at least two children as well.
object_member_spec
    : identifier type_spec
    | (MEMBER | STATIC) (procedure_spec | function_spec)
    | (MAP | ORDER) MEMBER function_spec
    | CONSTRUCTOR FUNCTION identifier ('(' parameter (',' parameter)* ')')? RETURN SELF AS RESULT
    ;

// Statements

seq_of_statements
    : (statement ';' | label_declaration)+
    ;

label_declaration
    : '<<' label_name '>>'
    ;

statement
    : anonymous_block
    | assignment_statement
    | (EXIT | CONTINUE) label_name? (WHEN condition)?
    | GOTO label_name
    | if_statement
    | loop_statement
    | forall_statement
    | NULL
    | RAISE exception_name?
    | RETURN expression?
    | case_statement
    | execute_immediate
    | OPEN general_element (FOR (select_statement | expression) dynamic_using_clause?)?
    | FETCH general_element into_clause (LIMIT expression)?
    | CLOSE general_element
    | PIPE ROW '(' expression ')'
    | SAVEPOINT identifier
    | data_manipulation_language_statements
    | commit_statement
    | rollback_statement
    | collection_method_call
    | function_call
    ;

assignment_statement
    : (general_element | bind_variable) assignment_operator expression
    ;

assignment_operator
    : ':='
    ;

if_statement
    : IF condition THEN seq_of_statements (ELSIF condition THEN seq_of_statements)* (ELSE seq_of_statements)?
      END IF
    ;

loop_statement
    : (WHILE condition | FOR identifier IN (REVERSE? expression '..' expression | general_element
      | '(' select_statement ')'))? LOOP seq_of_statements END LOOP label_name?
    ;

forall_statement
    : FORALL identifier IN expression '..' expression (SAVE EXCEPTIONS)?
      (data_manipulation_language_statements | execute_immediate)
    ;

// Also the CASE expression: only the statement form ends with END CASE.
case_statement
    : CASE expression? (WHEN expression THEN (seq_of_statements | expression))+ (ELSE (seq_of_statements | expression))?
      END (CASE label_name?)?
    ;

// Child 2 is the dynamic SQL; the ';' follows the rule.
execute_immediate
    : EXECUTE IMMEDIATE expression into_clause? dynamic_using_clause?
    ;

dynamic_using_clause
    : USING IN? OUT? expression (',' IN? OUT? expression)*
    ;

// The procedure-call statement: no CALL keyword and no ';'.
function_call
    : routine_name function_argument?
    ;

routine_name
    : identifier ('.' identifier)* ('@' identifier)?
    ;

plsql_keyword_as_id
    : ARRAY
    | AUTHID
    | AUTONOMOUS_TRANSACTION
    | BODY
    | CLOSE
    | CONSTANT
    | CONSTRUCTOR
    | CURRENT_USER
    | DEFINER
    | DETERMINISTIC
    | EDITIONABLE
    | EXCEPTIONS
    | EXCEPTION_INIT
    | FINAL
    | INLINE
    | INSTANTIABLE
    | LIMIT
    | MAP
    | MEMBER
    | NOCOPY
    | NONEDITIONABLE
    | OBJECT
    | OPEN
    | PARALLEL_ENABLE
    | PIPE
    | PIPELINED
    | RECORD
    | REF
    | RELIES_ON
    | RESTRICT_REFERENCES
    | RESULT
    | RESULT_CACHE
    | REVERSE
    | SAVE
    | SELF
    | SERIALLY_REUSABLE
    | STATIC
    | STRING
    | TYPE
    | UNDER
    | VALUE
    | VARRAY
    | VARYING
    ;
