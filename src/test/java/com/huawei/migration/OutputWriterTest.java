/*
 * Checks the OutputWriter edit rules by parsing a small script with the PlSql lexer and parser,
 * queuing replace, insert and comment edits by token index or source interval, and comparing the
 * rewritten text that dumpTokenStream writes. The helpers share the fields set by parse, so each
 * test must call parse before index, find or dump.
 */
package com.huawei.migration;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.Test;

/**
 * The edit rules the walkers rest on, checked on the rewritten text of a real parse: overlapping
 * edits never throw, and comment markers stay paired.
 */
public class OutputWriterTest {

	private static final String SQL = "CREATE TABLE t (a NUMBER, b VARCHAR2(10));";

	private CommonTokenStream tokens;
	private ParserRuleContext tree;
	private StringWriter out;
	private OutputWriter writer;

	private void parse(String sql) {
		tokens = new CommonTokenStream(new PlSqlLexer(CharStreams.fromString(sql)));
		tree = new PlSqlParser(tokens).sql_script();
		out = new StringWriter();
		writer = new OutputWriter(new BufferedWriter(out), tokens);
	}

	/**
	 * Gives the first token in the whole stream, hidden ones included, whose text matches exactly.
	 * In SQL, "a" hits the column name, and the last test finds its "-- note" comment token this
	 * way. An absent text fails the test.
	 */
	private int index(String text) {
		for (Token token : tokens.getTokens()) {
			if (token.getText().equals(text)) {
				return token.getTokenIndex();
			}
		}
		throw new AssertionError(text);
	}

	/**
	 * Depth-first and parent before children, so it returns the outermost, leftmost node of that
	 * type, or null.
	 */
	private <T extends ParserRuleContext> T find(ParseTree node, Class<T> type) {
		if (type.isInstance(node)) {
			return type.cast(node);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			T found = find(node.getChild(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String dump() {
		writer.dumpTokenStream(tree);
		return out.toString();
	}

	@Test
	public void enclosingReplaceSupersedesInnerEditsAndLaterInnerOrOverlappingEditsAreIgnored() {
		parse(SQL);
		writer.replace(index("NUMBER"), "INTEGER");
		Interval properties = find(tree, PlSqlParser.Relational_propertiesContext.class).getSourceInterval();
		// getText already shows the earlier NUMBER to INTEGER edit, which is why the expected text
		// has "A INTEGER".
		writer.replace(properties, writer.getText(properties).toUpperCase());
		writer.replace(index("10"), "20");
		writer.insertBefore(index("10"), "x");
		writer.insertAfter(index("a"), "x");
		writer.replace(index("t"), index("a"), "?");
		assertEquals("CREATE TABLE t (A INTEGER, B VARCHAR2(10));", dump());
	}

	@Test
	public void insertsAtTheEdgesSurroundAReplacedRangeWithoutDoublingText() {
		parse(SQL);
		Interval first = find(tree, PlSqlParser.Column_definitionContext.class).getSourceInterval();
		writer.replace(first, "c INT");
		writer.insertAfter(first.b, ")");
		writer.insertBefore(first.a, "(");
		// index(")") finds the first ")", the one after 10, so this range spans "b VARCHAR2(10)".
		Interval second = new Interval(index("b"), index(")"));
		writer.insertBefore(second.a, "[");
		writer.insertAfter(second.b, "]");
		writer.replace(second, writer.getText(second) + "!");
		assertEquals("CREATE TABLE t ((c INT), [b VARCHAR2(10)!]);", dump());
	}

	@Test
	public void statementCommentedAfterInnerEditsShowsThemWithPairedMarkers() {
		parse(SQL + "\n-- end\n");
		writer.replace(index("NUMBER"), "INTEGER");
		// The range is inside the statement commented next, and the expected text shows its
		// markers nested there.
		writer.commentStatement(index("10"), index("10"));
		writer.commentStatement(find(tree, PlSqlParser.Single_statementContext.class));
		writer.replace(index("b"), "c");
		assertEquals("/*CREATE TABLE t (a INTEGER, b VARCHAR2(/*10*/));*/\n-- end\n", dump());
	}

	@Test
	public void lineCommentInsideACommentedRangeDoesNotHideTheClosingMarker() {
		parse("CREATE TABLE t (a NUMBER -- note\n, b DATE);");
		// The range ends on a line comment, so the expected closing marker follows a line
		// separator; on the same line the comment would hide it.
		writer.commentStatement(index("a"), index("-- note"));
		writer.commentStatement(find(tree, PlSqlParser.Single_statementContext.class));
		assertEquals("/*CREATE TABLE t (/*a NUMBER -- note" + System.lineSeparator() + "*/\n, b DATE);*/", dump());
	}
}
