package com.huawei.migration;

import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns a SELECT's "ROWNUM op n" condition into a LIMIT: "SELECT * FROM t WHERE ROWNUM <= 5"
 * becomes "SELECT * FROM t LIMIT (5)".
 */
class RownumParseClass {

	private static final Logger logger = LogManager.getLogger(RownumParseClass.class);
	private final OutputWriter oWriter;

	/**
	 * @param oWriter output writer of the walk
	 */
	RownumParseClass(OutputWriter oWriter) {
		this.oWriter = oWriter;
	}

	/**
	 * Removes a top-level AND operand "ROWNUM op n" (op one of &lt; &lt;= = &gt;= &gt;, n a number) from a
	 * query block's WHERE clause, dropping WHERE when nothing is left, and adds the LIMIT of
	 * SelectParseClass at the end of the query block, after ORDER BY. Other forms, set operations
	 * and UPDATE / DELETE WHERE clauses are left unchanged. Never throws.
	 *
	 * @param whereClause the where_clause node
	 */
	void migrateRownumInWhereClause(ParserRuleContext whereClause) {
		try {
			ParseTree queryBlock = whereClause.getParent();
			// A set operation gives the subquery more than one child. A WHERE outside a query
			// block, as in UPDATE or DELETE, fails the first test.
			if (!(queryBlock instanceof PlSqlParser.Query_blockContext) || !(queryBlock.getParent() instanceof PlSqlParser.SubqueryContext)
					|| queryBlock.getParent().getChildCount() != 1) {
				return;
			}
			List<ParseTree> conjuncts = OuterJoinParseClass.getConjuncts(whereClause);
			ParseTree rownum = null;
			for (ParseTree conjunct : conjuncts) {
				if (FileUtility.toLower(conjunct.getText()).contains("rownum")) {
					// Two conjuncts naming ROWNUM leave the clause unchanged. A name that only
					// contains "rownum" also counts.
					if (rownum != null) {
						return;
					}
					rownum = conjunct;
				}
			}
			ParseTree comparison = rownum == null || rownum.getChildCount() != 1 || rownum.getChild(0).getChildCount() == 0 ? null : rownum.getChild(0).getChild(0);
			// Only a literal unsigned integer passes, so "ROWNUM <= :n" is left alone.
			if (comparison == null || comparison.getChildCount() != 3 || !comparison.getChild(0).getText().equalsIgnoreCase("rownum")
					|| !comparison.getChild(1).getText().matches("[<>]?=|[<>]") || !comparison.getChild(2).getText().matches("\\d+")) {
				return;
			}
			String where = new SelectParseClass().parseWhereClauseForRowNum(oWriter, whereClause);
			if (where == null) {
				return;
			}
			// Text without "LIMIT" makes substring throw; the catch below logs it.
			String limit = where.substring(where.lastIndexOf("LIMIT"));
			int end = ((ParserRuleContext) queryBlock).getStop().getTokenIndex();
			ParseTree statement = queryBlock.getParent().getParent();
			for (int i = 1; statement instanceof PlSqlParser.Select_statementContext && i < statement.getChildCount(); i++) {
				// The end of the last ORDER BY child is used, so LIMIT follows the ordering.
				if (FileUtility.toLower(statement.getChild(i).getText()).startsWith("order")) {
					end = statement.getChild(i).getSourceInterval().b;
				}
			}
			// WHERE can become the LIMIT itself only when ROWNUM is its sole operand and WHERE
			// ends the query.
			if (conjuncts.size() == 1 && end == whereClause.getStop().getTokenIndex()) {
				oWriter.replace(whereClause.getSourceInterval(), limit);
			} else {
				OuterJoinParseClass.removeConjuncts(oWriter, whereClause, conjuncts, Collections.singletonList(rownum));
				// When end lies inside an earlier replaced range, OutputWriter ignores this
				// insert.
				oWriter.insertAfter(end, " " + limit);
			}
		} catch (RuntimeException e) {
			logger.error("ROWNUM not migrated: " + e.toString());
		}
	}
}
