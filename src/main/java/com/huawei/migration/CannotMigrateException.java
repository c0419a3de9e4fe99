package com.huawei.migration;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Unchecked: a statement that cannot be converted. Keeps the position of the statement start, or
 * -1 when no context was given.
 */
public class CannotMigrateException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final int lineNum;
	private final int charPosInLine;

	/**
	 * @param message the reason
	 */
	public CannotMigrateException(String message) {
		super(message);
		// -1 for both means no position is known.
		lineNum = -1;
		charPosInLine = -1;
	}

	/**
	 * @param message the reason
	 * @param ctx the statement part that cannot be converted
	 */
	public CannotMigrateException(String message, ParserRuleContext ctx) {
		super(message);
		// ctx must not be null. The line counts from 1 and the column from 0, as ANTLR tokens
		// report them.
		lineNum = ctx.getStart().getLine();
		charPosInLine = ctx.getStart().getCharPositionInLine();
	}

	public int getLineNum() {
		return lineNum;
	}

	public int getCharPosInLine() {
		return charPosInLine;
	}
}
