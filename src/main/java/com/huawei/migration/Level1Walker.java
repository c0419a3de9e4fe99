package com.huawei.migration;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * The Level1Walker class implements the migration logic related to statements.
 *
 */
class Level1Walker extends PlSqlParserBaseListener {

    /**
     * One walker keeps the state for one input file. Handlers only record edits in oWriter, which
     * writes them out in exitSql_script.
     */
    private static final Logger logger = LogManager.getLogger(Level1Walker.class);

    /**
     * The objectType values. -1 marks code outside a procedure or function body.
     */
    private static final int PROCEDURE = 0;
    private static final int FUNCTION = 1;

    /**
     * Holds the last CannotMigrateException raised during the walk. A later one overwrites an
     * earlier one, and only the one present at the end of the script is logged.
     */
    private CannotMigrateException exception;
    private final OutputWriter oWriter;
    private final List<String> rangePartitionTableName;
    /**
     * Turns false at the first logged failure, so FAILED_FILES grows at most once per walker.
     */
    private Boolean migrationStatus;
    /**
     * True when the current single statement has a recognition error. Nearly every handler then
     * leaves the statement untouched.
     */
    private Boolean exceptionPresent;
    /**
     * Set by handlers that drop a whole statement. exitSingle_statement comments the statement,
     * and the next statement starts with it cleared.
     */
    private Boolean commentStatement;
    private final String inFile;
    private final Map<String, String> synonyms;
    /**
     * Holds names already replaced from a synonym in a FROM clause of the current statement.
     * exitQuery_block skips these names.
     */
    private List<String> synonymReplacedInFromClause;
    private Map<String, ProcedureInformation> fileProcInfo;
    /**
     * Feeds checkForParentObjectVariable on every Regular_id, and is empty outside procedure and
     * function bodies.
     */
    private String currentObjectName = "";
    private int objectType = -1;
    /**
     * While non-empty, matching schema prefixes on elements and calls in the same statement are
     * stripped. It is reset for each statement.
     */
    private String currentSchemaName = "";
    /**
     * Per-table constraint counts from the caller, keyed by the name as returned by
     * caseSensitiveNameResolver. The same resolver must be used for lookups.
     */
    private final Map<String, Integer> constraintNumberMap;
    /**
     * Holds tables whose CREATE TABLE could not be migrated because of its constraints. A later
     * ALTER TABLE ... ADD on such a table in this file is left as it is. Only tables created
     * earlier in the walk can be found here.
     */
    private List<String> constraintNotConvertList = new ArrayList<>();

    /**
     * To intialize the Oracle tree walker
     * @param inFileCon the name of file to be converted
     * @param bWriter buffered writer
     * @param tokens os a buffered tokenstream which allows random access at the token level.
     * @param synonymNames map of name and synonym. Key is the name get from SQL and value is the synonymns
     * @param procInfo the information of current procedure
     * @param constraintNumber the constraint number for Tableview_name
     */
    Level1Walker(String inFileCon, BufferedWriter bWriter, BufferedTokenStream tokens, Map<String, String> synonymNames,
                 Map<String, ProcedureInformation> procInfo, Map<String, Integer> constraintNumber) {
        oWriter = new OutputWriter(bWriter, tokens);
        rangePartitionTableName = new ArrayList<>();
        migrationStatus = true;
        exceptionPresent = false;
        // inFile is used only in log messages. The split argument is a regular expression, and for
        // "emp.Level1.sql" the result is "emp".
        inFile = inFileCon.split(".Level")[0];
        synonyms = synonymNames;
        commentStatement = false;
        exception = null;
        fileProcInfo = procInfo;
        constraintNumberMap = constraintNumber;
    }

    /**
     * To exit from parsing the SQL script, dumps the tokens to output file.
     * @param ctx the parse tree
     */
    @Override
    public void exitSql_script(final PlSqlParser.Sql_scriptContext ctx) {
        // Rewritten tokens are dumped before the error counters are updated, and no edit can be
        // recorded after this point.
        oWriter.dumpTokenStream(ctx);
        logErrorsInStream(ctx);
    }

    /**
     * This method reset single statement state before walking statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterSingle_statement(final PlSqlParser.Single_statementContext ctx) {
        // ANTLR stores the recognition exception on the context whose rule failed, so only an
        // error on this single_statement rule sets the flag.
        exceptionPresent = ctx.exception != null;
        commentStatement = false;
        synonymReplacedInFromClause = new ArrayList<>();
        currentSchemaName = "";
    }

    /**
     * This method comments the current statement if migration is not supported.
     * @param ctx the parse tree
     */
    @Override
    public void exitSingle_statement(final PlSqlParser.Single_statementContext ctx) {
        // This is done at exit so any handler inside the statement can still request it.
        if (commentStatement) {
            oWriter.commentStatement(ctx);
        }
        synonymReplacedInFromClause.clear();
    }

    /**
     * Runs once per script. A recorded CannotMigrateException takes precedence. Otherwise only the
     * direct children of the script are searched, and each one carrying a NoViableAltException is
     * logged and counted.
     */
    private void logErrorsInStream(final ParserRuleContext ctx) {
        if (exception != null) {
            logger.error("Error migrating statement in " + inFile + " at line " + exception.getLineNum()
                + " at position " + exception.getCharPosInLine());
            if (migrationStatus) {
                migrationStatus = false;
                OracleMigration.FAILED_FILES.incrementAndGet();
            }
            OracleMigration.FAILED_QUERIES.incrementAndGet();
            exception = null;
        } else {
            for (int i = 0; i < ctx.getChildCount(); i++) {
                ParseTree child = ctx.getChild(i);
                // ANTLR error nodes are also TerminalNodeImpl, so every child that reaches the
                // cast below is a ParserRuleContext.
                if (child instanceof TerminalNodeImpl) {
                    continue;
                }

                // ANTLR's recovery leaves an empty statement before the one that holds the failed
                // statement's tokens, both with the exception; only the latter is counted.
                ParserRuleContext tempChild = (ParserRuleContext)child;
                if (tempChild.exception != null && tempChild.exception instanceof NoViableAltException
                        && tempChild.getChildCount() > 0) {
                    NoViableAltException noViableAltException = (NoViableAltException)tempChild.exception;
                    logger.error("Error migrating statement in " + inFile + " at line "
                            + noViableAltException.getStartToken().getLine() + " at position "
                            + noViableAltException.getStartToken().getCharPositionInLine());
                    if (migrationStatus) {
                        migrationStatus = false;
                        OracleMigration.FAILED_FILES.incrementAndGet();
                    }
                    OracleMigration.FAILED_QUERIES.incrementAndGet();
                }
            }
        }
    }


    /**
     * To return the Range partitioned table name
     * @return the List of range partitioned tables names
     */
    public List<String> getRangePartitionTableNames() {
        // The live list is returned. Entries are lower-cased table names, and repeats are not
        // filtered.
        return rangePartitionTableName;
    }

    /**
     * To handle drop table  (DROP_TABLE) statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterDrop_table(final PlSqlParser.Drop_tableContext ctx) {
        if (exceptionPresent || !(ConfigUtil.getConfigValue("tbl_drop_purge", true))) {
            return;
        }
        String wordToComment = "PURGE";
        // Only direct token children are passed to commentKeyword with the word PURGE; tokens
        // inside nested rules are not.
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof TerminalNodeImpl) {
               oWriter.commentKeyword(child, wordToComment);
            }
        }
    }

    /**
     * To handle purge statement
     * @param ctx the parse tree
     */
    @Override
    public void enterPurge_statement(final PlSqlParser.Purge_statementContext ctx) {
        if (exceptionPresent || !(ConfigUtil.getConfigValue("exec_purge_recyclebin", true))) {
            return;
        }
        // Drops the whole statement at exitSingle_statement, not only the PURGE part.
        commentStatement = true;
    }

    /**
     * To handle result cache clause statement
     * @param ctx the parse tree
     */
    @Override
    public void enterResult_cache_clause(final PlSqlParser.Result_cache_clauseContext ctx) {
        if (exceptionPresent || !(ConfigUtil.getConfigValue("fn_result_cache", true))) {
            return;
        }
        // Replacing the whole token range with an empty string removes the clause from the output.
        oWriter.replace(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex(), "");
    }

    /**
     * To handle result cache relies on clause statement
     * @param ctx the parse tree
     */
    @Override
    public void enterResult_cache_relies_on_clause(final PlSqlParser.Result_cache_relies_on_clauseContext ctx) {
        if (exceptionPresent || !(ConfigUtil.getConfigValue("fn_result_cache", true))) {
            return;
        }
        oWriter.replace(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex(), "");
    }

    /**
     * To handle long datatypes long and long raw in function param.
     * @param ctx the parse tree
     */
    @Override
    public void enterLong_data_type(final PlSqlParser.Long_data_typeContext ctx) {
        if (exceptionPresent) {
            return;
        }
        // Matching uses lower-cased text. With typ_long on, a type without "raw" becomes TEXT.
        String ctxText = ctx.getText();
        if (!(FileUtility.toLower(ctxText).contains("raw")) && (ConfigUtil.getConfigValue("typ_long", true))) {
            oWriter.replace(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex(), "TEXT");
        } else if (FileUtility.toLower(ctxText).contains("raw") && (ConfigUtil.getConfigValue("typ_longRaw", true))) {
            oWriter.replace(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex(), "BYTEA");
        }
    }

    /**
     * To handle result cache mode.
     * @param ctx the parse tree
     */
    @Override
    public void enterResult_cache_mode_clause(final PlSqlParser.Result_cache_mode_clauseContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if ((ConfigUtil.getConfigValue("fn_result_cache", true))) {
            oWriter.commentStatement(ctx);
        }
    }

    /**
     * To handle hash partition
     * @param ctx the parse tree
     */
    @Override
    public void enterHash_partitions(final PlSqlParser.Hash_partitionsContext ctx) {
        if (exceptionPresent) {
            return;
        }
        // Hash partitioning under a global partitioned index is left alone.
        if (ConfigUtil.getConfigValue("ptbl_hash", true)
            && !(ctx.getParent() instanceof PlSqlParser.Global_partitioned_indexContext)) {
            oWriter.commentStatement(ctx);
        }
    }

    /**
     * To handle composite hash partition
     * @param ctx the parse tree
     */
    @Override
    public void enterComposite_hash_partitions(final PlSqlParser.Composite_hash_partitionsContext ctx) {
        if (exceptionPresent) {
            return;
        }
        if (ConfigUtil.getConfigValue("ptbl_hash", true)
            && !(ctx.getParent() instanceof PlSqlParser.Global_partitioned_indexContext)) {
            oWriter.commentStatement(ctx);
        }
    }

    /**
     * To handle list partition
     * @param ctx the parse tree
     */
    @Override
    public void enterList_partitions(final PlSqlParser.List_partitionsContext ctx) {
        if (exceptionPresent || !(ConfigUtil.getConfigValue("ptbl_list", true))) {
            return;
        }

        oWriter.commentStatement(ctx);
    }

    /**
     * To handle composite list partition
     * @param ctx the parse tree
     */
    @Override
    public void enterComposite_list_partitions(final PlSqlParser.Composite_list_partitionsContext ctx) {
        if (exceptionPresent || !(ConfigUtil.getConfigValue("ptbl_list", true))) {
            return;
        }

        oWriter.commentStatement(ctx);
    }

    /**
     * To handle add table partition for alter table
     * @param ctx the parse tree
     */
    @Override
    public void enterAdd_table_partition(final PlSqlParser.Add_table_partitionContext ctx) {
        if (exceptionPresent) {
            return;
        }
        // Both flags are read once, and the helper comments the clause for the first matching
        // child only.
        Boolean ptList = ConfigUtil.getConfigValue("ptbl_list", true);
        Boolean ptblHash = ConfigUtil.getConfigValue("ptbl_hash", true);
        if (ptList || ptblHash) {
            commentAddPartitionForAlterTable(ctx, ptList, ptblHash);
        }
    }

