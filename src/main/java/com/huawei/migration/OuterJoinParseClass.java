package com.huawei.migration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns the Oracle (+) joins of a query block into ANSI joins: "FROM a, b WHERE a.id = b.id(+)"
 * becomes "FROM a LEFT OUTER JOIN b ON a.id=b.id" (RIGHT OUTER JOIN when the optional table comes
 * first in the FROM list). The join predicates and their AND / WHERE are removed.
 */
class OuterJoinParseClass {

	private static final Logger logger = LogManager.getLogger(OuterJoinParseClass.class);
	private static final String CROSS_JOIN = " CROSS JOIN ";
	private final OutputWriter oWriter;

	/**
	 * @param oWriter output writer of the walk
	 */
	OuterJoinParseClass(OutputWriter oWriter) {
		this.oWriter = oWriter;
	}

	/**
	 * Converts all (+) joins of the query block enclosing the sign. It is called once per sign; only
	 * the call for the block's first (+) predicate acts. Predicates it cannot place (OR branches,
	 * constants only, tables on both sides of the optional one) are left unchanged. Never throws.
	 *
	 * @param outerJoinSignCtx the outer_join_sign node
	 */
	void handleOuterJoin(ParserRuleContext outerJoinSignCtx) {
		try {
			SelectParseClass selectParser = new SelectParseClass();
			ParseTree queryBlock = selectParser.getParentQueryForOuterJoin(outerJoinSignCtx);
			ParseTree from = null;
			ParserRuleContext where = null;
			// queryBlock may be null. The loop then ends at once and the method returns below.
			for (int i = 0; queryBlock != null && i < queryBlock.getChildCount(); i++) {
				if (queryBlock.getChild(i) instanceof PlSqlParser.From_clauseContext) {
					from = queryBlock.getChild(i);
				} else if (queryBlock.getChild(i) instanceof PlSqlParser.Where_clauseContext) {
					where = (ParserRuleContext) queryBlock.getChild(i);
				}
			}
			if (from == null || where == null) {
				return;
			}
			List<ParseTree> tables = new ArrayList<>();
			List<String> names = new ArrayList<>();
			for (int i = 0; i < from.getChildCount(); i++) {
				if (from.getChild(i) instanceof PlSqlParser.Table_refContext) {
					tables.add(from.getChild(i));
					// Names are compared by their last part, so "hr.emp" and "emp" match alike.
					names.add(lastPart(getTableName(from.getChild(i))));
				}
			}
			List<ParseTree> conjuncts = getConjuncts(where);
			// optional table index -> its (+) predicates, in WHERE order
			Map<Integer, List<ParseTree>> joins = new LinkedHashMap<>();
			boolean first = true;
			int sign = outerJoinSignCtx.getStart().getTokenIndex();
			for (ParseTree conjunct : conjuncts) {
				if (!isOuterJoinPredicate(conjunct)) {
					continue;
				}
				// Only the call whose sign lies inside the block's first (+) predicate goes on.
				// Calls for the later signs return here, so the block is rewritten once.
				if (first && (sign < conjunct.getSourceInterval().a || sign > conjunct.getSourceInterval().b)) {
					return;
				}
				first = false;
				String branch = lastPart(selectParser.getBranchTableForOuterJoin(conjunct, oWriter));
				for (int k = 0; k < names.size(); k++) {
					// A predicate whose optional table matches no FROM name is never placed and
					// stays in WHERE.
					if (names.get(k).equalsIgnoreCase(branch)) {
						joins.computeIfAbsent(k, x -> new ArrayList<>()).add(conjunct);
						break;
					}
				}
			}
			String[] separator = new String[tables.size()];
			String[] onText = new String[tables.size()];
			List<ParseTree> removed = new ArrayList<>();
			for (Map.Entry<Integer, List<ParseTree>> join : joins.entrySet()) {
				int optional = join.getKey();
				int low = optional;
				int high = optional;
				StringBuilder condition = new StringBuilder();
				for (ParseTree conjunct : join.getValue()) {
					String text = selectParser.getNoFromForOuterJoin(conjunct, oWriter);
					condition.append(condition.length() == 0 ? "" : " AND ").append(text);
					for (int k = 0; k < names.size(); k++) {
						// Table k counts as used when its name is followed by a dot and not
						// preceded by a name character, so "e.id" matches e but not "de.id".
						if (k != optional && Pattern.compile("(?i)(?<![\\w$#])" + Pattern.quote(names.get(k)) + "\\s*\\.").matcher(text).find()) {
							low = Math.min(low, k);
							high = Math.max(high, k);
						}
					}
				}
				// The join goes before the later of the two sides; the tables between them are
				// cross joined into its left operand.
				int at = high;
				// Skipped when other tables lie on both sides of the optional one, or on neither
				// side (constants only), and when another outer join already holds this slot. A
				// slot holding only CROSS JOIN may be taken over.
				if ((low < optional) == (high > optional) || (separator[at] != null && !separator[at].equals(CROSS_JOIN))) {
					continue;
				}
				// Example: "FROM a, b, c" with c optional and joined to a gives low 0, high 2 and
				// "a CROSS JOIN b LEFT OUTER JOIN c ON ...". With a optional and joined to b,
				// RIGHT OUTER JOIN goes before b.
				separator[at] = low < optional ? " LEFT OUTER JOIN " : " RIGHT OUTER JOIN ";
				onText[at] = " ON " + condition;
				for (int k = low + 1; k < at; k++) {
					// A join separator already set between the two sides is kept.
					separator[k] = separator[k] == null ? CROSS_JOIN : separator[k];
				}
				removed.addAll(join.getValue());
			}
			// Starts at 1 because the first table has no separator before it. All joins are
			// planned before any text is rewritten.
			for (int k = 1; k < tables.size(); k++) {
				if (separator[k] != null) {
					// The comma and the whitespace after it
					int tableStart = tables.get(k).getSourceInterval().a;
					oWriter.replace(new Interval(oWriter.getPreviousSibling(tables.get(k)).getSourceInterval().a, tableStart - 1), separator[k]);
				}
				if (onText[k] != null) {
					// The ON text goes right after table k, before the next separator.
					oWriter.insertAfter(tables.get(k).getSourceInterval().b, onText[k]);
				}
			}
			if (!removed.isEmpty()) {
				// Only placed predicates are removed; the skipped ones stay in WHERE.
				removeConjuncts(oWriter, where, conjuncts, removed);
			}
		} catch (RuntimeException e) {
			logger.error("Outer join not migrated: " + e.toString());
		}
	}

