package com.huawei.migration;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records the edits the walkers make on the token stream and renders the rewritten text on demand.
 * Token indexes are stream indexes, hidden tokens (whitespace and comments) included.
 * Unlike ANTLR's TokenStreamRewriter it never throws on overlapping edits:
 * a replace supersedes the edits that getText of its range would show (so text built from getText
 * is not doubled), an edit strictly inside or partly overlapping a replaced range is ignored, and
 * inserts made later at the edges of a replaced range surround its text.
 */
class OutputWriter {

	/**
	 * Edits are kept apart from the token stream, so getText of a range always shows the edits
	 * made so far.
	 */
	private static final Logger logger = LogManager.getLogger(OutputWriter.class);

	private final BufferedWriter out;
	private final BufferedTokenStream tokens;
	/** Replaced ranges by their first token index; they never overlap. */
	private final TreeMap<Integer, Replacement> replacements = new TreeMap<>();
	/** Text inserted before / after the token at an index. */
	private final TreeMap<Integer, String> before = new TreeMap<>();
	private final TreeMap<Integer, String> after = new TreeMap<>();

	/**
	 * A replaced token range and its text.
	 */
	private static final class Replacement {
		private final int last;
		private final String text;

		Replacement(int last, String text) {
			this.last = last;
			this.text = text;
		}
	}

	/**
	 * @param out the writer that receives the rewritten script
	 * @param tokens the token stream of the parse
	 */
	OutputWriter(BufferedWriter out, BufferedTokenStream tokens) {
		this.out = out;
		this.tokens = tokens;
	}

	/**
	 * Tells whether the gap before token index gap lies strictly inside a replaced range.
	 * @param gap the index of the token after the gap
	 * @return true when an earlier replace covers both sides of the gap
	 */
	private boolean covered(int gap) {
		// lowerEntry is strictly lower, so the first token of a replaced range is not covered.
		// With 3..7 replaced, covered(3) and covered(8) are false, while covered(4) to covered(7)
		// are true.
		Map.Entry<Integer, Replacement> entry = replacements.lowerEntry(gap);
		return entry != null && entry.getValue().last >= gap;
	}

	/**
	 * Replaces tokens from..to (inclusive) by text. It supersedes the replaces inside the range and
	 * the inserts that getText of the range shows; it is ignored when it cuts an earlier replace.
	 * @param from first token index
	 * @param to last token index
	 * @param text the new text, "" deletes
	 */
	void replace(int from, int to, String text) {
		// With 3..7 replaced, 5..9 (covered(5)) and 1..5 (covered(6)) are ignored. 3..7 again, or
		// 1..9, pass and supersede it.
		if (to < from || covered(from) || covered(to + 1)) {
			logger.debug("Ignored replace of tokens " + from + ".." + to + " by: " + text);
			return;
		}
		// before[from] and after[from..to-1] are shown by getText of the range, so they go.
		// after[to] stays and follows the new text.
		replacements.subMap(from, true, to, true).clear();
		before.subMap(from, true, to, true).clear();
		after.subMap(from, true, to, false).clear();
		replacements.put(from, new Replacement(to, text));
	}

	/**
	 * Replaces the tokens of an interval.
	 * @param interval the token interval
	 * @param text the new text
	 */
	void replace(Interval interval, String text) {
		replace(interval.a, interval.b, text);
	}

	/**
	 * Replaces one token.
	 * @param index the token index
	 * @param text the new text
	 */
	void replace(int index, String text) {
		replace(index, index, text);
	}

	/**
	 * Inserts text just before a token; a later insert at the same index goes in front.
	 * @param index the token index
	 * @param text the text to insert
	 */
	void insertBefore(int index, String text) {
		if (covered(index)) {
			logger.debug("Ignored insert before token " + index + ": " + text);
			return;
		}
		// Prepending makes the latest insert come first: "b" and then "a" at the same index give
		// "ab".
		before.merge(index, text, (old, added) -> added + old);
	}

