package com.huawei.migration;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Holds the results of parsing one select statement. Buffers and the alias list only grow, and the
 * rownum positions carry over between calls, so each statement needs a new instance.
 */
class SelectParseClass {
    private final StringBuffer selectList = new StringBuffer();
    private final StringBuffer selectWithoutKeyword = new StringBuffer();
    private final List<String> aliasList = new ArrayList<>();
    private String withClause = null;
    /**
     * Index of the right operand of a relational node whose children are left, operator, right:
     * rightOperandIndex - i gives child 2 when i is 0, and child 0 when i is 2.
     */
    private final int rightOperandIndex = 2;
    private int rownumIndex = 0;
    private int rownumAfterWhere = 0;
    private ParseTree whereClauseWithRownum = null;
    private String whereClause = null;

    /**
     * This method is used to parse select statement and get
     * with clause, alias list, select all statement and select list
     *
     * @param oWriter, selectStatement
     */
    public void parseSelect(OutputWriter oWriter, ParseTree selectStatement) {
        // Only a subquery whose first child is a query block is handled. Otherwise nothing is
        // recorded: both text getters return empty strings and getWithClause returns null.
        if (selectStatement.getChild(0) instanceof PlSqlParser.SubqueryContext && selectStatement.getChild(0).getChild(0) instanceof PlSqlParser.Query_blockContext) {
            ParseTree selectQueryBlock = selectStatement.getChild(0).getChild(0);
            //to get the aliases from the FROM clause of select query block
            getSelectAliases(selectQueryBlock);
            Interval tempInterval = null;
            for (int i = 0; i < selectQueryBlock.getChildCount(); i++) {
                ParseTree child = selectQueryBlock.getChild(i);
                if ((FileUtility.toLower(child.getText())).equals("select")) {
                    // The span runs from the token after SELECT to the end of the query block's
                    // last child, so FROM, WHERE and later clauses are included.
                    tempInterval = new Interval(child.getSourceInterval().b + 1, selectQueryBlock.getChild(selectQueryBlock.getChildCount() - 1).getSourceInterval().b);
                    selectWithoutKeyword.append(oWriter.getText(tempInterval));
                }
            }
            //to append the select statement from the selectQueryBlock to select list
            for (int i = 0; i < selectQueryBlock.getChildCount(); i++) {
                ParseTree child = selectQueryBlock.getChild(i);
                if (child instanceof PlSqlParser.Subquery_factoring_clauseContext) {
                    //is there a with clause. Then keep a copy
                    withClause = oWriter.getText(child.getSourceInterval());
                }
                // Called for every child, but only a select list produces output.
                getAliases(oWriter, child);
            }
        }
    }

    /**
     * This method is used to get aliases from select query
     * and append the result to select list
     *
     * @param oWriter, child
     */
    private void getAliases(OutputWriter oWriter, ParseTree child) {
        if (child instanceof PlSqlParser.Select_listContext) {
            //to check if a comma separator is needed after the current item
            Boolean appendComma = false;
            //to get / append the select statement from the selectQueryBlock to select list
            for (int jIndex = 0; jIndex < child.getChildCount(); jIndex++) {
                ParseTree tempChild = child.getChild(jIndex);
                if (tempChild instanceof PlSqlParser.ExpressionContext) {
                    //If jIndex is last or if next column is alias then select only this branch
                    if ((jIndex == child.getChildCount() - 1 || !(child.getChild(jIndex + 1) instanceof PlSqlParser.Column_aliasContext))) {
                        String tempChildStr = oWriter.getText(tempChild.getSourceInterval());
                        //to check if table name or alias is present before the column
                        if (tempChildStr.contains(".") && aliasList.size() != 0) {
                            Boolean added = false;
                            for (String alias : aliasList) {
                                // Prefix match on alias plus dot, with the first alias in FROM
                                // order winning. With alias "t." the column "t.col" becomes "col".
                                if (tempChildStr.startsWith(alias)) {
                                    String tempStringWithoutAlias = tempChildStr.substring(alias.length());
                                    selectList.append(tempStringWithoutAlias);
                                    added = true;
                                    break;
                                }
                            }
                            if (!added) {
                                selectList.append(tempChildStr);
                            }
                        }
                        else {
                            selectList.append(tempChildStr);
                        }
                        appendComma = true;
                    }
                }
                //If it is alias then every one of then should be separated by comma
                if (tempChild instanceof PlSqlParser.Column_aliasContext) {
                    selectList.append(oWriter.getText(tempChild.getSourceInterval()));
                    appendComma = true;
                }
                // No separator is ever added after the last child, and the flag resets once used.
                if(appendComma && jIndex != child.getChildCount()-1) {
                    selectList.append(", ");
                    appendComma = false;
                }
            }
        }
    }

