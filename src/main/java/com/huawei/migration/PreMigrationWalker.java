package com.huawei.migration;

import java.io.BufferedWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Walks one input file before the conversion. It writes the unchanged ".Level0" copy of the file and
 * collects the facts other files need: synonyms, constraint counts, temporary tables, types, package
 * types and variables, and nested subprograms. Names are keyed through
 * FileUtility.caseSensitiveNameResolver, as the walkers look them up.
 */
class PreMigrationWalker extends PlSqlParserBaseListener {

	private static final Logger logger = LogManager.getLogger(PreMigrationWalker.class);

	/** TYPE name IS|AS body [;] of a PL/SQL type declaration. */
	private static final Pattern TYPE_DECLARATION = Pattern.compile("TYPE\\s+(\\S+)\\s+(?:IS|AS)\\s+(.*?)\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/** RECORD (fields). */
	private static final Pattern RECORD = Pattern.compile("RECORD\\s*\\((.*)\\)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/** TABLE OF elem [INDEX BY key] or VARRAY(n) OF elem; NOT NULL and INDEX BY are dropped. */
	private static final Pattern COLLECTION = Pattern.compile("(TABLE|VARRAY\\s*\\(.*?\\)|VARYING\\s+ARRAY\\s*\\(.*?\\))"
			+ "\\s+OF\\s+(.+?)(?:\\s+NOT\\s+NULL)?(?:\\s+INDEX\\s+BY\\s+.+)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final String inputFile;
	private final CommonTokenStream tokens;
	private final OutputWriter oWriter;
	private final PreMigrationParseInfo preMigrationInfo = new PreMigrationParseInfo();

	/**
	 * @param inputFile the input file path; nested subprograms are recorded under it
	 * @param writer receives the ".Level0" copy
	 * @param tokens the token stream of the parse
	 */
	PreMigrationWalker(String inputFile, BufferedWriter writer, CommonTokenStream tokens) {
		this.inputFile = inputFile;
		this.tokens = tokens;
		oWriter = new OutputWriter(writer, tokens);
	}

	/**
	 * @return the facts collected by the walk
	 */
	PreMigrationParseInfo getPreMigrationInfo() {
		return preMigrationInfo;
	}

	/**
	 * Writes the ".Level0" copy: the whole token stream, unchanged.
	 * @param ctx the script
	 */
	@Override
	public void exitSql_script(PlSqlParser.Sql_scriptContext ctx) {
		// Nothing is edited during this walk, so the dump is the input text without EOF.
		guard(ctx, () -> oWriter.dumpTokenStream(ctx));
	}

	/**
	 * CREATE [PUBLIC] SYNONYM s FOR obj: s is replaced by obj where other statements use it.
	 * @param ctx the statement
	 */
	@Override
	public void enterCreate_synonym(PlSqlParser.Create_synonymContext ctx) {
		guard(ctx, () -> {
			StringBuilder name = new StringBuilder();
			StringBuilder target = null;
			boolean afterSynonym = false;
			for (Token token : tokens.getTokens(ctx.start.getTokenIndex(), ctx.stop.getTokenIndex())) {
				String text = token.getText();
				// The name is joined from its tokens, so "hr . emp" gives "hr.emp".
				if (token.getChannel() != Token.DEFAULT_CHANNEL || ";".equals(text)) {
					continue;
				}
				if (target != null) {
					target.append(text);
				} else if ("for".equalsIgnoreCase(text) && afterSynonym) {
					target = new StringBuilder();
				} else if (afterSynonym) {
					name.append(text);
				}
				// Set after the checks, so the SYNONYM keyword itself is not taken into the name.
				afterSynonym |= "synonym".equalsIgnoreCase(text);
			}
			// Only the synonym name is resolved; the target is stored as written.
			if (name.length() > 0 && target != null && target.length() > 0) {
				preMigrationInfo.setSynonyms(FileUtility.caseSensitiveNameResolver(name.toString()), target.toString());
			}
		});
	}

	/**
	 * Records a CREATE GLOBAL TEMPORARY TABLE.
	 * @param ctx the statement
	 */
	@Override
	public void enterCreate_table(PlSqlParser.Create_tableContext ctx) {
		guard(ctx, () -> {
			String table = tableName(ctx);
			// Child 1 is the word after CREATE, which is "global" only for a global temporary
			// table.
			if (table != null && "global".equalsIgnoreCase(ctx.getChild(1).getText())) {
				preMigrationInfo.setTempTableName(table, table);
			}
		});
	}

	/**
	 * Records a CREATE TYPE: the type name and the text of its definition.
	 * @param ctx the statement
	 */
	@Override
	public void enterCreate_type(PlSqlParser.Create_typeContext ctx) {
		guard(ctx, () -> {
			PlSqlParser.Type_definitionContext definition = ctx.getRuleContext(PlSqlParser.Type_definitionContext.class, 0);
			if (definition != null && definition.getChildCount() > 1) {
				preMigrationInfo.setTableType(FileUtility.caseSensitiveNameResolver(definition.getChild(0).getText()),
						text((ParserRuleContext) definition.getChild(1)));
			}
		});
	}

	/**
	 * Records a PRIMARY KEY or UNIQUE out-of-line constraint of its table. Those added by ALTER TABLE
	 * ... ADD are counted, so that the table's CREATE TABLE, in any file, sees them.
	 * @param ctx the constraint
	 */
	@Override
	public void enterOut_of_line_constraint(PlSqlParser.Out_of_line_constraintContext ctx) {
		guard(ctx, () -> {
			ParserRuleContext statement = ctx.getParent();
			// The enclosing statement is the one whose table owns the constraint, inline in CREATE
			// TABLE or added by ALTER TABLE.
			while (statement != null && !(statement instanceof PlSqlParser.Alter_tableContext)
					&& !(statement instanceof PlSqlParser.Create_tableContext)) {
				statement = statement.getParent();
			}
			String table = statement == null ? null : tableName(statement);
			boolean primaryKey = ctx.getRuleContext(PlSqlParser.Primary_key_constraintContext.class, 0) != null;
			boolean unique = false;
			for (ParseTree child : ctx.children) {
				unique |= "unique".equalsIgnoreCase(child.getText());
			}
			// && binds tighter: it returns when there is no table, or when the constraint is
			// neither kind.
			if (table == null || !primaryKey && !unique) {
				return;
			}
			if (primaryKey) {
				preMigrationInfo.setPrimaryKeyConstraint(table, text(ctx));
			} else {
				preMigrationInfo.setUniqueConstraint(table, text(ctx));
			}
			// Only ALTER TABLE ... ADD is counted; CREATE TABLE constraints are not.
			if (ctx.getParent() instanceof PlSqlParser.Constraint_clausesContext
					&& statement instanceof PlSqlParser.Alter_tableContext
					&& "add".equalsIgnoreCase(ctx.getParent().getChild(0).getText())) {
				preMigrationInfo.addConstraintNumber(table);
			}
		});
	}

	/**
	 * Records a TYPE declared in a package spec or body (also inside a member), with the target text
	 * that Level3Walker puts into the converted standalone subprograms: the local TYPE declaration
	 * above a variable of that type, and for a parameter or return type an array of the element type
	 * (collections) or a composite SQL type created at the start of the file (records).
	 * @param ctx the declaration
	 */
	@Override
	public void enterType_declaration(PlSqlParser.Type_declarationContext ctx) {
		guard(ctx, () -> {
			// False here, so a TYPE inside a member subprogram is recorded under its package too.
			String packageName = packageName(packageOf(ctx, false));
			Matcher declaration = TYPE_DECLARATION.matcher(text(ctx));
			if (packageName == null || !declaration.matches()) {
				return;
			}
			String type = FileUtility.caseSensitiveNameResolver(declaration.group(1));
			// typ_pls_integer applies to the carried text as it does to the rest of the output.
			String body = ConfigUtil.getConfigValue("typ_pls_integer", true)
					? declaration.group(2).replaceAll("(?i)\\bPLS_INTEGER\\b", "INTEGER") : declaration.group(2);
			String replaceType = null;
			String addToStart = null;
			Matcher part = RECORD.matcher(body);
			if (part.matches()) {
				// Package "pkg" and type "rec" give the composite type "pkg_rec".
				replaceType = packageName + "_" + type;
				addToStart = "CREATE TYPE " + replaceType + " AS (" + part.group(1) + ");";
			} else if ((part = COLLECTION.matcher(body)).matches()) {
				// "TABLE OF NUMBER NOT NULL" gives "NUMBER[]" and the body "TABLE OF NUMBER".
				replaceType = part.group(2) + "[]";
				body = part.group(1) + " OF " + part.group(2);
			}
			// The first word of the body is the classification: "RECORD", "TABLE" or "VARRAY".
			// Other bodies leave addToStart and replaceType null. The TYPE text keeps the name as
			// written.
			preMigrationInfo.addType(packageName, type, body.split("[\\s(]")[0], addToStart, replaceType,
					"TYPE " + declaration.group(1) + " IS " + body + ";", replaceType);
		});
	}

	/**
	 * Records a variable declared at the level of a package spec (PUBLIC) or body (PRIVATE).
	 * @param ctx the declaration
	 */
	@Override
	public void enterVariable_declaration(PlSqlParser.Variable_declarationContext ctx) {
		guard(ctx, () -> {
			// True here: a variable inside a member subprogram is local, so none is found.
			ParserRuleContext packageCtx = packageOf(ctx, true);
			String packageName = packageName(packageCtx);
			PlSqlParser.IdentifierContext name = ctx.getRuleContext(PlSqlParser.IdentifierContext.class, 0);
			PlSqlParser.Type_specContext type = ctx.getRuleContext(PlSqlParser.Type_specContext.class, 0);
			if (packageName != null && name != null && type != null) {
				preMigrationInfo.addVariableToPackage(packageName, FileUtility.caseSensitiveNameResolver(name.getText()),
						text(type), packageCtx instanceof PlSqlParser.Create_packageContext ? "PUBLIC" : "PRIVATE");
			}
		});
	}

	/**
	 * Records a nested procedure with its enclosing subprogram.
	 * @param ctx the procedure
	 */
	@Override
	public void enterProcedure_body(PlSqlParser.Procedure_bodyContext ctx) {
		guard(ctx, () -> addNested(ctx));
	}

	/**
	 * Records a nested function with its enclosing subprogram.
	 * @param ctx the function
	 */
	@Override
	public void enterFunction_body(PlSqlParser.Function_bodyContext ctx) {
		guard(ctx, () -> addNested(ctx));
	}

	/**
	 * For a subprogram declared inside another, records "name:NESTEDCHILD" depending on its
	 * immediate parent and "parent:NESTEDPARENT", with the names Level1Walker reads.
	 */
	private void addNested(ParserRuleContext ctx) {
		ParserRuleContext parent = ctx.getParent();
		// Stops at the package body, which has no subprogram name. A package member therefore gets
		// no parent and is not recorded.
		while (parent != null && subprogramName(parent) == null
				&& !(parent instanceof PlSqlParser.Create_package_bodyContext)) {
			parent = parent.getParent();
		}
		String name = subprogramName(ctx);
		String parentName = parent == null ? null : subprogramName(parent);
		if (name != null && parentName != null) {
			preMigrationInfo.addProcedureToFile(inputFile, name, "NESTEDCHILD", parentName, text(ctx));
			// The parent is recorded again for each of its nested children.
			preMigrationInfo.addProcedureToFile(inputFile, parentName, "NESTEDPARENT", "", text(parent));
		}
	}

	/**
	 * The name Level1Walker gives a subprogram, or null when ctx is no subprogram.
	 */
	private static String subprogramName(ParserRuleContext ctx) {
		ParserRuleContext name = null;
		if (ctx instanceof PlSqlParser.Procedure_bodyContext || ctx instanceof PlSqlParser.Function_bodyContext) {
			name = ctx.getRuleContext(PlSqlParser.IdentifierContext.class, 0);
			// Only the first child of the identifier is taken, not its whole text.
			return name == null || name.getChildCount() == 0 ? null : name.getChild(0).getText();
		} else if (ctx instanceof PlSqlParser.Create_procedure_bodyContext) {
			name = ctx.getRuleContext(PlSqlParser.Procedure_nameContext.class, 0);
		} else if (ctx instanceof PlSqlParser.Create_function_bodyContext) {
			name = ctx.getRuleContext(PlSqlParser.Function_nameContext.class, 0);
		}
		return name == null ? null : name.getText();
	}

	/**
	 * The package spec or body that ctx is declared in, or null. With packageLevel set, a
	 * declaration inside a member subprogram does not count.
	 */
	private static ParserRuleContext packageOf(ParserRuleContext ctx, boolean packageLevel) {
		for (ParserRuleContext parent = ctx.getParent(); parent != null; parent = parent.getParent()) {
			// A subprogram met before the package makes the declaration local.
			if (packageLevel && subprogramName(parent) != null) {
				return null;
			}
			if (parent instanceof PlSqlParser.Create_packageContext
					|| parent instanceof PlSqlParser.Create_package_bodyContext) {
				return parent;
			}
		}
		return null;
	}

	/**
	 * The resolved name of the package ctx is declared in, or null.
	 */
	private static String packageName(ParserRuleContext packageCtx) {
		ParserRuleContext name = packageCtx == null ? null
				: packageCtx.getRuleContext(PlSqlParser.Package_nameContext.class, 0);
		return name == null ? null : FileUtility.caseSensitiveNameResolver(name.getText());
	}

	/**
	 * The resolved name of the first table name among the statement's children, or null.
	 */
	private static String tableName(ParserRuleContext statement) {
		PlSqlParser.Tableview_nameContext table = statement.getRuleContext(PlSqlParser.Tableview_nameContext.class, 0);
		return table == null ? null : FileUtility.caseSensitiveNameResolver(table.getText());
	}

	/**
	 * The source text of ctx, whitespace and comments included.
	 */
	private String text(ParserRuleContext ctx) {
		// Original token text: edits of the walk do not show here.
		return tokens.getText(ctx.getSourceInterval());
	}

	/**
	 * Runs a handler, logging instead of passing on a RuntimeException, so one odd statement cannot
	 * stop the walk.
	 */
	private void guard(ParserRuleContext ctx, Runnable handler) {
		try {
			handler.run();
		} catch (RuntimeException e) {
			logger.error("Pre-migration of {} failed at line {}: {}", inputFile, ctx.start.getLine(), e.toString());
		}
	}
}