	/**
	 * True for a conjunct "x = t.c(+)" or "t.c(+) = x": a comparison with one operand being just a
	 * column with the outer-join sign.
	 */
	private static boolean isOuterJoinPredicate(ParseTree conjunct) {
		// The conjunct must wrap one relational expression with exactly three children: left
		// operand, operator and right operand.
		if (conjunct.getChildCount() != 1 || conjunct.getChild(0).getChildCount() == 0
				|| !(conjunct.getChild(0).getChild(0) instanceof PlSqlParser.Relational_expressionContext)
				|| conjunct.getChild(0).getChild(0).getChildCount() != 3) {
			return false;
		}
		for (int side = 0; side <= 2; side += 2) {
			ParseTree operand = conjunct.getChild(0).getChild(0).getChild(side);
			// Single-child wrappers are descended so that the atom t.c(+) is found under the
			// expression nesting.
			while (operand.getChildCount() == 1) {
				operand = operand.getChild(0);
			}
			if (operand instanceof PlSqlParser.AtomContext && operand.getChildCount() == 2
					&& operand.getChild(1) instanceof PlSqlParser.Outer_join_signContext) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Alias of a FROM item, or its table name when it has no alias.
	 */
	private static String getTableName(ParseTree tableRef) {
		// The first child of table_ref holds the table and its alias.
		ParseTree aux = tableRef.getChild(0);
		for (int i = 0; i < aux.getChildCount(); i++) {
			if (aux.getChild(i) instanceof PlSqlParser.Table_aliasContext) {
				return aux.getChild(i).getText();
			}
		}
		return aux.getChild(0).getText();
	}

	/**
	 * Last part of a dotted name: "hr.emp" gives "emp".
	 */
	private static String lastPart(String name) {
		// Without a dot lastIndexOf gives -1, so the whole name is kept.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Top-level AND operands of a WHERE clause, in order. A WHERE without AND gives its one condition.
	 *
	 * @param where the where_clause node
	 * @return the logical_expression operands
	 */
	static List<ParseTree> getConjuncts(ParserRuleContext where) {
		List<ParseTree> conjuncts = new ArrayList<>();
		// Child 1 is the condition after WHERE. Any other shape gives an empty list.
		if (where.getChild(1) instanceof PlSqlParser.ExpressionContext) {
			addConjuncts(where.getChild(1).getChild(0), conjuncts);
		}
		return conjuncts;
	}

	/**
	 * Adds the operands of an AND tree, or the node itself when it is not an AND.
	 */
	private static void addConjuncts(ParseTree node, List<ParseTree> conjuncts) {
		// OR and NOT trees stay one conjunct, so "(p1 AND p2) OR p3" is not split and its (+)
		// predicates are not placed.
		if (node instanceof PlSqlParser.Logical_expressionContext && node.getChildCount() == 3
				&& node.getChild(1) instanceof TerminalNode && node.getChild(1).getText().equalsIgnoreCase("and")) {
			addConjuncts(node.getChild(0), conjuncts);
			addConjuncts(node.getChild(2), conjuncts);
		} else {
			conjuncts.add(node);
		}
	}

	/**
	 * Deletes the given conjuncts with their AND from a WHERE clause, or the whole clause (and one
	 * whitespace token before it) when none is left.
	 *
	 * @param oWriter output writer
	 * @param where the where_clause node
	 * @param conjuncts all conjuncts, from getConjuncts
	 * @param removed the ones to delete
	 */
	static void removeConjuncts(OutputWriter oWriter, ParserRuleContext where, List<ParseTree> conjuncts, List<ParseTree> removed) {
		int kept = 0;
		// kept ends as the index of the first conjunct that is not removed.
		while (kept < conjuncts.size() && removed.contains(conjuncts.get(kept))) {
			kept++;
		}
		if (kept == conjuncts.size()) {
			int start = where.getStart().getTokenIndex();
			// One whitespace token before WHERE is dropped too, so no extra blank is left in its
			// place.
			if (start > 0 && oWriter.getText(new Interval(start - 1, start - 1)).trim().isEmpty()) {
				start--;
			}
			oWriter.replace(new Interval(start, where.getStop().getTokenIndex()), "");
			return;
		}
		// Before the first kept conjunct, "p AND " goes; after it, " AND p".
		for (int k = 0; k < conjuncts.size(); k++) {
			if (removed.contains(conjuncts.get(k))) {
				Interval conjunct = conjuncts.get(k).getSourceInterval();
				// Example: in "p1 AND p2 AND p3" with p1 and p3 removed, kept is 1. p1 is cut up
				// to the start of p2, and p3 from the end of p2, leaving "p2".
				oWriter.replace(k < kept ? new Interval(conjunct.a, conjuncts.get(k + 1).getSourceInterval().a - 1)
						: new Interval(conjuncts.get(k - 1).getSourceInterval().b + 1, conjunct.b), "");
			}
		}
	}
}