	/**
	 * Inserts text just after a token; a later insert at the same index goes behind.
	 * @param index the token index
	 * @param text the text to insert
	 */
	void insertAfter(int index, String text) {
		// The gap after a token is the gap before the next one, so an insert after the last token
		// of a replaced range is kept.
		if (covered(index + 1)) {
			logger.debug("Ignored insert after token " + index + ": " + text);
			return;
		}
		after.merge(index, text, String::concat);
	}

	/**
	 * Puts text on its own line above the line where ctx starts, with that line's indentation.
	 * @param ctx the context whose line gets the text above it
	 * @param text the text to insert
	 */
	void insertBeforeLine(ParserRuleContext ctx, String text) {
		int lineStart = ctx.getStart().getTokenIndex();
		// Goes back to the first token of the line: the token just before it holds the line break.
		while (lineStart > 0 && !tokens.get(lineStart - 1).getText().contains("\n")) {
			lineStart--;
		}
		String previous = lineStart > 0 ? tokens.get(lineStart - 1).getText() : "";
		// The text after the last line break of that token is the indentation: "\n    " gives "
		// ".
		String indent = previous.substring(previous.lastIndexOf('\n') + 1);
		// A line that starts the stream, or a previous token with non-blank text after its line
		// break, gets no indentation.
		insertBefore(lineStart, text + System.lineSeparator() + (indent.trim().isEmpty() ? indent : ""));
	}

	/**
	 * Comments out the tokens of a context.
	 * @param ctx the context
	 */
	void commentStatement(ParserRuleContext ctx) {
		commentStatement(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex());
	}

	/**
	 * Replaces tokens from..to by their current text in a block comment. A "--" comment on the last
	 * line of that text would hide the closing marker, so a line break goes before it then.
	 * @param from first token index
	 * @param to last token index
	 */
	void commentStatement(int from, int to) {
		// Rendered text keeps the earlier edits inside the range; the replace below then
		// supersedes them.
		String text = getText(new Interval(from, to));
		// lastIndexOf gives -1 when there is no "--" or no line break, so text without "--" never
		// gets the extra line.
		if (text.lastIndexOf("--") > text.lastIndexOf('\n')) {
			text += System.lineSeparator();
		}
		replace(from, to, "/*" + text + "*/");
	}

	/**
	 * Comments out node when its text is word, ignoring case.
	 * @param node the node to test
	 * @param word the word to comment
	 */
	void commentKeyword(ParseTree node, String word) {
		if (node.getText().equalsIgnoreCase(word)) {
			commentStatement(node.getSourceInterval().a, node.getSourceInterval().b);
		}
	}

	/**
	 * Comments out ctx together with the previous sibling when that sibling is separator, else ctx
	 * with the next sibling when that one is separator, else ctx alone, so the list stays valid.
	 * @param ctx the context to comment
	 * @param separator the separator text, e.g. ","
	 */
	void commentStatementAndPreviousSibling(ParserRuleContext ctx, String separator) {
		ParseTree previous = getPreviousSibling(ctx);
		ParseTree next = getNextSibling(ctx);
		// A separator before ctx is preferred. For "a, b, c", commenting b covers ", b" and
		// commenting a covers "a,".
		if (previous != null && separator.equals(previous.getText())) {
			commentStatement(previous.getSourceInterval().a, ctx.getStop().getTokenIndex());
		} else if (next != null && separator.equals(next.getText())) {
			commentStatement(ctx.getStart().getTokenIndex(), next.getSourceInterval().b);
		} else {
			commentStatement(ctx);
		}
	}