    /**
     * This method will return the SelectList from a select Statement
     * @return SelectList
     */
    public String getSelectList() {
        return (selectList.toString());
    }

    /**
     * This method will return the select statement without the select keyword
     * @return select statement without the select keyword
     */
    public String getAllSelectStatementWithOutSelect() {
        return (selectWithoutKeyword.toString());
    }

    /**
     * This method will return with clause
     */
    public String getWithClause() {
        return (withClause);
    }

    /**
     * This method is used to get aliases from select query
     *
     * @param selectStatement
     */
    private void getSelectAliases(ParseTree selectStatement) {
        for (int i = 0; i < selectStatement.getChildCount(); i++) {
            ParseTree child = selectStatement.getChild(i);
            if (child instanceof PlSqlParser.From_clauseContext) {
                for (int j = 0; j < child.getChildCount(); j++) {
                    ParseTree tempChild = child.getChild(j);
                    if (tempChild instanceof PlSqlParser.Table_refContext) {
                        ParseTree tableRefAuxChild = tempChild.getChild(0);
                        // A table reference with a single child carries no alias.
                        if ((tableRefAuxChild instanceof PlSqlParser.Table_ref_auxContext) && (tableRefAuxChild.getChildCount() != 1)) {
                            for (int k = 0; k < tableRefAuxChild.getChildCount(); k++) {
                                ParseTree aliasChild = tableRefAuxChild.getChild(k);
                                if (aliasChild instanceof PlSqlParser.Table_aliasContext) {
                                    // Stored with a trailing dot, so only "alias." prefixes are
                                    // stripped, not bare names.
                                    aliasList.add(aliasChild.getText() + ".");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Return the alias list
     *
     * @return the aliaseList
     */
    public List<String> getAliasList() {
        // Returns the internal list itself, not a copy.
        return aliasList;
    }

    /**
     * This method is used to parse the where clause and
     * parse the rownum expressions
     *
     * @param oWriter  - to get the text parsed till now
     * @param whereClauseCtx - where clause context
     * @return whereClause
     */
    public String parseWhereClauseForRowNum(OutputWriter oWriter, ParserRuleContext whereClauseCtx) {
        String rownumText = null;
        whereClauseWithRownum = whereClauseCtx;
        // Child 0 is the WHERE keyword and child 1 the condition. Any other shape returns null.
        ParseTree expressionChild = whereClauseCtx.getChild(1);
        if (expressionChild instanceof PlSqlParser.ExpressionContext) {
            expressionChild = expressionChild.getChild(0);
            rownumText = migrateRownumExpression(oWriter, expressionChild);
        }
        return (rownumText);
    }

    /**
     * This method is used to parse the rownum expressions
     *
     * @param oWriter  - to get the text parsed till now
     * @param logicalExpChildInput - logical expression parse tree of where clause
     * @return whereClause with the rownum condition replaced by a limit
     */
    private String migrateRownumExpression(OutputWriter oWriter, ParseTree logicalExpChildInput) {
        ParseTree rownumExp = null;
        ParseTree logicalExpressionChild = null;
        ParseTree logicalOpBeforeRownum = null;
        ParseTree logicalOpAfterRownum = null;
        String replacement = null;
        int startIndex = 0;
        int lastIndex = 0;
        ParseTree logicalExpChild = logicalExpChildInput;
        // The working text is the whole where clause, WHERE keyword included, and that is what
        // gets returned.
        whereClause = oWriter.getText(whereClauseWithRownum.getSourceInterval());
        // Descends through multi-child logical expressions along the branch containing rownum,
        // stopping at the first single-child node.
        while (logicalExpChild != null) {
            if (logicalExpChild.getChildCount() != 1) {
                logicalExpressionChild = getRownumTree(logicalExpChild, logicalExpressionChild);
                //to check if rownum column is present in parse tree from top
                logicalExpChild = logicalExpressionChild;
            } else {
                logicalOpBeforeRownum = getLogicalOperBeforeRownum(logicalOpBeforeRownum, logicalExpChild);
                //to check for logical operator before rownum
                if ((rownumIndex + 1 > 0) && (logicalOpBeforeRownum != null) && (FileUtility.toLower(logicalOpBeforeRownum.getText()).equals("where")) && (logicalExpChild.getParent() != null)) {
                    logicalOpAfterRownum = logicalExpChild.getParent().getChild(rownumIndex + 1);
                }
                rownumExp = logicalExpChild;
                break;
            }
        }
        if (rownumExp != null) {
            String rowNumText = oWriter.getText(rownumExp.getSourceInterval());
            if (rowNumText != null) {
                // Locates the first occurrence of the condition text in the clause.
                startIndex = whereClause.indexOf(rowNumText);
                lastIndex = startIndex + rowNumText.length();
                if (logicalOpBeforeRownum != null) {
                    if ((FileUtility.toLower(logicalOpBeforeRownum.getText())).equals("where")) {
                        if (logicalOpAfterRownum != null) {
                            // Skips one character after the condition and removes the first
                            // occurrence of the following operator; replaceFirst treats that text
                            // as a regex. Say "WHERE ROWNUM < 5 AND x = 1" gives "WHERE ROWNUM < 5
                            // x = 1". Once the condition is removed and the limit added, it
                            // becomes "WHERE  x = 1 LIMIT (5 - 1)".
                            replacement = whereClause.substring(lastIndex + 1).replaceFirst(oWriter.getText(logicalOpAfterRownum.getSourceInterval()), "");
                            whereClause = whereClause.substring(0, lastIndex) + replacement;
                        } else {
                            // With no following operator, the last occurrence of the preceding
                            // operator before the condition is removed, along with the character
                            // just before the condition.
                            replacement = FileUtility.replaceLast(whereClause.substring(0, startIndex - 1), oWriter.getText(logicalOpBeforeRownum.getSourceInterval()), "");
                            whereClause = replacement + whereClause.substring(startIndex);
                        }
                    } else {
                        replacement = FileUtility.replaceLast(whereClause.substring(0, startIndex - 1), oWriter.getText(logicalOpBeforeRownum.getSourceInterval()), "");
                        whereClause = replacement + whereClause.substring(startIndex);
                    }
                }
                whereClause = whereClause.replace(rowNumText, "");
                String limitStr = getLimit(rownumExp);
                if (limitStr == null) {
                    return null;
                }
                // Adds a space unless the clause is empty or already ends in one.
                if (!whereClause.isEmpty() && !whereClause.endsWith(" ")) {
                    limitStr = " " + limitStr;
                }
                whereClause = whereClause + limitStr;
                return whereClause;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * This method is used to get logical expression
     * before rownum
     *
     * @param logicalOpBeforeRownumInp, logicalExpChild
     * @return logicalOpBeforeRownum
     */
    private ParseTree getLogicalOperBeforeRownum(ParseTree logicalOpBeforeRownumInp, ParseTree logicalExpChild) {
        ParseTree logicalOpBeforeRownum = logicalOpBeforeRownumInp;
        // A rownum operand at position 2 or later has its operator as the sibling just before it.
        if ((rownumIndex - 1 > 0) && (logicalExpChild.getParent() != null)) {
            logicalOpBeforeRownum = logicalExpChild.getParent().getChild(rownumIndex - 1);
        } else if (logicalExpChild.getParent().getParent() instanceof PlSqlParser.Logical_expressionContext && rownumAfterWhere != 0) {
            logicalOpBeforeRownum = logicalExpChild.getParent().getParent().getChild(1);
        } else {
            // Otherwise this falls back to the first child of the enclosing where clause, the
            // WHERE keyword.
            logicalOpBeforeRownum = getWhereKeyword(logicalExpChild, logicalOpBeforeRownum);
        }
        return logicalOpBeforeRownum;
    }

    /**
     * This method is used to get the WHERE keyword
     * of the where clause around rownum
     *
     * @param logicalOpBeforeRownumInput, logicalExpChild
     * @return the WHERE keyword, or logicalOpBeforeRownumInput outside a where clause
     */
    private ParseTree getWhereKeyword(ParseTree logicalExpChild, ParseTree logicalOpBeforeRownumInput) {
        ParseTree logicalExpresnChild = logicalExpChild;
        ParseTree logicalOpBeforeRownum = logicalOpBeforeRownumInput;
        while (logicalExpresnChild != null) {
            if (logicalExpresnChild instanceof PlSqlParser.Where_clauseContext) {
                break;
            } else {
                logicalExpresnChild = logicalExpresnChild.getParent();
            }
        }
        if (logicalExpresnChild != null) {
            logicalOpBeforeRownum = logicalExpresnChild.getChild(0);
        }
        return logicalOpBeforeRownum;
    }

    /**
     * This method is used to get logical expression with
     * rownum column
     *
     * @param logicalExpressionChildInput, logicalExpChild
     * @return logicalExpressionChild
     */
    private ParseTree getRownumTree(ParseTree logicalExpChild, ParseTree logicalExpressionChildInput) {
        ParseTree logicalExpressionChild = logicalExpressionChildInput;
        // Operands sit at even positions, with operators between them.
        for (int childCount = 0; childCount < logicalExpChild.getChildCount(); childCount += 2) {
            logicalExpressionChild = logicalExpChild.getChild(childCount);
            // Case-insensitive substring test on the node's text; the node must also be a logical
            // expression.
            if ((FileUtility.toLower(logicalExpressionChild.getText()).contains("rownum")) && (logicalExpressionChild instanceof PlSqlParser.Logical_expressionContext)) {
                //to get the location of column rownum in syntax tree
                rownumIndex = childCount;
                // Accumulates the matching positions over all levels, while rownumIndex keeps only
                // the latest.
                rownumAfterWhere += childCount;
                break;
            }
        }
        // If nothing matches, the last even child examined is returned.
        return logicalExpressionChild;
    }

    /**
     * This method is used to get the limit string that need
     * to be added to query based on the logical expression
     * with rownum
     *
     * @param rownumExpressionInput logical expression with rownum
     * @return Limit string, or null when the condition is not a ROWNUM comparison
     */
    private String getLimit(ParseTree rownumExpressionInput) {
        String limit = null;
        ParseTree rownumExpression = rownumExpressionInput;
        // Steps two levels down to reach the comparison node: rownum, operator, number.
        if (rownumExpression.getChildCount() > 0) {
            if (rownumExpression.getChild(0).getChildCount() > 0) {
                rownumExpression = rownumExpression.getChild(0).getChild(0);
            }
        }
        String operator = "";
        String number = "";
        if (rownumExpression.getChildCount() > 2 && rownumExpression.getChild(0).getText().equalsIgnoreCase("rownum")) {
            operator = rownumExpression.getChild(1).getText();
            number = rownumExpression.getChild(2).getText();
        } else {
            return null;
        }
        // The number text is inserted as written. Example: "ROWNUM < 11" gives "LIMIT (11 - 1)"
        // and "ROWNUM > 3" gives "LIMIT (3 + 1)". Any other operator gives "LIMIT 0"; a condition
        // that is not a ROWNUM comparison gives null.
        switch (operator) {
            case ">":
                limit = "LIMIT (" + number + " + 1)";
                break;
            case "<":
                limit = "LIMIT (" + number + " - 1)";
                break;
            case "=":
            case ">=":
            case "<=":
                limit = "LIMIT (" + number + ")";
                break;
            default:
                limit = "LIMIT 0";
                break;
        }

        return limit;
    }

    /**
     * This method is used to get the parent select known
     * for outer join null appending
     *
     * @param ctx Outer Join ctx
     * @return ctx Parent select ctx
     */
    public ParseTree getParentQueryForOuterJoin(ParserRuleContext ctx)
    {
        // Starts at the parent, so ctx is never returned itself. The result is null when no query
        // block encloses ctx.
        ParseTree tmpCtx = ctx.getParent();
        while (tmpCtx != null )
        {
            if(tmpCtx instanceof PlSqlParser.Query_blockContext)
            {
                break;
            }
            else
            {
                tmpCtx = tmpCtx.getParent();
            }
        }
        return tmpCtx;
    }

    /**
     * This method is used to get the table which is
     * not involved in outer join in parse tree
     *
     * @param oWriter
     * @param condition
     * @return String NoFromForOuterJoin
     */
    public String getNoFromForOuterJoin(ParseTree condition, OutputWriter oWriter)
    {
        if(condition.getChildCount() > 0)
        {
            if(condition.getChild(0).getChildCount() > 0)
            {
                // The relational node's children are left operand, operator (child 1), right
                // operand.
                ParseTree relational = condition.getChild(0).getChild(0);
                ParseTree tmpParse;
                for(int i = 0;i < relational.getChildCount(); i++)
                {
                    tmpParse = relational.getChild(i);
                    // Follows first children down each operand until an atom carrying the
                    // outer-join sign is found.
                    while (tmpParse != null )
                    {
                        if(tmpParse instanceof PlSqlParser.AtomContext)
                        {
                            if(tmpParse.getChildCount() > 1)
                            {
                                if(tmpParse.getChild(1) instanceof PlSqlParser.Outer_join_signContext)
                                {
                                    // A left operand whose first child has several children is
                                    // handled by updateOutput.
                                    if(relational.getChild(0).getChildCount()>1) {
                                        // If the no from is also having join
                                        return updateOutput(oWriter, relational, tmpParse);
                                    }
                                    else
                                    {
                                        // If no from is not having join
                                        if(i == 0)
                                        {
                                            // Rebuilds the condition without the sign, e.g.
                                            // "a.id(+) = b.id" gives "a.id=b.id". The operator
                                            // comes from getText, so it has no surrounding spaces.
                                            return oWriter.getText(tmpParse.getChild(0).getSourceInterval()) +
                                                    relational.getChild(1).getText() +
                                                    oWriter.getText(relational.getChild(rightOperandIndex - i).getSourceInterval());
                                        }
                                        else
                                        {
                                            // For outer join on right side.
                                            return oWriter.getText(relational.getChild(rightOperandIndex - i).getSourceInterval()) +
                                                    relational.getChild(1).getText() +
                                                    oWriter.getText(tmpParse.getChild(0).getSourceInterval());
                                        }
                                    }
                                }
                            }
                        }
                        tmpParse = tmpParse.getChild(0);
                    }
                }
            }
        }
        // Empty when no operand carries an outer-join sign.
        return "";
    }

    private String updateOutput(OutputWriter oWriter, ParseTree relational, ParseTree tmpParse) {
        // More than three children in the atom: its first child plus the full text of the
        // relational node's first operand. Otherwise only the atom's first child.
        if(tmpParse.getChildCount() > rightOperandIndex + 1 )
        {
            // No from has join with some another table.
            // verify by the condition having data
            return oWriter.getText(tmpParse.getChild(0).getSourceInterval()) +
                    oWriter.getText(new Interval(
                            relational.getChild(0).getChild(0).getSourceInterval().a,
                            relational.getChild(0).getChild(relational.getChild(0).getChildCount() - 1).getSourceInterval().b));
        }
        else
        {
            return oWriter.getText(tmpParse.getChild(0).getSourceInterval());
        }
    }

    /**
     * Divide the tables that could be involved in joins
     * also
     *
     * @param oWriter
     * @param condition
     * @return String BranchTableForOuterJoin
     */
    public String getBranchTableForOuterJoin(ParseTree condition, OutputWriter oWriter)
    {
        if(condition.getChildCount() > 0)
        {
            if(condition.getChild(0).getChildCount() > 0)
            {
                ParseTree relational = condition.getChild(0).getChild(0);
                ParseTree tmpParse;
                for(int i = 0;i < relational.getChildCount(); i++)
                {
                    tmpParse = relational.getChild(i);
                    while (tmpParse != null )
                    {
                        if(tmpParse instanceof PlSqlParser.AtomContext)
                        {
                            if(tmpParse.getChildCount() > 1)
                            {
                                if(tmpParse.getChild(1) instanceof PlSqlParser.Outer_join_signContext)
                                {
                                    // More than three children under the signed operand: its first
                                    // three children are joined. Otherwise only its first child is
                                    // used.
                                    if(tmpParse.getChild(0).getChildCount() > rightOperandIndex + 1 )
                                    {
                                        return oWriter.getText(tmpParse.getChild(0).getChild(0).getSourceInterval()) +
                                                oWriter.getText(tmpParse.getChild(0).getChild(1).getSourceInterval()) +
                                                oWriter.getText(tmpParse.getChild(0).getChild(rightOperandIndex).getSourceInterval());
                                    }
                                    else
                                    {
                                        return oWriter.getText(tmpParse.getChild(0).getChild(0).getSourceInterval());
                                    }
                                }
                            }
                        }
                        tmpParse = tmpParse.getChild(0);
                    }
                }
            }
        }
        // Empty when no operand carries an outer-join sign.
        return "";
    }
}