    /**
     * Looks only at direct children. It stops at the first hash clause with ptbl_hash on or list
     * clause with ptbl_list on, so the clause is commented at most once.
     */
    private void commentAddPartitionForAlterTable(final ParserRuleContext ctx, boolean ptList, boolean ptblHash) {
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.Add_hash_partition_clauseContext
                    && ptblHash) {
                oWriter.commentStatement(ctx);
                break;
            }
            if (child instanceof PlSqlParser.Add_list_partition_clauseContext
                    && ptList) {
                oWriter.commentStatement(ctx);
                break;
            }
        }
    }

    /**
     * To handle constraint clauses.
     * @param ctx the parse tree
     */
    @Override
    public void enterConstraint_clauses(final PlSqlParser.Constraint_clausesContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // Only ADD constraint clauses are handled. Other forms return here, while a clause without
        // children goes on.
        if (ctx.getChildCount() > 0) {
            if (!FileUtility.toLower(ctx.getChild(0).getText()).equals("add")) {
                return;
            }
        }

        // The table name comes from the nearest preceding Tableview_name sibling. If there is
        // none, it stays empty for the list checks below.
        ParseTree sibling = oWriter.getPreviousSibling(ctx);
        String tableName = "";
        while (sibling != null) {
            if (sibling instanceof PlSqlParser.Tableview_nameContext) {
                tableName = sibling.getText();
                tableName = FileUtility.caseSensitiveNameResolver(tableName);
                break;
            }
            sibling = oWriter.getPreviousSibling(sibling);
        }

        // numOutOfLineConstraint counts every out-of-line constraint, and the other three count
        // the ones this migration drops. When the totals match, the whole clause is commented.
        // Otherwise only foreign keys are commented, one by one. ADD (PRIMARY KEY, FOREIGN KEY)
        // gives 2 = 1 + 1, so the clause is commented. ADD (PRIMARY KEY, CHECK) gives 2 against 1,
        // so it is kept.
        int numOutOfLineConstraint = 0;
        int numPrimaryKeyConstraint = 0;
        int numForeignKeyConstraint = 0;
        int numUniqueConstraint = 0;
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.Out_of_line_constraintContext) {
                numOutOfLineConstraint++;
                for (int jIndex = 0; jIndex < child.getChildCount(); jIndex++) {
                    if (child.getChild(jIndex) instanceof PlSqlParser.Primary_key_constraintContext
                            && ConfigUtil.getConfigValue("tbl_pk_notSupersetOf_distributionKey", true)) {
                        // A table marked by updateConstraintNotConvertList stops the handler at
                        // once, with no whole-clause comment. Foreign keys already commented
                        // earlier in this loop stay commented.
                        if (constraintNotConvertList.contains(tableName)) {
                            return;
                        }
                        numPrimaryKeyConstraint++;
                    }
                    else if (child.getChild(jIndex) instanceof PlSqlParser.Foreign_key_clauseContext
                            && ConfigUtil.getConfigValue("cons_fk", true)) {
                        if (ConfigUtil.getConfigValue("cons_fk", true)) {
                            numForeignKeyConstraint++;
                            // The foreign key is commented with its comma here, whatever happens
                            // to the rest of the clause.
                            oWriter.commentStatementAndPreviousSibling((ParserRuleContext) child, ",");
                        }
                    }
                    else if (ConfigUtil.getConfigValue("cons_outlineUnique", true)
                            && jIndex == 2 && FileUtility.toLower(child.getChild(jIndex).getText()).equals("unique")) {
                        if (constraintNotConvertList.contains(tableName)) {
                            return;
                        }
                        numUniqueConstraint++;
                    }
                }
            }
        }
        // With zero out-of-line constraints the clause is never commented, even though 0 equals
        // the sum of the counts.
        if (numOutOfLineConstraint != 0 && numOutOfLineConstraint
                == numPrimaryKeyConstraint + numForeignKeyConstraint + numUniqueConstraint) {
            oWriter.commentStatement(ctx);
        }
    }

    /**
     * To handle out of line constraint.
     * @param ctx the parse tree
     */
    @Override
    public void enterOut_of_line_constraint(final PlSqlParser.Out_of_line_constraintContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // If outOfLineConstraint contains foreign key reference should be commented:
        // create table sat_good_result (
        //      stu_code number(4) not null,
        //      test_no number(1) not null,
        //      foreign key (stu_code) references sat_stu_info(stu_code));
        // Reference partition should be commented also:
        // create table sat_good_result (
        //      stu_code number(4) not null,
        //      test_no number(1) not null)
        //      Partition by reference (sat_stu_info);
        if (!(ctx.getParent() instanceof PlSqlParser.Relational_propertiesContext)) {
            // Other out of line constraints are handled in enterConstraint_clauses
            return;
        }

        // Only foreign key constraints are commented here
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.Foreign_key_clauseContext
                && ConfigUtil.getConfigValue("cons_fk", true)) {
                // The comma is passed in with the node. The loop does not break, so the call runs
                // once per foreign key child.
                oWriter.commentStatementAndPreviousSibling(ctx, ",");
            }
        }
    }

    /**
     * To handle REFERENCE partitioning
     * @param ctx The parse tree context.
     */
    @Override
    public void enterReference_partitioning(final PlSqlParser.Reference_partitioningContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // A CREATE TABLE ancestor at any depth makes the clause commented. Inside other statements
        // the clause is kept.
        ParserRuleContext parent = ctx.getParent();
        while (parent != null) {
            if (parent instanceof PlSqlParser.Create_tableContext && ConfigUtil.getConfigValue("cons_fk", true)) {
                oWriter.commentStatement(ctx);
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * To handle constraint
     * @param ctx the parse tree
     */
    @Override
    public void enterInline_constraint(final PlSqlParser.Inline_constraintContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // If inlineConstraint contains foreign key reference should be commented:
        // create table sat_good_result (
        //      stu_code number(4) not null references sat_stu_info(stu_code),
        //      test_no number(1) not null);
        ParserRuleContext parent = ctx.getParent();
        // Only inline constraints on real or virtual columns are checked. A REFERENCES child
        // comments the whole inline constraint.
        if (parent instanceof PlSqlParser.Column_definitionContext ||
                parent instanceof PlSqlParser.Virtual_column_definitionContext) {
            for (int i = 0; i < ctx.getChildCount(); i++) {
                ParseTree child = ctx.getChild(i);
                if (child instanceof PlSqlParser.References_clauseContext && ConfigUtil.getConfigValue("cons_fk", true)) {
                    oWriter.commentStatement(ctx);
                }
            }
        }

    }

    /**
     * To handle logging clause for alter_index/alter_table statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterLogging_clause(final PlSqlParser.Logging_clauseContext ctx) {
        if (exceptionPresent) {
            return;
        }
        // The nearest Alter_table ancestor comments only the logging clause. Under ALTER INDEX,
        // the whole ALTER INDEX is commented, but only when the clause reads exactly LOGGING or
        // NOLOGGING in any case; otherwise the climb goes on.
        ParserRuleContext parent = ctx.getParent();
        while (parent != null) {
            if (parent instanceof PlSqlParser.Alter_tableContext) {
                oWriter.commentStatement(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex());
                break;
            } else if (ConfigUtil.getConfigValue("alter_idx_with_logging_clause", true)
                    && parent instanceof PlSqlParser.Alter_indexContext) {
                String text = oWriter.getText(ctx.getSourceInterval());
                if (text.equalsIgnoreCase("nologging") || text.equalsIgnoreCase("logging")) {
                    oWriter.commentStatement(parent);
                    break;
                }
            }
            parent = parent.getParent();
        }
    }

    /**
     * To remove the schema prefix from an index name.
     * @param ctx the parse tree
     */
    @Override
    public void enterIndex_name(final PlSqlParser.Index_nameContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // Uses the source text and keeps only the part after the last dot: "hr.emp_idx" becomes
        // "emp_idx", and "a.b.c" becomes "c".
        String fullIndexName = oWriter.getText(ctx.getSourceInterval());

        if (fullIndexName.contains(".") && ConfigUtil.getConfigValue("idx_create_w_schema", true)) {
            String[] allIndexNames = fullIndexName.split("\\.");
            int stringArrayLen = allIndexNames.length;
            oWriter.replace(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex(),
                    allIndexNames[stringArrayLen - 1]);
        }
    }

    /**
     * To handle the on commit clause of global temporary tables and the constraints of CREATE TABLE statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterCreate_table(final PlSqlParser.Create_tableContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // Child 1 being GLOBAL marks a global temporary table. The relational table is then
        // expected at child 5, after CREATE, GLOBAL, TEMPORARY, TABLE and the name at children 0
        // to 4.
        int globalChildNum = 1;
        ParseTree child = ctx.getChild(globalChildNum);
        if (child instanceof TerminalNode) {
            if (child.getText().equalsIgnoreCase("GLOBAL")
                    && (ConfigUtil.getConfigValue("tbl_onCommitDeleteRows", true))) {
                //only global temporary tables will support the on commit clause
                int tempTableNameChildNum = 4;
                child = ctx.getChild(tempTableNameChildNum + 1);
                if (child instanceof PlSqlParser.Relational_tableContext) {
                    for (int i = 0; i < child.getChildCount(); i++) {
                        ParseTree candidate = child.getChild(i);
                        if (candidate instanceof PlSqlParser.On_commit_clauseContext) {
                            for (int j = 0; j < candidate.getChildCount(); j++) {
                                ParseTree innerCandidate = candidate.getChild(j);
                                // Only the first DELETE in the first ON COMMIT clause is replaced,
                                // so ON COMMIT DELETE ROWS becomes ON COMMIT PRESERVE ROWS.
                                if (innerCandidate.getText().equalsIgnoreCase("DELETE")) {
                                    oWriter.replace(innerCandidate.getSourceInterval(), "PRESERVE");
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Runs for every CREATE TABLE, temporary or not.
        commentEnableIndexCreateTable(ctx);
    }

    /**
     * Walks the relational properties of CREATE TABLE. It comments ENABLE after USING INDEX,
     * rewrites ROWID columns, and counts out-of-line UNIQUE and PRIMARY KEY constraints to decide
     * whether the table can be migrated.
     */
    private void commentEnableIndexCreateTable(final PlSqlParser.Create_tableContext ctx) {
        int constrainNumber = 0;
        String tableName = "";
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.Relational_tableContext) {
                for (int j = 0; j < child.getChildCount(); j++) {
                    ParseTree tablePropertiesChild = child.getChild(j);
                    if (tablePropertiesChild instanceof PlSqlParser.Relational_propertiesContext) {
                        for (int k = 0; k < tablePropertiesChild.getChildCount(); k++) {
                            ParseTree outOfLineConstraintChild = tablePropertiesChild.getChild(k);
                            if (outOfLineConstraintChild instanceof PlSqlParser.Out_of_line_constraintContext) {
                                handleOutOfLineConstraint(outOfLineConstraintChild);
                                // Child 2 must be a UNIQUE token or a primary key rule. The size
                                // check keeps getChild(2) in range.
                                if (outOfLineConstraintChild.getChildCount() > 2 && ((outOfLineConstraintChild.getChild(2)
                                        instanceof TerminalNodeImpl && FileUtility.toLower(outOfLineConstraintChild.getChild(2)
                                        .getText()).equals("unique")) || outOfLineConstraintChild.getChild(2)
                                        instanceof PlSqlParser.Primary_key_constraintContext)) {
                                    constrainNumber = constrainNumber + 1;
                                }
                            } else if (outOfLineConstraintChild instanceof PlSqlParser.Column_definitionContext) {
                                replaceRowIdCtx(outOfLineConstraintChild);
                            }
                        }
                    }
                }
            }
            // Runs for each direct child, so the last Tableview_name child seen gives the name.
            tableName = getTableName(tableName, child);
        }
        updateConstraintNotConvertList(ctx, constrainNumber, tableName);
    }

    private void replaceRowIdCtx(ParseTree columnDefinition) {
        // Only a two-child column definition, a name plus ROWID, is rewritten: "rid ROWID" becomes
        // "rid VARCHAR(32)". A column with a default or a constraint has more children and is left
        // alone.
        if (columnDefinition.getChildCount() == 2) {
            if (columnDefinition.getChild(1).getText().toUpperCase(Locale.ROOT).equals("ROWID")) {
                ParseTree rowIdContext = columnDefinition.getChild(1);
                oWriter.replace(rowIdContext.getSourceInterval(), "VARCHAR(32)");
            }
        }
    }

    private String getTableName(String tableName, ParseTree child) {
        if (child instanceof PlSqlParser.Tableview_nameContext) {
            tableName = child.getText();
            tableName = FileUtility.caseSensitiveNameResolver(tableName);
        }
        return tableName;
    }

    /**
     * Marks the table and records a CannotMigrateException in three cases: two or more local
     * PRIMARY KEY or UNIQUE constraints, a caller count of two or more, or one local constraint
     * with a caller count of exactly 1. Local 1 with map 1 is marked, but local 1 with map 0 or no
     * entry is not. The exception is only logged and counted when the script ends. The statement
     * text is not commented.
     */
    private void updateConstraintNotConvertList(final PlSqlParser.Create_tableContext ctx,
                                                int constrainNumber, String tableName) {
        if (constrainNumber >= 2) {
            constraintNotConvertList.add(tableName);
            exception = new CannotMigrateException("Current version does not supported delete branch", ctx);
        } else if ((constraintNumberMap.get(tableName) != null
                && (constraintNumberMap.get(tableName)) >= 2)
                || (constraintNumberMap.get(tableName) != null
                && constrainNumber == 1 && constraintNumberMap.get(tableName) == 1)) {
            constraintNotConvertList.add(tableName);
            exception = new CannotMigrateException("Current version does not supported delete branch", ctx);
        }
    }

    /**
     * Comments the ENABLE token when it is child 2 of a USING INDEX clause inside a constraint
     * state. It stops after the first one.
     */
    private void handleOutOfLineConstraint(ParseTree outOfLineConstraintChild) {
        for (int l = 0; l < outOfLineConstraintChild.getChildCount(); l++) {
            ParseTree constraintStateContext = outOfLineConstraintChild.getChild(l);
            if (constraintStateContext instanceof PlSqlParser.Constraint_stateContext) {
                if (constraintStateContext.getChild(0) instanceof PlSqlParser.Using_index_clauseContext
                        && constraintStateContext.getChild(0).getChildCount() > 2) {
                    int childNum = 2;
                    if (constraintStateContext.getChild(0).getChild(childNum).getText().toUpperCase(Locale.ROOT)
                            .equals("ENABLE")) {
                        ParseTree enableContext = constraintStateContext.getChild(0).getChild(childNum);
                        oWriter.commentStatement(enableContext.getSourceInterval().a,
                                enableContext.getSourceInterval().b);
                        break;
                    }
                }
            }
        }
    }

    /**
     * To handle range partition
     * @param ctx the parse tree
     */
    @Override
    public void enterRange_partitions(final PlSqlParser.Range_partitionsContext ctx) {
        // An INTERVAL range partition is commented whole, and nothing else is done for it. On a
        // parse error this returns false, and the helpers below return without edits.
        if (checkForRangeIntervalPartition(ctx)) {
            return;
        }

        storeRangePartitionedTableName(ctx);

        commentRangePartitionedTablePartitionDescription(ctx);
    }

    /**
     * To handle composite range partition
     * @param ctx the parse tree
     */

    @Override
    public void enterComposite_range_partitions(final PlSqlParser.Composite_range_partitionsContext ctx) {
        if (checkForRangeIntervalPartition(ctx)) {
            return;
        }

        storeRangePartitionedTableName(ctx);

        // For composite partitions the descriptions sit inside each Range_partition_desc child,
        // while plain range partitions pass the context itself.
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.Range_partition_descContext) {
                commentRangePartitionedTablePartitionDescription(child);
            }
        }
    }

    private Boolean checkForRangeIntervalPartition(final ParserRuleContext ctx) {
        if (exceptionPresent) {
            return false;
        }

        for (int i = 0; i < ctx.getChildCount(); i++) {
            if (FileUtility.toLower(ctx.getChild(i).getText()).equals("interval")
                    && (ConfigUtil.getConfigValue("ptbl_range_w_interval", true))) {
                oWriter.commentStatement(ctx);
                return true;
            }
        }
        return false;
    }

    private void storeRangePartitionedTableName(final ParserRuleContext ctx) {

        if (exceptionPresent) {
            return;
        }

        ParserRuleContext parent = ctx.getParent();
        while (parent != null) {
            if (parent instanceof PlSqlParser.Create_tableContext) {
                // The table name must be child 2 of CREATE TABLE. Otherwise the climb goes on to
                // further ancestors, and the name may not be recorded. Stored names are
                // lower-cased.
                int tableNameChildNum = 2;
                ParseTree child = parent.getChild(tableNameChildNum);
                if (child instanceof PlSqlParser.Tableview_nameContext) {
                    rangePartitionTableName.add(FileUtility.toLower(oWriter.getText(child.getSourceInterval())));
                    break;
                }

            }
            parent = parent.getParent();
        }
    }

    private void commentRangePartitionedTablePartitionDescription(final ParseTree ctx) {
        if (exceptionPresent) {
            return;
        }
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            // An empty partition description has no text and is not commented.
            if (child instanceof PlSqlParser.Table_partition_descriptionContext
                    && (ConfigUtil.getConfigValue("ptbl_physical_attr_clause", true))
                    && !"".equals(child.getText())) {
                oWriter.commentStatement(child.getSourceInterval().a, child.getSourceInterval().b);
            }
        }
    }

    /**
     * To handle Tableview_name
     * @param ctx the parse tree
     */
    @Override
    public void enterTableview_name(final PlSqlParser.Tableview_nameContext ctx) {

        if (exceptionPresent) {
            return;
        }

        // The view schema prefix is applied before the synonym check, so it also runs when no
        // synonym map was given.
        replaceViewSchemaName(ctx);

        if (synonyms == null) {
            return;
        }

        String contextName = ctx.getText();
        contextName = FileUtility.caseSensitiveNameResolver(contextName);

        ParseTree parent = ctx.getParent();

        // Only the nearest FROM, DELETE FROM, UPDATE or INSERT INTO ancestor is considered. The
        // loop ends there whether or not a replacement happens.
        while (parent != null) {
            // handle synonyms for tables not exists
            if (parent instanceof PlSqlParser.From_clauseContext
                || parent instanceof PlSqlParser.Delete_from_clauseContext
                || parent instanceof PlSqlParser.Update_statementContext
                || parent instanceof PlSqlParser.Insert_into_clauseContext) {

                if (synonyms.containsKey(contextName)
                    && (ConfigUtil.getConfigValue("syn_synonym", true))) {

                    // Outside FROM, the alias check looks at the table reference holding the name.
                    // Without an alias, the old name is kept after the synonym as an alias. With
                    // EMP mapped to S, "UPDATE EMP SET" becomes "UPDATE S EMP SET", so EMP.col
                    // references still resolve. With an alias, only the name is swapped.
                    if (!(parent instanceof PlSqlParser.From_clauseContext)) {

                        Boolean aliasPresent = false;
                        ParseTree tableRefChild = ctx.getParent().getParent();
                        if (tableRefChild != null) {
                            for (int i = 0; i < tableRefChild.getChildCount(); i++) {
                                ParseTree child = tableRefChild.getChild(i);
                                if (child instanceof PlSqlParser.Table_aliasContext) {
                                    aliasPresent = true;
                                    break;
                                }
                            }
                        }
                        if (!aliasPresent) {
                            String replaceName = synonyms.get(contextName);
                            oWriter.replace(ctx.getSourceInterval(), replaceName + " " + ctx.getText());
                            return;
                        }
                        String replaceName = synonyms.get(contextName);
                        oWriter.replace(ctx.getSourceInterval(), replaceName);
                        return;
                    }
                    if (hanleFromClauseContext(ctx, contextName, parent)) {
                        return;
                    }
                }
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * The name is recorded first, so exitQuery_block does not rewrite it again in the select list.
     * If the outermost Table_ref_aux holding the name (a FROM table or a joined one) has a single
     * child, the result is "S EMP"; otherwise it is just "S". A return of true only means the
     * first form was used, since the caller stops either way.
     */
    private boolean hanleFromClauseContext(final ParserRuleContext node,
                                           String contextName, ParseTree parent) {
        synonymReplacedInFromClause.add(contextName);
        ParseTree candidate = null;
        for (ParseTree up = node.getParent(); up != parent; up = up.getParent()) {
            if (up instanceof PlSqlParser.Table_ref_auxContext) {
                candidate = up;
            }
        }
        if (candidate != null && candidate.getChildCount() == 1) {
            String replaceName = synonyms.get(contextName);
            oWriter.replace(node.getSourceInterval(), replaceName + " " + node.getText());
            return true;
        }

        String replaceName = synonyms.get(contextName);
        oWriter.replace(node.getSourceInterval(), replaceName);
        return false;
    }

    /**
     * Only unqualified names, those with one child, are prefixed. The first FROM ancestor starts a
     * search for an enclosing CREATE VIEW, and the outer loop ends there whether one is found or
     * not. For CREATE OR REPLACE VIEW A.V1 AS SELECT ... FROM TAB1, the view name has the
     * children A, ., V1. The third child from the end gives "a", so TAB1 becomes "a.TAB1".
     */
    private void replaceViewSchemaName(final ParserRuleContext node) {
        // replace table name in SELECT statement in CREATE VIEW statement
        // For scenario like:
        // CREATE OR REPLACE VIEW A.V1
        // as
        // SELECT TAB1.ID, TAB1.NAME from TAB1
        if (node.getChildCount() == 1) {

            ParseTree parent = node.getParent();
            String viewSchemaName = null;

            while (parent != null) {

                if (parent instanceof PlSqlParser.From_clauseContext) {

                    boolean breakOut = false;

                    while (parent != null) {

                        if (parent instanceof PlSqlParser.Create_viewContext) {

                            ParseTree tableViewNameContext = ((PlSqlParser.Create_viewContext) parent).tableview_name();
                            int childCount = tableViewNameContext.getChildCount();
                            int schemaExistNum = 3;
                            // A view name with fewer than three children has no schema.
                            // viewSchemaName stays null and nothing is replaced.
                            if (childCount >= schemaExistNum) {
                                // <Schema_name>.<Table_name>
                                // Schema_name: <Identifier>.<Id_expression>.<Identifier>
                                ParseTree schemaContext = tableViewNameContext.getChild(childCount - schemaExistNum);
                                viewSchemaName = FileUtility.caseSensitiveNameResolver(
                                    oWriter.getText(schemaContext.getSourceInterval()));
                            }

                            breakOut = true;
                            break;
                        } else {
                            parent = parent.getParent();
                        }
                    }

                    if (parent == null) {
                        breakOut = true;
                    }

                    if (breakOut) {
                        break;
                    }
                }

                parent = parent.getParent();
            }

            if (viewSchemaName != null) {
                oWriter.replace(node.getSourceInterval(), viewSchemaName + "." + node.getText());
            }
        }
    }

    /**
     * To handle max value clause of create sequence statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterMax_value_for_sequence(final PlSqlParser.Max_value_for_sequenceContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // Without a value child there is nothing to convert. The value text is mapped by
        // ConfigUtil.getMaxValueInSequence.
        if (ctx.getChildCount() > 1) {
            String migratedMaxVal = ConfigUtil.getMaxValueInSequence(ctx.getChild(1).getText());
            oWriter.replace(ctx.getChild(1).getSourceInterval(), migratedMaxVal);
        }
    }

    /**
     * To handle order clause of create sequence statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterOrder_for_sequence(final PlSqlParser.Order_for_sequenceContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("seq_create", true)) {
            oWriter.commentStatement(ctx.getSourceInterval().a, ctx.getSourceInterval().b);
        }
    }

    /**
     * To handle keep clause of create sequence statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterKeep_for_sequence(final PlSqlParser.Keep_for_sequenceContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("seq_create", true)) {
            oWriter.commentStatement(ctx.getSourceInterval().a, ctx.getSourceInterval().b);
        }
    }

    /**
     * To handle session global for create sequence statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterSession_global_for_sequence(final PlSqlParser.Session_global_for_sequenceContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("seq_create", true)) {
            oWriter.commentStatement(ctx.getSourceInterval().a, ctx.getSourceInterval().b);
        }
    }

    /**
     * To handle scale clause of create sequence statement.
     * @param ctx the parse tree
     */

    @Override
    public void enterScale_for_sequence(final PlSqlParser.Scale_for_sequenceContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("seq_create", true)) {
            oWriter.commentStatement(ctx.getSourceInterval().a, ctx.getSourceInterval().b);
        }
    }

    /**
     * To handle cache clause of create sequence statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterCache_for_sequence(final PlSqlParser.Cache_for_sequenceContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // Only the single-token form is commented. A form with a size, such as CACHE 20, has two
        // children and stays.
        if (ctx.getChildCount() == 1 && ConfigUtil.getConfigValue("seq_create", true)) {
            oWriter.commentStatement(ctx.getSourceInterval().a, ctx.getSourceInterval().b);
        }
    }

    /**
     * To handle alter sequence statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterAlter_sequence(final PlSqlParser.Alter_sequenceContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // Drops the whole ALTER SEQUENCE at exitSingle_statement.
        commentStatement = true;
    }

    /**
     * To handle label for end statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterLabel_name(final PlSqlParser.Label_nameContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // Only a label that directly follows END in a body is removed, so "END my_proc;" becomes
        // "END ;".
        if (!(ctx.getParent() instanceof PlSqlParser.BodyContext)) {
            return;
        }
        ParseTree previousSibling = oWriter.getPreviousSibling(ctx);
        if (previousSibling != null && FileUtility.toLower(oWriter.getText(previousSibling.getSourceInterval()))
            .equals("end") && (ConfigUtil.getConfigValue("fn_end_stmt_w_fn_name", true))) {
            oWriter.replace(ctx.getSourceInterval(), "");
        }
    }

    /**
     * To handle prompt command in anonyomous block.
     * @param ctx The parse tree.
     */
    @Override
    public void enterPrompt(final PlSqlParser.PromptContext ctx) {
        if (exceptionPresent) {
            return;
        }


        // Any value other than "comment" takes the echo branch.
        String cmdPrompt = ConfigUtil.getPromptMigrationValue();
        String ctxText;
        // The original text is kept after the prefix. "--" turns it into a line comment; otherwise
        // "\echo " goes in front.
        if (cmdPrompt.equals("comment")) {
            ctxText = oWriter.getText(ctx.getSourceInterval());
            oWriter.replace(ctx.getSourceInterval(), "--" + ctxText);
        } else {
            ctxText = oWriter.getText(ctx.getSourceInterval());
            oWriter.replace(ctx.getSourceInterval(), "\\echo " + ctxText);
        }
    }

    /**
     * To handle CREATE SYNONYM.
     * @param ctx The parse tree.
     */
    @Override
    public void enterCreate_synonym(final PlSqlParser.Create_synonymContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // CREATE SYNONYM is always dropped at exitSingle_statement, with no config switch.
        commentStatement = true;
    }

    /**
     * To handle Oracle Rowid.
     * Supports translation for the usage of Oracle Rowid, including:
     * Add alias to outer SELECT statement for the ROWID and its target column;
     * The result of SELECT ROWID FROM EMPLOYEE, will be the same with SELECT EMPLOYEE.ROWID FROM EMPLOYEE.
     *
     * @param ctx The parse tree.
     */
    @Override
    public void enterRow_id(final PlSqlParser.Row_idContext ctx) {
        if (exceptionPresent || !(ConfigUtil.getConfigValue("rowid", true))) {
            return;
        }

        handleRowid(ctx);

    }

    /**
     * Climbs from the ROWID node to the enclosing select list. The first single-child
     * General_element holds the ROWID, possibly with a table prefix. Any General_element with more
     * than one child ends the method without edits. A later single-child General_element is a call
     * wrapped around the ROWID.
     */
    private void handleRowid(final ParserRuleContext node) {
        ParserRuleContext replacementContextWithoutFunction = node;
        ParserRuleContext innerQueryContext = null;

        ParseTree parent = node.getParent();
        ParseTree child = node;
        String tableAlias = null;
        Boolean inTargetList = false;
        ParseTree colAliasContext = null;
        Boolean rowIdInOuterQuery = false;
        StringBuilder replacementText = new StringBuilder();
        Boolean alreadyVisited = false;
        List<ParseTree> contextsToBeRemoved = new LinkedList<>();
        String udfName = null;

        while (parent != null) {
            // Traversing up the Parse Tree from Row Identifier until a SelectList Context is found
            if (parent instanceof PlSqlParser.General_elementContext) {
                int totalChildren = parent.getChildCount();
                // The text before the first dot is taken as the table alias, and the replacement
                // then covers this whole element. For "e.ROWID" the alias is "e".
                if (totalChildren == 1 && !alreadyVisited) {
                    // That means it is table alias prefixed with the ROWID
                    // Get the table alias name by considering the substring before '.'
                    String childText = oWriter.getText(child.getSourceInterval());
                    if (childText.contains(".")) {
                        tableAlias = childText.substring(0, childText.indexOf('.'));
                        replacementContextWithoutFunction = (ParserRuleContext)child;
                    }
                } else if (totalChildren != 1) {
                    // This means that ROWID is surrounded by functions,
                    // So just return and do nothing
                    return;
                } else {
                    // This means that another function is encountered
                    // Set the function name
                    if (alreadyVisited) {
                        // A wrapping call is queued for removal, and its name may become udfName.
                        udfName = getUdfName(parent, contextsToBeRemoved, udfName);
                    }
                }
                alreadyVisited = true;
            } else if (parent instanceof PlSqlParser.Select_listContext) {
                // If select column list is encountered need to check aliases and clean up parse tree accordingly
                inTargetList = true;
                // The walk stops at the select list. The item's previous sibling and any alias,
                // written with or without AS, are queued for removal, and the alias context is
                // remembered.
                colAliasContext = handleListContext(child, colAliasContext, contextsToBeRemoved);
                break;
            }
            child = parent;
            parent = parent.getParent();
        }

        // A ROWID outside a select list ends the climb with parent null, so no inner query is
        // looked for.
        if (parent != null && inTargetList) {
            // Check if original query has any inner query that might contain ROWID, If so add columns to inner query
            // 1. Check if parent has a sibling FROM clause that starts with an inner query
            ParseTree nextChild = oWriter.getNextSibling(parent);
            while (nextChild != null) {
                if (nextChild instanceof PlSqlParser.From_clauseContext) {
                    String nextChildText = nextChild.getText();
                    // getText joins tokens without whitespace, so "FROM (SELECT" compares as
                    // "from(select". Only the first FROM clause after the select list is checked.
                    if (FileUtility.toLower(nextChildText).startsWith("from(select")) {
                        rowIdInOuterQuery = true;
                        innerQueryContext = (ParserRuleContext)nextChild;
                    }
                    break;
                }
                nextChild = oWriter.getNextSibling(nextChild);
            }
        }

        // Replace Table Alias with rowId
        replaceNameAndTableAlais(tableAlias, replacementText, udfName);

        // Without an inner query, only the ROWID element is replaced and the queued contexts are
        // ignored. With one, the expression is added to the inner SELECT and the queued pieces of
        // the outer item are removed.
        if (!rowIdInOuterQuery) {
            handleNoRowIdInOuterQuery(replacementContextWithoutFunction, inTargetList, colAliasContext, replacementText,
                    udfName
            );
        } else {
            replaceInnerQueryText(innerQueryContext, inTargetList, colAliasContext, replacementText, udfName);
            // Remove the colAlias and the comma before that
            removeContexts(contextsToBeRemoved);
        }
    }

    private void removeContexts(List<ParseTree> contextsToBeRemoved) {
        for (ParseTree context : contextsToBeRemoved) {
            if (context == null) {
                continue;
            }
            oWriter.replace(context.getSourceInterval(), "");
        }
    }

    /**
     * Every wrapping call is queued for removal. A ROWIDTOCHAR wrapper, or a text without "(",
     * keeps the previous name. With nested calls the outermost other name wins because it is
     * assigned last. "MYFN(ROWID)" gives "MYFN".
     */
    private String getUdfName(ParseTree parent, List<ParseTree> contextsToBeRemoved, String udfName) {
        contextsToBeRemoved.add(parent);

        if (!FileUtility.toLower(parent.getText()).startsWith("rowidtochar(") && parent.getText().contains("(")) {
            int index = parent.getText().indexOf('(');
            udfName = parent.getText().substring(0, index);
        }
        return udfName;
    }

    private void handleNoRowIdInOuterQuery(final ParserRuleContext replacementContextWithoutFunction,
                                           final Boolean inTargetList, final ParseTree colAliasContext,
                                           final StringBuilder replacementText, final String udfName) {
        /* Add AS ROWID in the outer query
         * if there is no alias and is in the target list of outer select query.
         */
        if (colAliasContext == null && inTargetList) {
            // Keeps the output column named ROWID when the item had no alias.
            replacementText.append(" AS ROWID");
        }
        if (udfName != null) {
            // Closes the "udfName(" opened in replaceNameAndTableAlais.
            replacementText.append(")");
        }
        oWriter.replace(replacementContextWithoutFunction.getSourceInterval(), replacementText.toString());
    }

    /**
     * Builds the text that stands for ROWID: three columns joined with '#' and cast to TEXT. With
     * alias e the result is "CAST(( e.xc_node_id || '#' || e.tableoid || '#' || e.ctid ) AS TEXT
     * )". With udfName f it is preceded by "f(".
     */
    private void replaceNameAndTableAlais(final String tableAlias, final StringBuilder replacementText,
                                          final String udfName) {
        if (udfName != null) {
            replacementText.append(udfName);
            replacementText.append('(');
        }
        if (tableAlias != null) {
            replacementText.append("CAST(( ")
                    .append(tableAlias).append(".xc_node_id || '#' || ")
                    .append(tableAlias).append(".tableoid || '#' ")
                    .append("|| ").append(tableAlias).append(".ctid ) AS TEXT )");
        } else {
            replacementText.append("CAST(( xc_node_id || '#' || tableoid || '#' || ctid ) AS TEXT )");
        }
    }

    private ParseTree handleListContext(final ParseTree child, final ParseTree colAliasContext,
                                        final List<ParseTree> contextsToBeRemoved) {
        // The previous sibling of the select item is queued as well. It is removed only on the
        // inner-query path.
        contextsToBeRemoved.add(oWriter.getPreviousSibling(child));
        ParseTree nextChild = oWriter.getNextSibling(child);
        ParseTree colAliasContextTmp = colAliasContext;
        if (nextChild != null
                && FileUtility.toLower(oWriter.getText(nextChild.getSourceInterval())).equals("as")) {
            contextsToBeRemoved.add(nextChild);
            colAliasContextTmp = oWriter.getNextSibling(nextChild);
            contextsToBeRemoved.add(colAliasContextTmp);
        } else if (nextChild instanceof PlSqlParser.Column_aliasContext) {
            colAliasContextTmp = nextChild;
            contextsToBeRemoved.add(nextChild);
        }
        return colAliasContextTmp;
    }

    /**
     * Puts the ROWID expression first in the inner query by replacing the first "select" of the
     * FROM text, in any case. With alias rid and no call, "FROM (SELECT a FROM t)" becomes "FROM
     * (SELECT CAST(...) AS rid, a FROM t)". Without an alias, "AS ROWID" is used.
     */
    private void replaceInnerQueryText(final ParserRuleContext innerQueryContext, final Boolean inTargetList,
                                       final ParseTree colAliasContext, final StringBuilder replacementText,
                                       final String udfName) {
        if (innerQueryContext != null) {
            String colAliasText = null;
            if (colAliasContext == null && inTargetList) {
                colAliasText = "ROWID";
            } else if (colAliasContext != null) {
                colAliasText = oWriter.getText(colAliasContext.getSourceInterval());
            }
            String originalQuery =
                    oWriter.getText(innerQueryContext.getSourceInterval());
            if (udfName != null) {
                originalQuery = originalQuery.replaceFirst("(?i)select",
                        "SELECT " + replacementText.toString() + ") AS " + colAliasText + ",");
            } else {
                originalQuery = originalQuery.replaceFirst("(?i)select",
                        "SELECT " + replacementText.toString() + " AS " + colAliasText + ",");
            }

            oWriter.replace(innerQueryContext.getSourceInterval(), originalQuery);
        }
    }


    /**
     * To handle to_date function.
     * @param ctx the parse tree
     */
    @Override
    public void enterTo_date_function(final PlSqlParser.To_date_functionContext ctx) {
        if (exceptionPresent) {
            return;
        }
        // Seven children means the optional NLS parameter is present, as the second child from the
        // end.
        int childCount = 7;
        int nlsParamChildNumFromEnd = 2;


        if (ctx.getChildCount() == childCount) {
            // The child text includes the leading comma. Whitespace, the first quote and a
            // trailing quote are removed, so ", 'NLS_CALENDAR=Gregorian'" becomes
            // ",NLS_CALENDAR=Gregorian" and matches ignoring case.
            String nlsParam = ctx.getChild(ctx.getChildCount() - nlsParamChildNumFromEnd).getText();
            nlsParam = nlsParam.replaceAll("\\s", "");
            nlsParam = nlsParam.replaceFirst("'", "");
            nlsParam = nlsParam.replaceAll("'$", "");
            ParseTree child = ctx.getChild(ctx.getChildCount() - nlsParamChildNumFromEnd);
            ParserRuleContext childCtx = null;

            if (child != null && child instanceof ParserRuleContext) {
                childCtx = (ParserRuleContext) child;
                if (FileUtility.toLower(nlsParam).equals(",nls_calendar=gregorian")) {

                    oWriter.commentStatement(childCtx);

                } else {
                    // Any other NLS value is recorded as a migration failure and logged when the
                    // script ends. The call text is left unchanged.
                    exception = new CannotMigrateException("Cannot migrate non nls_calendar=gregorian",
                            childCtx);
                }
            }
        }
    }

    /**
     * To handle fractional seconds precision
     * @param ctx the parse tree
     */
    @Override
    public void enterFractional_seconds_precision(final PlSqlParser.Fractional_seconds_precisionContext ctx) {
        if (exceptionPresent) {
            return;
        }
        int precision = 0;
        try {
            precision = Integer.parseInt(ctx.getText());
        } catch (NumberFormatException e) {
            logger.error("NumberFormatException in " + inFile + " for the text  " + ctx.getText());
        }

        int maxTimestampPrecision = 6;
        // Values above 6 are capped, so TIMESTAMP(9) becomes TIMESTAMP(6).
        if (precision > maxTimestampPrecision
                && ConfigUtil.getConfigValue("typ_timestamp", true)) {
            oWriter.replace(ctx.getSourceInterval(), Integer.toString(maxTimestampPrecision));
        }
    }

    /**
     * To handle variable declaration.
     * @param ctx the parse tree
     */
    @Override
    public void enterVariable_declaration(final PlSqlParser.Variable_declarationContext ctx) {
        if (exceptionPresent) {
            return;
        }
        String prevChildText = null;
        ParseTree child;
        // Removes the first NULL that is neither the first child nor right after NOT. "v NUMBER
        // NULL;" loses it, while "v NUMBER NOT NULL;" keeps it.
        for (int i = 0; i < ctx.getChildCount(); i++) {
            child = ctx.getChild(i);
            if (FileUtility.toLower(child.getText()).equals("null")
                && prevChildText != null
                && !prevChildText.equals("not")) {
                oWriter.replace(child.getSourceInterval(), "");
                break;
            }
            prevChildText = FileUtility.toLower(child.getText());
        }
    }

    /**
     * To handle systimestamp.
     * @param ctx the parse tree
     */
    @Override
    public void enterSystimestamp(final PlSqlParser.SystimestampContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("sysfn_systimestamp", true)) {
            oWriter.replace(ctx.getSourceInterval(), "CURRENT_TIMESTAMP");
        }
    }

    /**
     * To add AS to column alias
     * @param ctx the parse tree
     */
    @Override
    public void enterColumn_alias(final PlSqlParser.Column_aliasContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // An alias already written with AS is left alone.
        if (oWriter.getPreviousSibling(ctx) != null && FileUtility.toLower(oWriter.getPreviousSibling(ctx).getText())
            .equals("as")) {
            return;
        }

        // AS is added only for alias texts that ConfigUtil reports as needing it, and only with
        // addAsToKeyword on.
        Boolean gaussDBKeywordPreset = ConfigUtil.isMigrateKeywordUsingASConfigValue(ctx.getText());

        if (gaussDBKeywordPreset) {
            if (ConfigUtil.getConfigValue("addAsToKeyword", true)) {
                oWriter.insertBefore(ctx.getSourceInterval().a, "AS ");
            }
        }
    }

    /**
     * To handle SYSDATE.
     * @param ctx the parse tree
     */
    @Override
    public void enterSysdate(final PlSqlParser.SysdateContext ctx) {
        // Runs even on statements with parse errors. "SYSDATE()" in any case becomes "SYSDATE",
        // and a bare SYSDATE is unchanged.
        String contextText = FileUtility.toLower(ctx.getText());
        if ("sysdate()".equalsIgnoreCase(contextText)
            && (ConfigUtil.getConfigValue("sysfn_sysdate", true))) {
            oWriter.replace(ctx.getSourceInterval(), "SYSDATE");
        }
    }

    /**
     * To handle Sqlerrm.
     * @param ctx the parse tree
     */
    @Override
    public void enterSqlerrm(final PlSqlParser.SqlerrmContext ctx) {
        if (exceptionPresent) {
            return;
        }
        if (ConfigUtil.getConfigValue("excp_sqlerrm_w_sqlcode", true)) {
            ParserRuleContext parent = ctx.getParent();
            while (parent != null) {
                // Only the nearest General_element_part is examined. Its second child must read
                // "(sqlcode)" without spaces, ignoring case, and then SQLERRM(SQLCODE) becomes
                // SQLERRM.
                if (parent instanceof PlSqlParser.General_element_partContext) {
                    if (parent.getChildCount() == 1) {
                        break;
                    } else if (parent.getChildCount() > 1
                            && FileUtility.toLower(parent.getChild(1).getText()).equals("(sqlcode)")) {
                        oWriter.replace(parent.getChild(1).getSourceInterval(), "");
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }
    }

    /**
     * To enter Pramgma Delcaration.
     * @param ctx the parse tree
     */
    @Override
    public void enterPragma_declaration(final PlSqlParser.Pragma_declarationContext ctx) {

        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("sp_autonomous_trans", true)
            && FileUtility.toLower(ctx.getText()).equals("pragmaautonomous_transaction;")) {

            ParserRuleContext parent = ctx.getParent();
            if (parent instanceof PlSqlParser.Declare_specContext
                    && oWriter.getNextSibling(parent) instanceof PlSqlParser.BodyContext) {
                ParseTree previousSibling = oWriter.getPreviousSibling(parent);
                if (previousSibling != null
                    && FileUtility.toLower(previousSibling.getText()).equals("declare")) {
                    oWriter.commentStatement(previousSibling.getSourceInterval().a, ctx.getSourceInterval().b);
                    return;
                }
            }
            oWriter.commentStatement(ctx);
        }
    }

    /**
     * To enter Query Block.
     * @param ctx the parse tree
     */
    @Override
    public void enterQuery_block(final PlSqlParser.Query_blockContext ctx) {
        if (exceptionPresent) {
            return;
        }
        for (int i = 0; i < ctx.getChildCount(); i++) {
            if (FileUtility.toLower(ctx.getChild(i).getText()).equals("unique")
                    && (ConfigUtil.getConfigValue("qry_unique", true))) {
                // Only the first UNIQUE child becomes DISTINCT.
                oWriter.replace(ctx.getChild(i).getSourceInterval(), "DISTINCT");
                break;
            }
        }
    }

    /**
     * To create view.
     * @param ctx the parse tree
     */
    @Override
    public void enterCreate_view(final PlSqlParser.Create_viewContext ctx) {
        if (exceptionPresent) {
            return;
        }
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            // Only the FORCE token is commented.
            if ((child instanceof TerminalNodeImpl) && FileUtility.toLower(child.getText()).equals("force")
                    && (ConfigUtil.getConfigValue("vw_force", true))) {
                    oWriter.commentStatement(child.getSourceInterval().a, child.getSourceInterval().b);
                    break;
            }
        }

    }

    /**
     * To exit a Query Block.
     * @param ctx the parse tree
     */
    @Override
    public void exitQuery_block(final PlSqlParser.Query_blockContext ctx) {
        // Runs at exit, after this block's FROM clause was walked, so names replaced there are
        // already listed.
        if (exceptionPresent) {
            return;
        }
        if (synonyms == null) {
            return;
        }

        ParseTree selectListChild = null;
        for (int i = 0; i < ctx.getChildCount(); i++) {
            if (ctx.getChild(i) instanceof PlSqlParser.Select_listContext) {
                selectListChild = ctx.getChild(i);
                break;
            }
        }
        if (selectListChild == null) {
            return;
        }
        for (int i = 0; i < selectListChild.getChildCount(); i++) {
            ParseTree child = selectListChild.getChild(i);
            if (child instanceof PlSqlParser.ExpressionContext) {
                String childText = child.getText();
                childText = FileUtility.caseSensitiveNameResolver(childText);
                StringBuilder namesToReplace = new StringBuilder();
                Boolean needReplace = false;
                // Only the qualifier, the part before the first dot, is looked up, and only its
                // token is swapped. With EMP mapped to S, "EMP.NAME" becomes "S.NAME" unless EMP
                // was replaced in a FROM clause of this statement; "D.EMP" stays.
                if (childText.contains(".")) {
                    String qualifier = childText.split("\\.")[0];
                    if (synonyms.containsKey(qualifier) && !synonymReplacedInFromClause.contains(qualifier)) {
                        oWriter.replace(child.getSourceInterval().a, synonyms.get(qualifier));
                    }
                } else if (synonyms.containsKey(childText)
                        && !synonymReplacedInFromClause.contains(childText)) {
                    namesToReplace.append(synonyms.get(childText));
                    needReplace = true;
                }

                if (needReplace) {
                    oWriter.replace(child.getSourceInterval(), namesToReplace.toString());
                }
            }
        }
    }

    /**
     * To handle index attributes.
     * @param ctx the parse tree
     */
    @Override
    public void enterIndex_attributes(final PlSqlParser.Index_attributesContext ctx) {
        if (exceptionPresent) {
            return;
        }
        if (ConfigUtil.getConfigValue("tbl_storage_attr_clause", true)) {
            // Only attributes inside index properties are commented.
            if (ctx.getParent() instanceof PlSqlParser.Index_propertiesContext) {
                oWriter.commentStatement(ctx.getSourceInterval().a, ctx.getSourceInterval().b);
            }
        }
    }

    /**
     * To handle size-part.
     * @param ctx the parse tree
     */
    @Override
    public void enterSize_part(final PlSqlParser.Size_partContext ctx) {
        if (exceptionPresent) {
            return;
        }
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            // Drops the CHAR length semantics, so VARCHAR2(10 CHAR) becomes VARCHAR2(10 ).
            if (FileUtility.toLower(child.getText()).equals("char")
                    && (ConfigUtil.getConfigValue("typ_char_w_n_char", true))) {
                oWriter.replace(child.getSourceInterval(), "");
                break;
            }
        }
    }

    /**
     * To handle bitmap indexes in create index.
     * @param ctx the parse tree
     */
    @Override
    public void enterCreate_index(final PlSqlParser.Create_indexContext ctx) {
        if (exceptionPresent) {
            return;
        }
        for (int i = 0; i < ctx.getChildCount(); i++) {
            if (FileUtility.toLower(ctx.getChild(i).getText()).equals("bitmap")) {
                String configValue = ConfigUtil.getBitmapIndexSupportConfigValue();
                if (configValue.equals("COMMENT")) {
                    oWriter.commentStatement(ctx);
                } else {
                    oWriter.replace(ctx.getChild(i).getSourceInterval(), "/*" + ctx.getChild(i).getText() + "*/");
                }
                break;
            }
        }
    }

    /**
     * To handle physical-properties.
     * @param ctx the parse tree
     */
    @Override
    public void enterPhysical_properties(final PlSqlParser.Physical_propertiesContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // getChild returns null past the last child, so secondChild may be null. The child-count
        // test is evaluated first and guards the getText calls.
        ParseTree firstChild = ctx.getChild(0);
        ParseTree secondChild = ctx.getChild(1);
        if (ctx.getChildCount() > 1 && firstChild.getText().equalsIgnoreCase("organization")
                && secondChild.getText().equalsIgnoreCase("index")
                && ConfigUtil.getConfigValue("tbl_idxOrganized", true)) {
                // Comments only ORGANIZATION INDEX, from the first token of child 0 to the last
                // token of child 1.
                oWriter.commentStatement(firstChild.getSourceInterval().a, secondChild.getSourceInterval().b);
        }
    }

    /**
     * To handle index-org-table-clause.
     * @param ctx the parse tree
     */
    @Override
    public void enterIndex_org_table_clause(final PlSqlParser.Index_org_table_clauseContext ctx) {
        if (exceptionPresent) {
            return;
        }
        // No config switch is checked, so the clause is always commented.
        oWriter.commentStatement(ctx.getSourceInterval().a, ctx.getSourceInterval().b);
    }

    /**
     * To handle number-datatypes.
     * @param ctx the parse tree
     */
    @Override
    public void enterNumber_datatypes(final PlSqlParser.Number_datatypesContext ctx) {
        if (exceptionPresent) {
            return;
        }
        // A FLOAT with a second child, such as a precision, loses that child. A bare FLOAT has one
        // child and stays.
        if (ctx.getChildCount() > 0
                && FileUtility.toLower(ctx.getChild(0).getText()).equals("float")
                && ctx.getChildCount() != 1
                && (ConfigUtil.getConfigValue("typ_float", true))) {
            oWriter.replace(ctx.getChild(1).getSourceInterval(), "");
        }
    }

    /**
     * To handle deferred-segment-creation.
     * @param ctx the parse tree
     */
    @Override
    public void enterDeferred_segment_creation(final PlSqlParser.Deferred_segment_creationContext ctx) {
        if (exceptionPresent) {
            return;
        }
        if (ConfigUtil.getConfigValue("tbl_segmentCreation", true)) {
            oWriter.commentStatement(ctx);
        }
    }

    /**
     * To throw exception as there is no migration support for merge update delete part.
     * @param ctx the parse tree
     */
    @Override
    public void enterMerge_update_delete_part(final PlSqlParser.Merge_update_delete_partContext ctx) {
        // Runs even on statements with parse errors, with no config switch. The text is kept, and
        // the exception is logged and counted when the script ends.
        exception = new CannotMigrateException("Current version does not supported delete branch", ctx);
    }

    /**
     * To handle segment-attributes-clause.
     * @param ctx the parse tree
     */
    @Override
    public void enterSegment_attributes_clause(final PlSqlParser.Segment_attributes_clauseContext ctx) {
        if (exceptionPresent) {
            return;
        }
        if (ConfigUtil.getConfigValue("tbl_storage_attr_clause", true)
                && ctx.getParent() instanceof PlSqlParser.Physical_propertiesContext) {
            oWriter.commentStatement(ctx);
        }
    }

    /**
     * To handles lob-storage-clause.
     * @param ctx the parse tree
     */
    @Override
    public void enterLob_storage_clause(final PlSqlParser.Lob_storage_clauseContext ctx) {
        if (exceptionPresent) {
            return;
        }
        if (ConfigUtil.getConfigValue("tbl_storage_attr_clause", true)) {
            oWriter.commentStatement(ctx);
        }
    }

    /**
     * To handle precision-part in number datatype
     * @param ctx the parse tree
     */
    @Override
    public void enterPrecision_part(final PlSqlParser.Precision_partContext ctx) {

        if (exceptionPresent) {
            return;
        }
        // A "*" precision becomes 38 for NUMBER only, so NUMBER(*,2) becomes NUMBER(38,2).
        if (ctx.getChildCount() > 1 && ctx.getChild(1).getText().equals("*")) {
            ParserRuleContext parent = ctx.getParent();
            if (parent != null && parent.getChildCount() > 0
                && FileUtility.toLower(parent.getChild(0).getText()).equals("number")
                    && (ConfigUtil.getConfigValue("typ_number_asterisk", true))) {
                oWriter.replace(ctx.getChild(1).getSourceInterval(), "38");
            }
        }
    }

    /**
     * To handles table-properties.
     * @param ctx the parse tree
     */
    @Override
    public void enterTable_properties(final PlSqlParser.Table_propertiesContext ctx) {
        if (exceptionPresent) {
            return;
        }
        if (ConfigUtil.getConfigValue("tbl_storage_attr_clause", true)) {
            // Comment only Cache/Nocache/Parallel Clause for now
            for (int i = 0; i < ctx.getChildCount(); i++) {
                if (FileUtility.toLower(ctx.getChild(i).getText()).equals("cache")
                        || FileUtility.toLower(ctx.getChild(i).getText()).equals("nocache")
                        || ctx.getChild(i) instanceof PlSqlParser.Parallel_clauseContext) {
                    oWriter.replace(ctx.getChild(i).getSourceInterval(),
                            "/*" + oWriter.getText(ctx.getChild(i).getSourceInterval()) + "*/");
                }
            }
        }
    }

    /**
     * To handles create package body.
     * @param ctx the parse tree
     */
    @Override
    public void enterCreate_package_body(final PlSqlParser.Create_package_bodyContext ctx) {
        if (exceptionPresent) {
            return;
        }

        String packageName = "";
        ParseTree prevChild = null;
        ParseTree nextChild = null;
        String pkgNamingConfValue = ConfigUtil.getConfigValue("pkg_naming", "MERGE_PACKAGE");

        // Turns a package body into standalone objects. Each member function or procedure becomes
        // "CREATE OR REPLACE ... pkg.name ..." followed by a "/" line. Package-level variables and
        // types are removed. Afterwards the header up to the body block, and everything after the
        // block, are cut. With package "pkg", "FUNCTION f RETURN NUMBER IS ..." becomes "CREATE OR
        // REPLACE FUNCTION pkg.f RETURN NUMBER IS ...".
        for (int index = 0; index < ctx.getChildCount(); index++) {
            ParseTree child = ctx.getChild(index);

            if (child instanceof PlSqlParser.Package_body_blockContext && child.getChildCount() > 0) {
                // The neighbours of the body block mark what is cut at the end. getChild returns
                // null out of range, and the cut is skipped unless both neighbours are found.
                prevChild = ctx.getChild(index - 1);
                if (index + 1 <= ctx.getChildCount()) {
                    nextChild = ctx.getChild(index + 1);
                }
                ParseTree declareChild = child.getChild(0);
                for (int k = 0; k < declareChild.getChildCount(); k++) {
                    ParseTree itemListChild = declareChild.getChild(k);
                    for (int j = 0; j < itemListChild.getChildCount(); j++) {
                        ParseTree candidate = itemListChild.getChild(j);
                        handleCreateFuncOrProcedure(packageName, candidate);
                    }
                }
            }
            // The package name child comes before the body block, so the name is known by the time
            // members are renamed. Only the first Package_name is taken, so a name repeated after
            // END does not replace it.
            packageName = getPackageName(packageName, child);

            // The package's "/" terminator is dropped, because each member gets its own from
            // handleCreateFuncOrProcedure.
            if (child instanceof TerminalNodeImpl && child.getText().equals("/")) {
                oWriter.replace(child.getSourceInterval(), "");
            }

            if (child instanceof TerminalNodeImpl && FileUtility.toLower(child.getText()).equals("editionable")
                    && (ConfigUtil.getConfigValue("pkg_editionable", true))) {
                oWriter.replace(child.getSourceInterval(), "");
            }

            if (child instanceof PlSqlParser.Schema_object_nameContext
                && "REMOVE_SCHEMA".equalsIgnoreCase(pkgNamingConfValue)) {
                // Kept for the rest of the statement, so references inside it can lose the same
                // schema prefix.
                currentSchemaName = child.getText();
                ParseTree childAfter = ctx.getChild(index + 1);
                // Removes the schema name and the token after it.
                removeSchemaName(child, childAfter);
            }
        }
        if (prevChild != null && nextChild != null) {
            oWriter.replace(ctx.getSourceInterval().a, prevChild.getSourceInterval().b, "");
            oWriter.replace(nextChild.getSourceInterval().a, ctx.getSourceInterval().b, "");
        }
    }

    private void handleCreateFuncOrProcedure(String packageName, ParseTree candidate) {
        if (candidate instanceof PlSqlParser.Function_bodyContext
                || candidate instanceof PlSqlParser.Procedure_bodyContext) {
            oWriter.insertBefore(candidate.getSourceInterval().a, "CREATE OR REPLACE ");

            // Child 1 of a function or procedure body is its name, which is qualified here with
            // the package name.
            if (candidate.getChildCount() > 1) {
                oWriter.replace(candidate.getChild(1).getSourceInterval(),
                    packageName + "." + candidate.getChild(1).getText());
            }
            // System.lineSeparator puts the "/" on a line of its own.
            oWriter.insertAfter(candidate.getSourceInterval().b,
                System.lineSeparator() + "/" + System.lineSeparator());
        } else if (candidate instanceof PlSqlParser.Item_declarationContext
                && (candidate.getChild(0) instanceof PlSqlParser.Variable_declarationContext
                || candidate.getChild(0) instanceof PlSqlParser.Type_declarationContext)) {
            // Package-level variable and type declarations are removed entirely.
            oWriter.replace(candidate.getChild(0).getSourceInterval(), "");
        }
    }

    private String getPackageName(String packageName, ParseTree child) {
        if (child instanceof PlSqlParser.Package_nameContext && packageName.length() == 0) {
            packageName = child.getText();
            packageName = FileUtility.caseSensitiveNameResolver(packageName);
        }
        return packageName;
    }

    /**
     * To handles create type.
     * @param ctx the parse tree
     */
    @Override
    public void enterCreate_type(final PlSqlParser.Create_typeContext ctx) {
        if (exceptionPresent) {
            return;
        }
        commentEditionable(ctx);
    }

    /**
     * To handles create_package.
     * @param ctx the parse tree
     */
    @Override
    public void enterCreate_package(final PlSqlParser.Create_packageContext ctx) {
        if (exceptionPresent) {
            return;
        }

        commentEditionable(ctx);

        String pkgNamingConfValue = ConfigUtil.getConfigValue("pkg_naming", "MERGE_PACKAGE");

        for (int index = 0; index < ctx.getChildCount(); index++) {
            ParseTree child = ctx.getChild(index);
            if (child instanceof PlSqlParser.Schema_object_nameContext
                && "REMOVE_SCHEMA".equalsIgnoreCase(pkgNamingConfValue)) {
                currentSchemaName = child.getText();
                if (index + 1 <= ctx.getChildCount()) {
                    ParseTree childAfter = ctx.getChild(index + 1);
                    removeSchemaName(child, childAfter);
                }
            }
        }
    }

    /**
     * To handles create_function_body.
     * @param ctx the parse tree
     */
    @Override
    public void enterCreate_function_body(final PlSqlParser.Create_function_bodyContext ctx) {
        if (exceptionPresent) {
            return;
        }

        commentEditionable(ctx);
    }

    /**
     * To handles create_procedure_body.
     * @param ctx the parse tree
     */
    @Override
    public void enterCreate_procedure_body(final PlSqlParser.Create_procedure_bodyContext ctx) {
        if (exceptionPresent) {
            return;
        }

        commentEditionable(ctx);


        String procedureName = "";
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.Procedure_nameContext) {
                procedureName = child.getText();
                // Tracks the enclosing object until exitCreate_procedure_body resets it.
                currentObjectName = procedureName;
                objectType = PROCEDURE;
                break;
            }
        }

        addVariablesForPLObject(procedureName, ctx);
    }

    @Override
    public void exitCreate_procedure_body(final PlSqlParser.Create_procedure_bodyContext ctx) {
        currentObjectName = "";
        objectType = -1;
    }

    private void commentEditionable(final ParserRuleContext node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            ParseTree child = node.getChild(i);
            // Only the first EDITIONABLE keyword among the direct children is removed.
            if (child instanceof TerminalNodeImpl && FileUtility.toLower(child.getText()).equals("editionable")
                    && (ConfigUtil.getConfigValue("pkg_editionable", true))) {
                oWriter.replace(child.getSourceInterval(), "");
                break;
            }
        }
    }

    /**
     * To handles commit_statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterCommit_statement(final PlSqlParser.Commit_statementContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("trans_commit", true)) {
            oWriter.replace(ctx.getSourceInterval(), "/*" + ctx.getText() + "*/ NULL");
        }
    }

    /**
     * To handles rollback_statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterRollback_statement(final PlSqlParser.Rollback_statementContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("trans_rollback", true)) {
            oWriter.replace(ctx.getSourceInterval(), "/*" + ctx.getText() + "*/ NULL");
        }
    }

    /**
     * To handles set statements which are used in regular data.
     * @param ctx the parse tree
     */
    @Override
    public void enterSet_command(final PlSqlParser.Set_commandContext ctx) {
        if (exceptionPresent) {
            return;
        }
        Boolean cmdSetServeroutputSwitch = ConfigUtil.getConfigValue("cmd_set_serveroutput", true);
        Boolean cmdSetDefineSwitch = ConfigUtil.getConfigValue("cmd_set_define", true);

        if (cmdSetServeroutputSwitch && ctx.getChildCount() > 1) {
            String regularData = ctx.getChild(1).getText();
            if ((FileUtility.toLower(regularData).equals("serverout")
                || FileUtility.toLower(regularData).equals("serveroutput"))
                && ctx.getParent() != null) {

                // The grandparent of the SET command is commented whole. SERVEROUT and
                // SERVEROUTPUT are both accepted, as are DEF and DEFINE.
                ParserRuleContext singleStatement = ctx.getParent().getParent();
                if (singleStatement != null) {
                    oWriter.commentStatement(singleStatement.getSourceInterval().a, singleStatement.getSourceInterval().b);
                }
            }
        }
        if (cmdSetDefineSwitch && ctx.getChildCount() > 1) {
            String regularData = ctx.getChild(1).getText();
            if ((FileUtility.toLower(regularData).equals("define")
                || FileUtility.toLower(regularData).equals("def"))
                && ctx.getParent() != null) {

                ParserRuleContext singleStatement = ctx.getParent().getParent();
                if (singleStatement != null) {
                    oWriter.commentStatement(singleStatement.getSourceInterval().a, singleStatement.getSourceInterval().b);
                }
            }
        }
    }

    /**
     * To handles collection method call.
     * @param ctx the parse tree
     */
    @Override
    public void enterCollection_method_call(final PlSqlParser.Collection_method_callContext ctx) {
        if (exceptionPresent) {
            return;
        }

        for (int index = 0; index < ctx.getChildCount(); index++) {
            ParseTree child = ctx.getChild(index);
            // Only an empty argument list is changed: "v.EXTEND()" becomes "v.EXTEND(1)". The null
            // check covers EXTEND as the last child.
            if (child instanceof TerminalNodeImpl
                && FileUtility.toLower(child.getText()).equals("extend")
                && ctx.getChild(index + 1) != null) {
                Interval replaceInterval = new Interval(ctx.getChild(index + 1).getSourceInterval().a,
                    ctx.getSourceInterval().b);
                String extraString = oWriter.getText(replaceInterval);
                if (extraString.equals("()")) {
                    oWriter.replace(replaceInterval, "(1)");
                    break;
                }
            }
        }
    }

    /**
     * To handles assoc_array_type_def.
     * @param ctx the parse tree
     */
    @Override
    public void enterAssoc_array_type_def(final PlSqlParser.Assoc_array_type_defContext ctx) {
        if (exceptionPresent) {
            return;
        }

        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            // "TABLE OF NUMBER INDEX BY PLS_INTEGER" loses everything from INDEX onward.
            if (child instanceof TerminalNodeImpl
                    && FileUtility.toLower(child.getText()).equals("index")
                    && ctx.getChildCount() >= 1) {
                // Remove everything from the INDEX keyword to the end
                Interval replacementInterval = new Interval(child.getSourceInterval().a,
                    ctx.getChild(ctx.getChildCount() - 1).getSourceInterval().b);
                oWriter.replace(replacementInterval, "");
                break;
            }
        }
    }

    /**
     * To handle a General_element_part.
     * @param ctx the parse tree
     */
    @Override
    public void enterGeneral_element_part(final PlSqlParser.General_element_partContext ctx) {
        if (exceptionPresent) {
            return;
        }
        ParseTree childCtx = ctx.getChild(0);

        // Rebuilt on every call. Keys are lower-case function names, and values are their config
        // switches.
        HashMap<String, String> keywordFeatureMapping = new HashMap<>();
        keywordFeatureMapping.put("months_between", "sysfn_months_between");
        keywordFeatureMapping.put("add_months", "sysfn_add_months");
        keywordFeatureMapping.put("last_day", "sysfn_last_day");
        keywordFeatureMapping.put("regexp_replace", "sysfn_regexp_replace");
        keywordFeatureMapping.put("regexp_instr", "sysfn_regexp_instr");
        keywordFeatureMapping.put("regexp_substr", "sysfn_regexp_substr");
        keywordFeatureMapping.put("sys_guid", "sysfn_sys_guid");

        if (childCtx != null) {
            String childContextText = FileUtility.toLower(childCtx.getText());

            if (keywordFeatureMapping.containsKey(childContextText)
                    && (ConfigUtil.getConfigValue(
                    keywordFeatureMapping.get(childContextText), true))) {
                // Only the prefix is inserted, so ADD_MONTHS(d, 1) becomes
                // MIG_ORA_EXT.ADD_MONTHS(d, 1).
                oWriter.insertBefore(childCtx.getSourceInterval().a, "MIG_ORA_EXT.");
            }
        }

        if (!currentSchemaName.isEmpty()) {
            removeSchemaName(ctx);
        }
    }

    /**
     * To handles alter session parallel function.
     * @param ctx the parse tree
     */
    @Override
    public void enterAlter_session_parallel(final PlSqlParser.Alter_session_parallelContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("exec_alterSessionParallel", true)) {
            // Drops the whole statement at exitSingle_statement.
            commentStatement = true;
        }
    }

    /**
     * To handles parallel_enable_clause function.
     * @param ctx the parse tree
     */
    @Override
    public void enterParallel_enable_clause(final PlSqlParser.Parallel_enable_clauseContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("fn_parallel_enable", true)) {
            // Wraps the clause in a block comment rather than removing it.
            oWriter.insertBefore(ctx.getSourceInterval().a, "/*");
            oWriter.insertAfter(ctx.getSourceInterval().b, "*/");
        }
    }

    /**
     * To handles substr function.
     * @param ctx the parse tree
     */
    @Override
    public void enterSubstr(final PlSqlParser.SubstrContext ctx) {
        if (exceptionPresent) {
            return;
        }

        ParserRuleContext parent = ctx.getParent();
        replaceDBMSLOB(parent);
    }

    /**
     * Climbs from SUBSTR to an Id_expression preceded by "." and "dbms_lob", where dbms_lob is the
     * first child. A prefixed form such as SYS.DBMS_LOB does not match. Then, in the parent of that
     * Id_expression, a call with three arguments loses "dbms_lob.", its first argument is cast to
     * TEXT unless it starts with to_clob, and the second and third arguments are swapped. DBMS_LOB.SUBSTR(c, 10,
     * 1) becomes SUBSTR(CAST(c as TEXT), 1, 10).
     */
    private void replaceDBMSLOB(final ParserRuleContext parent) {
        boolean isDdbmslob = false;
        Interval replacementInterval = null;
        ParserRuleContext parentCtx = parent;
        while (parentCtx != null) {
            if (parentCtx instanceof PlSqlParser.Id_expressionContext) {
                ParseTree dotSibling = oWriter.getPreviousSibling(parentCtx);
                if (dotSibling != null && dotSibling.getText().equals(".")) {
                    ParseTree prePrevSibling = oWriter.getPreviousSibling(dotSibling);
                    if (prePrevSibling.getText().equalsIgnoreCase("dbms_lob")) {
                        ParseTree prevSibling = oWriter.getPreviousSibling(prePrevSibling);
                        if (prevSibling == null) {
                            prevSibling = prePrevSibling;
                            replacementInterval = new Interval(prevSibling.getSourceInterval().a,
                                dotSibling.getSourceInterval().b);
                            isDdbmslob = true;
                            break;
                        }
                    }
                }
            }
            parentCtx = parentCtx.getParent();
        }

        if (isDdbmslob) {
            parentCtx = parentCtx.getParent();
            for (int i = 0; i < parentCtx.getChildCount(); i++) {
                ParseTree child = parentCtx.getChild(i);
                // Arguments are read at children 1, 3 and 5, so more than five children are
                // required.
                if (child instanceof PlSqlParser.Function_argumentContext && child.getChildCount() > 5) {
                    oWriter.replace(replacementInterval, "");
                    int varIndex = 1;
                    ParseTree varCtx = child.getChild(varIndex);
                    if (!FileUtility.toLower(varCtx.getText()).startsWith("to_clob")) {
                        String substrArgument = oWriter.getText(varCtx.getSourceInterval());
                        oWriter.replace(varCtx.getSourceInterval(),
                            "CAST(" + substrArgument + " as TEXT)");
                    }
                    ParseTree srcLengthCtx = child.getChild(varIndex + 2);
                    // Both texts are read before either replace, so the swap uses the original
                    // values.
                    String srcLengthText = oWriter.getText(srcLengthCtx.getSourceInterval());

                    ParseTree destLengthCtx = child.getChild(varIndex + 4);
                    String destLengthText = oWriter.getText(destLengthCtx.getSourceInterval());

                    oWriter.replace(srcLengthCtx.getSourceInterval(), destLengthText);
                    oWriter.replace(destLengthCtx.getSourceInterval(), srcLengthText);
                    break;
                }
            }
        }
    }

    /**
     * To handles Table_ref_aux context.
     * @param ctx the parse tree
     */
    @Override
    public void enterTable_ref_aux(final PlSqlParser.Table_ref_auxContext ctx) {
        // remove the parentheses around the table name, if there is an alias outside of them
        // eg: SELECT * FROM (TABLE_NAME) ALIAS; -> SELECT * FROM TABLE_NAME ALIAS
        // this is for table name inside brackets
        if (exceptionPresent) {
            return;
        }
        Boolean migrateTableNameWithAliasInsideBrackets = ConfigUtil.getConfigValue("qry_tbl_alias_w_brackets_in_from_clause",
                true);

        if (migrateTableNameWithAliasInsideBrackets) {
            if (ctx.getChild(0) instanceof PlSqlParser.Table_ref_aux_internalContext) {
                ParseTree innerChild = ctx.getChild(0);
                String innerChildText = oWriter.getText(innerChild.getSourceInterval());
                // if the innerChildText starts with '(' and ends with ')', replace the parentheses with spaces
                int sizeChild = 3;
                // The three children are the opening parenthesis, the table reference and the
                // closing parenthesis. The parentheses become spaces so neighbouring tokens stay
                // apart: "FROM (EMP) E" becomes "FROM  EMP  E".
                if (innerChild.getChild(1) instanceof PlSqlParser.Table_refContext
                    && innerChild.getChildCount() == sizeChild && innerChildText.startsWith("(")
                        && innerChildText.endsWith(")")) {
                    oWriter.replace(innerChild.getChild(0).getSourceInterval(), " ");
                    oWriter.replace(innerChild.getChild(innerChild.getChildCount() - 1).getSourceInterval(),
                        " ");
                }
            }
        }
    }

    /**
     * To handles OVER keyword in the over clause.
     * @param ctx the parse tree
     */
    @Override
    public void enterOver_clause_keyword(final PlSqlParser.Over_clause_keywordContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("sysfn_ratio_to_report", true)
                && FileUtility.toLower(oWriter.getText(ctx.getSourceInterval()))
                .equals("ratio_to_report")) {
            ParseTree parent = ctx.getParent();
            if (parent instanceof PlSqlParser.Other_functionContext
                    && parent.getChild(1) instanceof PlSqlParser.Function_argument_analyticContext
                    && parent.getChild(1).getChildCount() > 1
                    && parent.getChildCount() > 2) {

                int childNumForOverClause = 2;
                String argument = oWriter.getText(parent.getChild(1).getChild(1).getSourceInterval());
                String overClauseStr = oWriter.getText(parent.getChild(childNumForOverClause).getSourceInterval());
                // RATIO_TO_REPORT(x) OVER (...) becomes ((x) / NULLIF(SUM(x) OVER (...),0)).
                // NULLIF yields NULL instead of dividing by zero when the sum is 0.
                String ratioToReportStr = "((" + argument + ") / NULLIF(SUM(" + argument + ") "
                    + overClauseStr + ",0))";

                oWriter.replace(parent.getSourceInterval(), ratioToReportStr);
            }
        }
    }

    /**
     * To handles a routine name.
     * @param ctx the parse tree
     */
    @Override
    public void enterRoutine_name(final PlSqlParser.Routine_nameContext ctx) {
        if (exceptionPresent) {
            return;
        }

        String contextText = FileUtility.toLower(ctx.getText());
        if (contextText.endsWith("dbms_lob.createtemporary")
                && ConfigUtil.getConfigValue("sysfn_dbms_lob_createtemporary", true)
                && ctx.getParent() != null) {
            // ctx.parent is general_element_part
            // ctx.parent.parent is statement or procedure_call
            ParseTree parent = ctx.getParent().getParent();
            // The call's statement and its next sibling are commented together.
            if (parent instanceof PlSqlParser.StatementContext) {
                ParseTree nextSibling = oWriter.getNextSibling(parent);
                Interval interval = new Interval(parent.getSourceInterval().a, nextSibling.getSourceInterval().b);
                oWriter.commentStatement(interval.a, interval.b);
            }
        }

        if (ctx.getChildCount() > 1 && contextText.endsWith("dbms_lob.freetemporary")
                && ConfigUtil.getConfigValue("sysfn_dbms_lob_freetemporary", true)
                && oWriter.getNextSibling(ctx).getChildCount() > 1) {
            ParserRuleContext parentCtx = ctx.getParent();
            String paramStr = oWriter.getText(oWriter.getNextSibling(ctx)
                    .getChild(1).getSourceInterval());
            if (parentCtx != null) {
                oWriter.replace(parentCtx.getSourceInterval(), "/*" + oWriter.getText(parentCtx.getSourceInterval())
                        + "*/ " + paramStr + " :=NULL");
            }
        }

        if (!currentSchemaName.isEmpty()) {
            removeSchemaName(ctx);
        }
    }

    /**
     * A parameter takes its name, its type and, from any other child, its mode, with the last such
     * child winning. A declaration takes the identifier and type of each variable declaration in
     * the declare section.
     */
    private void addVariablesForProcedure(final ParseTree procedureBodyContext,
                                          final ProcedureInformation procInfo) {
        String variableName = "";
        String variableType = "";
        String inOutType = null;

        for (int i = 0; i < procedureBodyContext.getChildCount(); i++) {
            ParseTree child = procedureBodyContext.getChild(i);
            if (child instanceof PlSqlParser.ParameterContext) {
                for (int j = 0; j < child.getChildCount(); j++) {
                    ParseTree parameterChild = child.getChild(j);
                    if (parameterChild instanceof PlSqlParser.Parameter_nameContext) {
                        variableName = parameterChild.getText();
                    } else if (parameterChild instanceof PlSqlParser.Type_specContext) {
                        variableType = parameterChild.getText();
                    } else {
                        inOutType = parameterChild.getText();
                    }
                }
                procInfo.addVariableForProcedure(variableName, variableType, "PARAMETER", inOutType);
            } else if (child instanceof PlSqlParser.Seq_of_declare_specsContext) {
                for (int j = 0; j < child.getChildCount(); j++) {
                    ParseTree variableDeclarationChild = child.getChild(j).getChild(0);
                    if (variableDeclarationChild instanceof PlSqlParser.Variable_declarationContext) {
                        for (int k = 0; k < variableDeclarationChild.getChildCount(); k++) {
                            ParseTree varInfoChild = variableDeclarationChild.getChild(k);
                            if (varInfoChild instanceof PlSqlParser.IdentifierContext) {
                                variableName = varInfoChild.getText();
                            } else if (varInfoChild instanceof PlSqlParser.Type_specContext) {
                                variableType = varInfoChild.getText();
                            }
                        }
                        procInfo.addVariableForProcedure(variableName, variableType, "DECLARATION", null);
                    }
                }
            }
        }
    }

    /**
     * To handles Procedure Body.
     * @param ctx the parse tree
     */
    @Override
    public void enterProcedure_body(final PlSqlParser.Procedure_bodyContext ctx) {
        if (exceptionPresent) {
            return;
        }
        String procedureName = "";
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.IdentifierContext && child.getChildCount() > 0) {
                procedureName = child.getChild(0).getText();
                currentObjectName = procedureName;
                objectType = PROCEDURE;
                break;
            }
        }

        addVariablesForPLObject(procedureName, ctx);
    }

    /**
     * The same variables are registered under both "name:NESTEDCHILD" and "name:NESTEDPARENT" when
     * those entries exist. A missing map or entry records nothing.
     */
    private void addVariablesForPLObject(final String plObjectName, final ParserRuleContext ctx) {
        if (null == fileProcInfo) {
            return;
        }
        ProcedureInformation procInfo = fileProcInfo.get(plObjectName.concat(":").concat("NESTEDCHILD"));
        if (null != procInfo) {
            addVariablesForProcedure(ctx, procInfo);
        }
        procInfo = fileProcInfo.get(plObjectName.concat(":").concat("NESTEDPARENT"));
        if (null != procInfo) {
            addVariablesForProcedure(ctx, procInfo);
        }
    }

    /**
     * For an identifier not declared in the current nested child, climbs the chain of enclosing
     * objects through getDependentProcedures. At the first parent that declares it, the variable
     * is added as a parameter to both parent and child. It is also declared in the child with mode
     * INOUT and a scope taken before the first ":", which is empty when there is no colon. Once
     * added, the next lookup finds it at once, so each name is registered once per child. The
     * climb stops when no NESTEDCHILD entry exists for the next level.
     */
    private void checkForParentObjectVariable(final String objectName, final String variableName) {
        if (null == fileProcInfo) {
            return;
        }
        ProcedureInformation procInfo = fileProcInfo.get(objectName.concat(":").concat("NESTEDCHILD"));
        if (null == procInfo) {
            return;
        }
        VariableDefinition varInfo = procInfo.getVariable(variableName);
        if (null != varInfo) {
            return;
        }
        ProcedureInformation childInfo = procInfo;
        // Keys take the form "<object>:NESTEDPARENT". A child whose getDependentProcedures() is
        // "outer" looks up "outer:NESTEDPARENT".
        ProcedureInformation parentInfo = fileProcInfo.get(procInfo.getDependentProcedures()
                .concat(":").concat("NESTEDPARENT"));
        while (null != parentInfo) {
            varInfo = parentInfo.getVariable(variableName);
            if (null != varInfo) {
                String procedureName = procInfo.getProcedureName().split(":")[0];
                parentInfo.addParametersForProcedure(procedureName, varInfo);
                procInfo.addParametersForProcedure(procedureName, varInfo);
                String variableScope = "";
                if (varInfo.getVariableScope().contains(":")) {
                    variableScope = varInfo.getVariableScope().split(":")[0];
                }
                procInfo.addVariableForProcedure(variableName, varInfo.getVariableType(), variableScope, "INOUT");
                return;
            } else {
                childInfo = fileProcInfo.get(childInfo.getDependentProcedures().concat(":")
                        .concat("NESTEDCHILD"));
                if (null == childInfo) {
                    return;
                }
                parentInfo = fileProcInfo.get(childInfo.getDependentProcedures().concat(":")
                        .concat("NESTEDPARENT"));
            }

        }

    }

    /**
     * To exit a Procedure Body.
     * @param ctx the parse tree
     */
    @Override
    public void exitProcedure_body(final PlSqlParser.Procedure_bodyContext ctx) {
        currentObjectName = "";
        objectType = -1;
    }

    /**
     * To handles function body.
     * @param ctx the parse tree
     */
    @Override
    public void enterFunction_body(final PlSqlParser.Function_bodyContext ctx) {
        if (exceptionPresent) {
            return;
        }

        String procedureName = "";
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.IdentifierContext && child.getChildCount() > 0) {
                procedureName = child.getChild(0).getText();
                currentObjectName = procedureName;
                objectType = FUNCTION;
                break;
            }
        }

        addVariablesForPLObject(procedureName, ctx);

    }

    /**
     * To exit a function body.
     * @param ctx the parse tree
     */
    @Override
    public void exitFunction_body(final PlSqlParser.Function_bodyContext ctx) {
        currentObjectName = "";
        objectType = -1;
    }

    /**
     * Enters regular id.
     * @param ctx the parse tree
     */
    @Override
    public void enterRegular_id(final PlSqlParser.Regular_idContext ctx) {
        // There is no parse-error check, so every regular identifier is looked up. That includes
        // identifiers outside procedures, where currentObjectName is empty.

        String variableName = ctx.getText();
        checkForParentObjectVariable(currentObjectName, variableName);
    }

    /**
     * To parse outer join syntax.
     * @param ctx the parse tree.
     */
    @Override
    public void enterOuter_join_sign(final PlSqlParser.Outer_join_signContext ctx) {
        if (exceptionPresent) {
            return;
        }
        Boolean outerJoinSwitch = ConfigUtil.getConfigValue("opr_outerJoin", true);

        if (outerJoinSwitch) {
            OuterJoinParseClass joinParseClass = new OuterJoinParseClass(oWriter);
            joinParseClass.handleOuterJoin(ctx);
        }
    }

    /**
     * This method adds subquery for update rownum.
     * Format of Oracle update with rownum.
     * UPDATE  [table_name]  set  [set_item]  WHERE ROWNUM =1 AND [conditions];
     * Format of GaussDB.
     * UPDATE  [table_name]  set  [set_item] WHERE  (xc_node_id, ctid) in (SELECT xc_node_id,ctid from [table_name]
     * WHERE ROWNUM = 1 AND [conditions]);
     * @param ctx the parse tree.
     */
    @Override
    public void enterUpdate_statement(final PlSqlParser.Update_statementContext ctx) {
        if (exceptionPresent) {
            return;
        }
        SelectParseClass selectParser = new SelectParseClass();
        //Table Name
        String tableName = null;
        //Where Clause Context
        ParseTree whereClause = null;
        //Where clause replacement string
        String whereClauseReplacementString = null;


        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.Where_clauseContext) {
                whereClause = child;
                //Handle rownum keyword in the where clause
                if (tableName == null || !ConfigUtil.getConfigValue("rownum", true)) {
                    return;
                }
                // The where clause is rewritten first and then wrapped, giving WHERE (xc_node_id,
                // ctid) IN (SELECT xc_node_id, ctid FROM t <where text>). The insertions use the
                // original interval bounds, so they surround any replacement text.
                whereClauseReplacementString = selectParser.parseWhereClauseForRowNum(
                        oWriter,
                        (ParserRuleContext) child);

                if (whereClauseReplacementString == null) {
                    return;
                }
                //Replace the where clause with the new string
                oWriter.replace(child.getSourceInterval(), whereClauseReplacementString);

                //Add ) after the WHERE Context or after the repalcement string
                //add subquery after replacing the where clause
                oWriter.insertAfter(
                        whereClause.getSourceInterval().b,
                        ")");
                oWriter.insertBefore(
                        whereClause.getSourceInterval().a,
                        " WHERE (xc_node_id, ctid) IN (SELECT xc_node_id, ctid FROM " + tableName + " ");
            } else if (child instanceof PlSqlParser.General_table_refContext) {
                // The table reference must come before the WHERE clause to be known when that
                // clause is reached.
                tableName = oWriter.getText(child.getSourceInterval());
            }
        }
    }

    /**
     * This method adds subquery for delete rownum.
     * Format of Oracle delete with rownum.
     * DELETE FROM [table_name] WHERE ROWNUM =1 AND [conditions];
     * Format of GaussDB.
     * DELETE FROM [table_name] WHERE (xc_node_id, ctid) IN (SELECT xc_node_id, ctid FROM [table_name] WHERE
     * ROWNUM = 1 AND [conditions]);
     * @param ctx the parse tree.
     */
    @Override
    public void enterDelete_statement(final PlSqlParser.Delete_statementContext ctx) {
        if (exceptionPresent) {
            return;
        }
        SelectParseClass selectParser = new SelectParseClass();
        //Table Name
        String tableName = null;
        //Where Clause Context
        ParseTree whereClause = null;
        //Where clause replacement string
        String whereClauseReplacementString = null;


        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof PlSqlParser.Where_clauseContext) {
                whereClause = child;
                //Handle rownum keyword in the where clause
                if (tableName == null || !ConfigUtil.getConfigValue("rownum", true)) {
                    return;
                }
                whereClauseReplacementString = selectParser.parseWhereClauseForRowNum(
                        oWriter,
                        (ParserRuleContext) child);

                if (whereClauseReplacementString == null) {
                    return;
                }
                //Replace the where clause with the new string
                oWriter.replace(child.getSourceInterval(), whereClauseReplacementString);

                //Add ) after the WHERE Context or after the repacement string
                oWriter.insertAfter(whereClause.getSourceInterval().b, ")");
                oWriter.insertBefore(
                        whereClause.getSourceInterval().a,
                        " WHERE (xc_node_id, ctid) IN (SELECT xc_node_id, ctid FROM " + tableName + " ");
            } else if (child instanceof PlSqlParser.Delete_from_clauseContext
                    && child.getChild(child.getChildCount() - 1) instanceof PlSqlParser.General_table_refContext) {
                // The last child of the DELETE FROM clause is the table reference.
                tableName = oWriter.getText(child.getChild(child.getChildCount() - 1).getSourceInterval());
            }
        }
    }

    /**
     * Strips the first child and the token after it when the first child equals the remembered
     * schema, ignoring case and double quotes. With schema HR, '"hr".f' loses '"hr".'.
     */
    private void removeSchemaName(final ParserRuleContext node) {
        String pkgNamingConfValue = ConfigUtil.getConfigValue("pkg_naming", "MERGE_PACKAGE");
        if ("REMOVE_SCHEMA".equalsIgnoreCase(pkgNamingConfValue) && node.getChildCount() > 0) {
            ParseTree childCtx = node.getChild(0);
            String text = childCtx.getText().replace("\"", "");
            String currentSchemaWOQuotes = currentSchemaName.replace("\"", "");
            if (currentSchemaWOQuotes.equalsIgnoreCase(text) && node.getChildCount() > 1) {
                ParseTree childAfter = node.getChild(1);
                removeSchemaName(childCtx, childAfter);
            }
        }
    }

    private void removeSchemaName(ParseTree childCtx, ParseTree childAfter) {
        oWriter.replace(childCtx.getSourceInterval(), "");
        oWriter.replace(childAfter.getSourceInterval(), "");
    }

    /**
     * To handles the supplemental logging props for create_table statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterSupplemental_logging_props(final PlSqlParser.Supplemental_logging_propsContext ctx) {
        if (exceptionPresent) {
            return;
        }

        // Only forms whose child 2 starts with DATA inside CREATE TABLE are commented, together
        // with the preceding comma.
        if (ConfigUtil.getConfigValue("tbl_supplementalLogData", true)
                && ctx.getChildCount() > 2
                && ctx.getChild(2).getText().toLowerCase(Locale.ROOT).startsWith("data")
                && oWriter.getUnitStatementChild(ctx) instanceof PlSqlParser.Create_tableContext) {
            oWriter.commentStatementAndPreviousSibling(ctx, ",");
        }
    }

    /**
     * To handles the using index clause for create_table statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterUsing_index_clause(final PlSqlParser.Using_index_clauseContext ctx) {
        if (exceptionPresent) {
            return;
        }

        Boolean usingIndexSwitch = ConfigUtil.getConfigValue("cons_inline_usingIndex", true);

        if (usingIndexSwitch) {
            // Only a USING INDEX clause inside CREATE TABLE is changed.
            ParseTree createTableStatement = oWriter.getUnitStatementChild(ctx);
            if (createTableStatement == null) {
                return;
            } else if (!(createTableStatement instanceof PlSqlParser.Create_tableContext)) {
                return;
            }

            int indexNum = 2;
            if (ctx.getChildCount() > indexNum) {

                // The comment opens at child 2, after USING INDEX. When the parent's second child
                // is ENABLE, it closes after the whole parent so that ENABLE is hidden too.
                oWriter.insertBefore(ctx.getChild(indexNum).getSourceInterval().a, "/*");
                if (ctx.getParent() != null && ctx.getParent().getChildCount() > 1
                        && FileUtility.toLower(ctx.getParent().getChild(1).getText()).equals("enable")) {
                    oWriter.insertAfter(ctx.getParent().getSourceInterval().b, "*/");
                } else {
                    oWriter.insertAfter(ctx.getSourceInterval().b, "*/");
                }
            }
            // else just return for not having any index.
        }
    }

    /**
     * To change pls_integer to integer.
     * @param ctx the parse tree
     */
    @Override
    public void enterType_spec(final PlSqlParser.Type_specContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("typ_pls_integer", true)
                && ctx.getText().toLowerCase(Locale.ROOT).equals("pls_integer")) {
            // Matches only the whole type text PLS_INTEGER, in any case.
            oWriter.replace(ctx.getSourceInterval(), "INTEGER");
        }
    }

    /**
     * To handles user env.
     * @param ctx the parse tree
     */
    @Override
    public void enterUser_env(final PlSqlParser.User_envContext ctx) {
        if (exceptionPresent) {
            return;
        }

        int argumentCount = 3;
        Boolean userEnvSwitch = ConfigUtil.getConfigValue("sysfn_userenv", true);
        if (userEnvSwitch) {
            ParserRuleContext parentTempCtx = ctx.getParent();

            //Traverse to General Element Part Context
            for (int i = 1; i <= argumentCount; i++) {
                // Four levels above the USERENV node is expected to be the call's
                // General_element_part. Climbing stops at the root.
                if (parentTempCtx != null) {
                    parentTempCtx = parentTempCtx.getParent();
                }
            }

            if (parentTempCtx instanceof PlSqlParser.General_element_partContext
                    && parentTempCtx.getChildCount() > 1
                    && parentTempCtx.getChild(1).getChildCount() > 1) {

                //get argument test
                ParseTree argumentTemp = parentTempCtx.getChild(1).getChild(1);
                //Check to make sure argument is present and is enclosed in quotes
                if (argumentTemp instanceof PlSqlParser.ArgumentContext
                        && parentTempCtx.getChild(1).getChildCount() == argumentCount
                        && argumentTemp.getText().length() > 1
                        && argumentTemp.getText().substring(0, 1).equals("'")
                        && argumentTemp.getText().substring(argumentTemp.getText().length() - 1).equals("'")) {

                    prefixSupportedUserEnv(ctx, argumentTemp);
                }
            }
        }
    }

    /**
     * Only the listed arguments are redirected, so USERENV('SID') becomes
     * MIG_ORA_EXT.USERENV('SID').
     */
    private void prefixSupportedUserEnv(ParserRuleContext node, ParseTree argumentTemp) {
        //Ignore Quotes
        String argument = argumentTemp.getText().substring(1, argumentTemp.getText().length() - 1);

        //Supported keywords [SID, INSTANCE, CLIENT_INFO, ENTRYID, ISDBA, LANG, LANGUAGE, SESSIONID, TERMINAL]
        if (argument.equalsIgnoreCase("SID")
                || argument.equalsIgnoreCase("INSTANCE")
                || argument.equalsIgnoreCase("CLIENT_INFO")
                || argument.equalsIgnoreCase("ENTRYID")
                || argument.equalsIgnoreCase("ISDBA")
                || argument.equalsIgnoreCase("LANG")
                || argument.equalsIgnoreCase("LANGUAGE")
                || argument.equalsIgnoreCase("SESSIONID")
                || argument.equalsIgnoreCase("TERMINAL")) {
            oWriter.insertBefore(node.getSourceInterval().a, "MIG_ORA_EXT.");
        }
    }

    /**
     * To handles utl_file.
     * @param ctx the parse tree
     */
    @Override
    public void enterUtl_file(final PlSqlParser.Utl_fileContext ctx) {
        if (exceptionPresent) {
            return;
        }

        Boolean utlFileSwitch = ConfigUtil.getConfigValue("syspkg_utl_file", true);
        if (utlFileSwitch) {
            // A bare SYS.UTL_FILE becomes UTL_FILE. Otherwise, four levels up, the leading SYS and
            // dot are removed, so SYS.UTL_FILE.FOPEN(...) becomes UTL_FILE.FOPEN(...).
            if (FileUtility.toLower(ctx.getText()).equals("sys.utl_file")) {
                oWriter.replace(ctx.getSourceInterval(), "UTL_FILE");
            } else {
                ParserRuleContext parentStatementCtx = ctx.getParent();
                //Traverse to General Element Part Context
                for (int i = 1; i <= 3; i++) {
                    if (parentStatementCtx != null) {
                        parentStatementCtx = parentStatementCtx.getParent();
                    }
                }

                if (parentStatementCtx != null) {
                    if (FileUtility.toLower(parentStatementCtx.getText())
                            .startsWith("sys.utl_file")) {
                        if (parentStatementCtx instanceof PlSqlParser.Routine_nameContext
                                && parentStatementCtx.getChildCount() >= 1) {
                            oWriter.replace(parentStatementCtx.getSourceInterval().a,
                                    parentStatementCtx.getChild(1).getSourceInterval().b, "");
                        } else if (parentStatementCtx instanceof PlSqlParser.General_elementContext) {
                            oWriter.replace(parentStatementCtx.getChild(0).getSourceInterval().a,
                                    parentStatementCtx.getChild(0).getChild(1).getSourceInterval().b, "");
                        }
                    }
                }
            }
        }
    }

    /**
     * To add parentheses to procedure calls without parameters
     * @param ctx the parse tree
     */
    @Override
    public void enterFunction_call(final PlSqlParser.Function_callContext ctx) {
        if (exceptionPresent) {
            return;
        }

        Boolean procedureCallSwitch = ConfigUtil.getConfigValue("sp_call_wo_param", true);
        if (procedureCallSwitch) {
            // A one-child call has no argument list, so "()" is appended.
            if (ctx.getChildCount() == 1) {
                oWriter.insertAfter(ctx.getSourceInterval().b, "()");
            }
        }
    }

    /**
     * To handles '/' at the end of the create view statement
     * @param ctx the parse tree
     */
    @Override
    public void enterSql_plus_command(final PlSqlParser.Sql_plus_commandContext ctx) {
        if (exceptionPresent) {
            return;
        }
        if (ConfigUtil.getConfigValue("opr_forwardSlash_at_vw_end", true)) {
            // A "/" after a CREATE VIEW statement becomes ";" and a line break.
            ParseTree singleStatement = oWriter.getPreviousSibling(ctx.getParent());
            if ("/".equals(ctx.getText())
                    && singleStatement != null
                    && singleStatement.getChild(0).getChildCount() >= 1
                    && singleStatement.getChild(0).getChild(0) instanceof PlSqlParser.Create_viewContext) {
                oWriter.replace(ctx.getSourceInterval(), ";" + System.lineSeparator());
            }
        }
    }

    /**
     * To handles having clause and group by clause
     * @param ctx the parse tree
     */
    @Override
    public void enterHaving_clause(final PlSqlParser.Having_clauseContext ctx) {
        if (exceptionPresent) {
            return;
        }

        Boolean qryOrderForHavingAndGroupbyClauseSwitch =
                ConfigUtil.getConfigValue("qry_order_for_having_groupBy_clause", true);
        if (qryOrderForHavingAndGroupbyClauseSwitch
                && ctx.getParent() != null
                && ctx.getParent().getChildCount() > 1) {
            // When child 1 of the parent is a GROUP BY without HAVING, the two texts are swapped:
            // "HAVING COUNT(*) > 1 GROUP BY a" becomes "GROUP BY a HAVING COUNT(*) > 1". Both
            // texts are read before either replace.
            ParseTree groupByWithoutHavingCtx = ctx.getParent().getChild(1);
            String groupByWithoutHavingStatement = oWriter.getText(groupByWithoutHavingCtx.getSourceInterval());
            String havingStatement = oWriter.getText(ctx.getSourceInterval());

            if (groupByWithoutHavingCtx instanceof PlSqlParser.Group_by_without_havingContext) {
                oWriter.replace(groupByWithoutHavingCtx.getSourceInterval(), havingStatement);
                oWriter.replace(ctx.getSourceInterval(), groupByWithoutHavingStatement);
            }
        }
    }

    /**
     * To handles alter session parallel inside execute immediate
     * @param ctx the parse tree
     */
    @Override
    public void enterExecute_immediate(final PlSqlParser.Execute_immediateContext ctx) {
        if (exceptionPresent) {
            return;
        }

        if (ConfigUtil.getConfigValue("exec_alterSessionParallel", true)) {
            int expressionCount = 2;
            String executeImmediateStatement;
            String alterSessionStatement;
            String newAlterSessionStatement;

            //Create Pattern
            //alter[COMMENT]session[COMMENT]Xxxxxx[COMMENT]parallel[COMMENT](Number[COMMENT])
            Pattern parallelPat = Pattern
                    .compile("alter\\s*session\\s*(enable|disable|force)\\s*parallel\\s*(dml|ddl|query)\\s*"
                            + "(parallel\\s*[0-9]+)?", Pattern.CASE_INSENSITIVE);

            executeImmediateStatement = ctx.getText();

            if (FileUtility.toLower(executeImmediateStatement).startsWith("execute")
                    && ctx.getChildCount() > 2) {
                // Child 2 follows EXECUTE and IMMEDIATE. Single quotes are removed first, so a
                // quoted statement is matched by its content.
                alterSessionStatement = oWriter.getText(ctx.getChild(expressionCount).getSourceInterval());
                //Remove all quotes
                newAlterSessionStatement = alterSessionStatement.replaceAll("'", "");
                newAlterSessionStatement = newAlterSessionStatement
                        .replaceAll(System.lineSeparator() + "*", "");
                Matcher alterSessionMatch = parallelPat.matcher(FileUtility.toLower(newAlterSessionStatement));

                //Check if any alter session match exist
                while (alterSessionMatch.find()) {
                    //Comment the entire statement
                    oWriter.commentStatement(ctx.getSourceInterval().a, ctx.getSourceInterval().b + 1);
                }
            }
        }
    }

    /**
     * To handles Function Based Indexes for case and decode statements.
     *
     * Adds parentheses around the index expression if it begins with a case or decode expression
     * and is not already enclosed in parentheses, e.g.
     * create index idx on table_1((((case when a =1 then 1 else 2 end))));
     * Oracle allows multiple and stacked parentheses for this case statement.
     * @param ctx the parse tree
     */
    @Override
    public void enterIndex_expr(final PlSqlParser.Index_exprContext ctx) {
        ParseTree childCtx = null;
        String text = "";
        if (exceptionPresent) {
            return;
        }

        text = ctx.getText();
        if (ctx.getChildCount() > 0) {
            childCtx = ctx.getChild(0);
        }

        // The test looks at text only: any expression that starts with "(" and ends with ")" is
        // left unchanged.
        if (text.startsWith("(") && text.endsWith(")")) {
            return;
        }

        // Follows the first-child chain downward. The first CASE or DECODE found wraps the whole
        // expression in one more pair of parentheses.
        while (childCtx != null) {

            if (ConfigUtil.getConfigValue("idx_functionBasedIndexes_caseExp", true)) {
                if (childCtx instanceof PlSqlParser.Case_statementContext) {
                    oWriter.insertBefore(ctx.getSourceInterval().a, "(");
                    oWriter.insertAfter(ctx.getSourceInterval().b, ")");
                    return;
                }
            }

            if (ConfigUtil.getConfigValue("idx_functionBasedIndexes_decode", true)) {
                if (childCtx instanceof PlSqlParser.String_functionContext) {
                    if (childCtx.getChild(0).getText().equalsIgnoreCase("decode")) {
                        oWriter.insertBefore(ctx.getSourceInterval().a, "(");
                        oWriter.insertAfter(ctx.getSourceInterval().b, ")");
                        return;
                    }
                }
            }

            // A leaf ends the search.
            if (childCtx.getChildCount() <= 0) { // Do not want this code to go into an infinite loop.
                return;
            }
            childCtx = childCtx.getChild(0);
        }
    }


}
