package com.huawei.migration;

import java.util.regex.Pattern;

import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one target of an INSERT ALL / INSERT FIRST statement: the INTO clause, the VALUES list and,
 * for a WHEN or ELSE part, its condition. Level3Walker builds the WITH ... INSERT chain from these.
 */
class InsertParseClass {

	private static final Logger logger = LogManager.getLogger(InsertParseClass.class);
	/** True for INSERT ALL, false for INSERT FIRST (whose Sel carries the extra Ins_First_RN column). */
	private final boolean insertAll;
	private String insertIntoClause;
	/** The VALUES expressions without the outer parentheses, or null when the target has no VALUES. */
	private String valuesList;
	private String insertCondition;

	/**
	 * @param insertAll true for INSERT ALL, false for INSERT FIRST
	 */
	InsertParseClass(boolean insertAll) {
		this.insertAll = insertAll;
	}

	/**
	 * Records an unconditional target, INTO t [(cols)] [VALUES (exprs)].
	 *
	 * @param oWriter output writer, for the source text
	 * @param multiTableElement the multi_table_element node, starting with INTO
	 */
	void parseInsert(OutputWriter oWriter, ParseTree multiTableElement) {
		Interval element = multiTableElement.getSourceInterval();
		TerminalNode values = findValuesKeyword(multiTableElement);
		// element.a + 1 skips the INTO token. The clause ends just before VALUES, or at the
		// element end when there is none.
		int intoEnd = values == null ? element.b : values.getSymbol().getTokenIndex() - 1;
		insertIntoClause = oWriter.getText(new Interval(element.a + 1, intoEnd)).trim();
		if (values != null) {
			String text = oWriter.getText(new Interval(values.getSymbol().getTokenIndex() + 1, element.b)).trim();
			// Only one outer pair of parentheses is stripped. "INTO t (a, b) VALUES (1, 2)" gives
			// the clause "t (a, b)" and the values "1, 2".
			valuesList = text.startsWith("(") && text.endsWith(")") ? text.substring(1, text.length() - 1).trim() : text;
		}
	}

	/**
	 * Records a WHEN cond THEN INTO ... part (its condition and first target) or an ELSE INTO ... part.
	 *
	 * @param oWriter output writer, for the source text
	 * @param whenOrElsePart conditional_insert_when_part or conditional_insert_else_part node
	 */
	void parseConditionalInsert(OutputWriter oWriter, ParseTree whenOrElsePart) {
		if (whenOrElsePart instanceof PlSqlParser.Conditional_insert_else_partContext) {
			insertCondition = "else";
		} else {
			// Child 1 is the condition after WHEN.
			insertCondition = oWriter.getText(whenOrElsePart.getChild(1).getSourceInterval()).trim();
		}
		// Only the first INTO of the part is recorded.
		for (int i = 0; i < whenOrElsePart.getChildCount(); i++) {
			if (whenOrElsePart.getChild(i) instanceof PlSqlParser.Multi_table_elementContext) {
				parseInsert(oWriter, whenOrElsePart.getChild(i));
				break;
			}
		}
	}

	/**
	 * @return the target after INTO: the table and its optional column list
	 */
	String getInsertIntoClause() {
		return insertIntoClause;
	}

	/**
	 * @return the WHEN condition text, "else" for the ELSE part, null for an unconditional target
	 */
	String getInsertCondition() {
		return insertCondition;
	}

	/**
	 * Select list of this target over the CTE Sel: the VALUES expressions with the source table
	 * aliases removed, or the source select list when there is no VALUES. Has no side effects.
	 *
	 * @param selectParser the parsed source select
	 * @return the select list text
	 * @throws CannotMigrateException when no select list can be built
	 */
	String getValuesClause(SelectParseClass selectParser) {
		// Aliases are stripped only from VALUES text; the source select list is used as given.
		String values = valuesList == null ? selectParser.getSelectList() : valuesList;
		if (valuesList != null) {
			for (String alias : selectParser.getAliasList()) {
				// The alias is quoted, so its characters are literal, and case is ignored. The
				// lookbehind skips a match inside a longer name, so alias "s" is not removed from
				// "xs".
				values = values.replaceAll("(?i)(?<![\\w$#.\"])" + Pattern.quote(alias), "");
			}
		}
		if (values.trim().isEmpty()) {
			// INSERT FIRST cannot use "*", because its Sel also carries the Ins_First_RN column.
			if (insertAll) {
				// INSERT ALL INTO t SELECT * ...: Sel has exactly the source columns.
				return "*";
			}
			throw new CannotMigrateException("No select list for the insert into " + insertIntoClause);
		}
		return values;
	}

	/**
	 * Finds the VALUES keyword token below the element, if any.
	 */
	private static TerminalNode findValuesKeyword(ParseTree node) {
		if (node instanceof TerminalNode) {
			// Case is ignored. The search goes depth first from the left, so the first VALUES in
			// tree order is returned.
			return node.getText().equalsIgnoreCase("values") ? (TerminalNode) node : null;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			TerminalNode found = findValuesKeyword(node.getChild(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