	/**
	 * Renders the current text of tokens from..to with hidden tokens and edits, never EOF. An insert
	 * after the token "to" is left out unless "to" is past the last token.
	 * @param from first token index
	 * @param to last token index
	 * @return the rewritten text
	 */
	private String render(int from, int to) {
		StringBuilder text = new StringBuilder();
		int index = from;
		// The EOF token is never rendered, and an index past the stream ends the loop.
		while (index <= to && index < tokens.size() && tokens.get(index).getType() != Token.EOF) {
			Replacement replacement = replacements.get(index);
			// A replacement at index jumps over its whole range, so its text is written once. When
			// from lies inside a replaced range, no entry starts there and the raw tokens are
			// shown.
			int last = replacement == null ? index : replacement.last;
			text.append(before.getOrDefault(index, ""));
			text.append(replacement == null ? tokens.get(index).getText() : replacement.text);
			// An insert after the last token of a replaced range is keyed by that last index.
			if (last < to) {
				text.append(after.getOrDefault(last, ""));
			}
			index = last + 1;
		}
		return text.toString();
	}

	/**
	 * Current rewritten text of the tokens of an interval, hidden tokens included.
	 * @param interval the token interval
	 * @return the text, "" for an empty interval
	 */
	String getText(Interval interval) {
		return render(interval.a, interval.b);
	}

	/**
	 * @param node a parse tree node
	 * @return the sibling before node, or null when node is first or has no parent
	 */
	ParseTree getPreviousSibling(ParseTree node) {
		return getSibling(node, -1);
	}

	/**
	 * @param node a parse tree node
	 * @return the sibling after node, or null when node is last or has no parent
	 */
	ParseTree getNextSibling(ParseTree node) {
		return getSibling(node, 1);
	}

	/**
	 * @param node a parse tree node
	 * @param offset -1 for the previous sibling, 1 for the next one
	 * @return the sibling, or null
	 */
	private ParseTree getSibling(ParseTree node, int offset) {
		ParseTree parent = node.getParent();
		for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
			// Siblings are matched by identity, not by text.
			if (parent.getChild(i) == node) {
				int index = i + offset;
				return index >= 0 && index < parent.getChildCount() ? parent.getChild(index) : null;
			}
		}
		return null;
	}

	/**
	 * @param node a parse tree node
	 * @return the ancestor of node (or node) whose parent is a unit_statement, or null
	 */
	ParseTree getUnitStatementChild(ParseTree node) {
		for (ParseTree current = node; current != null; current = current.getParent()) {
			if (current.getParent() instanceof PlSqlParser.Unit_statementContext) {
				return current;
			}
		}
		return null;
	}

	/**
	 * Collects the comment tokens of an interval in index order. A "--" comment gets a line break
	 * when it has none, so text appended after it stays code.
	 * @param interval the token interval
	 * @return token index to comment text, never null
	 */
	Map<Integer, String> getCommentsFromStatement(Interval interval) {
		Map<Integer, String> comments = new TreeMap<>();
		for (int i = interval.a; i <= interval.b; i++) {
			Token token = tokens.get(i);
			String text = token.getText();
			// Only hidden-channel tokens are comments here; a "--" in a string literal is on the
			// default channel.
			if (token.getChannel() != Token.DEFAULT_CHANNEL && (text.startsWith("--") || text.startsWith("/*"))) {
				comments.put(i, text.startsWith("--") && !text.endsWith("\n") ? text + System.lineSeparator() : text);
			}
		}
		return comments;
	}

	/**
	 * Writes the rewritten text of the whole token stream.
	 * @param ctx the script context
	 */
	void dumpTokenStream(ParserRuleContext ctx) {
		dumpTokenStream(ctx, "");
	}

	/**
	 * Writes prefix and then the rewritten text of the whole token stream, and flushes.
	 * @param ctx the script context
	 * @param prefix text written first
	 */
	void dumpTokenStream(ParserRuleContext ctx, String prefix) {
		try {
			out.write(prefix);
			// tokens.size() is past the last index, so inserts after the last token are written
			// too.
			out.write(render(0, tokens.size()));
			out.flush();
		} catch (IOException e) {
			// IOException is wrapped so callers need no checked exception.
			throw new MigrationRuntimeException(e);
		}
	}
}
