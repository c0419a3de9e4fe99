package com.huawei.migration;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs lexer and parser syntax errors instead of printing them. Stateless and shared by all
 * threads; it never throws, so parsing goes on and recovers.
 */
public class DescriptiveErrorListener extends BaseErrorListener {

	public static final DescriptiveErrorListener INSTANCE = new DescriptiveErrorListener();
	private static final Logger logger = LogManager.getLogger(DescriptiveErrorListener.class);

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
			String msg, RecognitionException e) {
		// The source name is the name the char stream was built with, the file path when it came
		// from CharStreams.fromFileName. The exception may be null and is not used.
		logger.error("Syntax error in {} at line {}:{} {}", recognizer.getInputStream().getSourceName(), line,
				charPositionInLine, msg);
	}
}
