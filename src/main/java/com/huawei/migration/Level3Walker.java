/*
 * Rewrites PL/SQL parse-tree constructs into PostgreSQL form as an ANTLR listener, recording every
 * replacement, insertion and comment-out through one OutputWriter over the token stream, which
 * dumpTokenStream writes out when the script node is exited. Each enter or exit callback handles
 * one construct, such as table options, multi-table INSERT, MERGE, rownum filters, TABLE()
 * collections, constraint names, package bodies, q-quoted literals, sequence calls and string
 * aggregates, and most are gated by a ConfigUtil switch. Most callbacks return early when the
 * enclosing single statement carries a parse exception. Package context is set on entering a
 * procedure or function body and cleared on exit. Package-variable assignments are rebuilt through
 * a small lhs/rhs state machine shared by the assignment, assignment-operator and concatenation
 * callbacks.
 */
package com.huawei.migration;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This class extends ANTLR's parser listener for level 3 and provides
 * functionality to migrate specific procedures of Oracle PL SQL to
 * PostgreSQL syntax semantic
 * 
 */

class Level3Walker extends PlSqlParserBaseListener { 
	
	private static final Logger logger = LogManager.getLogger(Level3Walker.class);
	/**
	 * Collects all edits keyed by token index; the handlers read rewritten text back from it,
	 * which lets the exit handlers rebuild statements from text that already carries inner edits.
	 */
	private final OutputWriter oWriter;
	/**
	 * Set at the start of each single statement from the rule's recorded exception, so a statement
	 * that failed to parse is skipped by every handler that checks it.
	 */
	private Boolean exceptionPresent;
	/**
	 * Maps a resolved package name to its definition, as supplied by the caller; it can be null or
	 * empty, and each lookup checks for that.
	 */
	private Map<String, PackageDefinition> packageInfo;
	/**
	 * Package of the procedure or function body being walked; null outside such a body, because
	 * both body exit handlers reset it.
	 */
	private PackageDefinition currentPackageDefinition;
	/**
	 * Accumulates start-of-package type text from enterType_spec; created in enterSql_script and
	 * emptied after it is handed to dumpTokenStream.
	 */
	private StringBuffer typeStringInFileStart;
	/**
	 * Package-qualified type names (package.type) whose start text is already in
	 * typeStringInFileStart, so each is added at most once per script.
	 */
	private List<String> addedTypesInFile;
	/**
	 * Package-qualified type names whose declaration text has already been inserted before a
	 * variable in the current body, so it is inserted at most once per body.
	 */
	private List<String> addedTypesInProcedure;
	/**
	 * Parameters and declared variables of the current package body whose type is not USERDEFINED;
	 * isLocalVariable uses them so that a local name wins over a package variable of the same
	 * name.
	 */
	private List<VariableDefinition> procedureVars;
	/**
	 * Text after the first dot of a pkg.proc body name; the assignment rewrite runs only while
	 * this is non-null.
	 */
	private String plObjectName;
	/**
	 * State of the assignment rewrite: null (inactive), "lhs" (still before :=) or "rhs" (after
	 * :=).
	 */
	private String assignmentPosition;
	/**
	 * Buffer in which the rewritten right side is built, later wrapped into a SET_CONTEXT call
	 * when the target is a package variable.
	 */
	private StringBuffer replacePackageAssignmentString;
	

	/**
	 * currentPackageDefinition starts null, so enterType_spec and the unqualified-variable lookup
	 * do nothing until a package body is entered.
	 */
	Level3Walker(BufferedWriter wStream, BufferedTokenStream tokens, Map<String, PackageDefinition> packageDefinitionMap) {
		 oWriter = new OutputWriter(wStream, tokens);
		 exceptionPresent = false;
		 packageInfo = packageDefinitionMap;
		 currentPackageDefinition = null;
		}
	
	@Override 
	public void enterSql_script(PlSqlParser.Sql_scriptContext ctx) {
		// Fresh per-script collections; enterType_spec appends to them, so they must exist before
		// any type spec is visited.
		typeStringInFileStart = new StringBuffer();
		addedTypesInFile = new ArrayList<String>();
		
	}
	
	@Override 
	public void exitSql_script(PlSqlParser.Sql_scriptContext ctx) {
		// Runs after the whole tree has been walked, so every edit recorded by the other handlers
		// is in place when the stream is written.
		oWriter.dumpTokenStream(ctx, typeStringInFileStart.toString());
		// Emptied after the dump so that a later script walked by this listener starts with no
		// carried-over type text.
		typeStringInFileStart.setLength(0);
		addedTypesInFile.clear();
	}
	
	@Override 
	public void enterSingle_statement(PlSqlParser.Single_statementContext ctx) {
		
		// ctx.exception is ANTLR's recorded recognition error for the rule; plObjectName and
		// assignmentPosition are reset so no state leaks from the previous statement.
		exceptionPresent = ctx.exception != null;
		plObjectName = null;
		assignmentPosition = null;
	}
	 
	@Override
	public void enterPctincrease_clause(PlSqlParser.Pctincrease_clauseContext ctx) { 
		if(exceptionPresent)
			return; 
		// Removes every token of the PCTINCREASE clause, from its first to its last token.
		oWriter.replace(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex(), "");
		}
	
	@Override
	public void enterLogging_clause(PlSqlParser.Logging_clauseContext ctx) { 
		
		
		if(this.exceptionPresent)
			return; 
		
		// Text is compared in lower case, so NOLOGGING and nologging are treated alike.
		String text = oWriter.getText(ctx.getSourceInterval());
		ParserRuleContext parent = ctx.getParent();
		
		// Walks up the ancestors; the first CREATE TABLE with a matching keyword or the first
		// ALTER TABLE decides the action, and any other ancestor lets the climb continue.
		while(parent != null) {
			if(parent instanceof PlSqlParser.Create_tableContext) {
				if(FileUtility.toLower(text).equals("nologging")) {
					// Drops the clause's first token and puts UNLOGGED after the table statement's
					// first child, e.g. CREATE TABLE t (...) NOLOGGING becomes CREATE UNLOGGED
					// TABLE t (...).
					oWriter.replace(ctx.getStart().getTokenIndex(), "");
					oWriter.insertAfter(parent.getChild(0).getSourceInterval().b, " UNLOGGED");
					return;
				}
				else if (FileUtility.toLower(text).equals("logging")) {
					// A LOGGING clause in CREATE TABLE is commented out through oWriter.
					oWriter.commentStatement(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex());
					return;
				}
			}
			else if(parent instanceof PlSqlParser.Alter_tableContext) {
				// Under ALTER TABLE, any logging clause is commented out whatever its keyword.
				oWriter.commentStatement(ctx.getStart().getTokenIndex(), ctx.getStop().getTokenIndex());
				return;
			}
				
			parent = parent.getParent();
		}
		
	}
	
	@Override
	public void enterCreate_table(PlSqlParser.Create_tableContext ctx) { 
		if(this.exceptionPresent)
			return;
	
		// Child index 1 is where GLOBAL sits in CREATE GLOBAL TEMPORARY TABLE.
		int tempTableGlobalChildNum = 1;
		ParseTree child = ctx.getChild(tempTableGlobalChildNum);
		String configVal = ConfigUtil.getTblGlobalTempConfigValue();
		
		// Only when the configured value is exactly LOCAL is the keyword replaced, e.g. CREATE
		// GLOBAL TEMPORARY TABLE becomes CREATE LOCAL TEMPORARY TABLE; any other value leaves
		// GLOBAL untouched.
		if(child instanceof TerminalNode && child.getText().equalsIgnoreCase("GLOBAL") && configVal.equals("LOCAL")) {
			oWriter.replace(child.getSourceInterval(), configVal);
		}
	}
	@Override
	public void exitMulti_table_insert(PlSqlParser.Multi_table_insertContext ctx) {
		if(this.exceptionPresent)
			return;
		
			
		// INSERT ALL is rewritten only when isrt_all is on. INSERT FIRST has no switch. On exit, so
		// the text it is rebuilt from has the rules inside it applied.
		if(FileUtility.toLower(ctx.getStart().getText()).equals("all") && ConfigUtil.getConfigValue("isrt_all", true)) {
			handleInsertAll(ctx);
		}
		else if (FileUtility.toLower(ctx.getStart().getText()).equals("first")) {
			handleInsertFirst(ctx);
		}
	}
	
	/* Handles insert all block. Creates a string builder and appends the migrated code into it.
	 * The insert into with respect to conditional insert is fetched separately from the select clause 
	 * stores in into in an Array of InsertParseClass objects. The select statement is also fetched. Later this
	 * is used to create new main select statement
	 * 
	 */
	private void handleInsertAll(ParserRuleContext ctx) {
		
		ParseTree tableElementChild;
		ParseTree selectChild = null;
		Boolean conditionalInsert;
		InsertParseClass insertElements[] = null;
		// Index of the last child, which is expected to be the source SELECT.
		int totalChildren = ctx.getChildCount() - 1;
		conditionalInsert = false;
		
		// When the last child is not a SELECT statement, selectChild stays null and no rewrite is
		// written.
		if(ctx.getChild(totalChildren) instanceof PlSqlParser.Select_statementContext) {
			selectChild = ctx.getChild(totalChildren);
		}
        
        // Comments between the start and the SELECT's first token are collected so they can be
        // appended after the rebuilt statement.
        Interval interval = new Interval(ctx.getSourceInterval().a, ctx.getChild(totalChildren).getSourceInterval().a);
        Map<Integer, String> commentsInStatement = oWriter.getCommentsFromStatement(interval);
        
		// Unconditional form: the children are the INTO elements. For ALL, INTO a, INTO b, SELECT
		// there are four children, totalChildren is 3 and the array gets 2 slots.
		if(!(ctx.getChild(0) instanceof PlSqlParser.Conditional_insert_clauseContext)) {
			int jIndex = 0;
			insertElements = new InsertParseClass[totalChildren - 1];
			
			for(int i = 0; i < ctx.getChildCount(); i++) {
				if(ctx.getChild(i) instanceof PlSqlParser.Multi_table_elementContext) {
					
					tableElementChild = ctx.getChild(i);
					insertElements[jIndex] = new InsertParseClass(true);
					insertElements[jIndex].parseInsert(oWriter, tableElementChild);
					jIndex++;
				}
			}
		}
		else {
			// Conditional form: the WHEN and ELSE parts sit inside the first child, and the array
			// is sized to its child count minus one.
			int jIndex = 0;
			conditionalInsert = true; 
			ParseTree tempCtx = ctx.getChild(0);
			insertElements =  new InsertParseClass[tempCtx.getChildCount() - 1];
			
			for(int i = 0; i < tempCtx.getChildCount(); i++) {
				if(tempCtx.getChild(i) instanceof PlSqlParser.Conditional_insert_when_partContext
						|| tempCtx.getChild(i) instanceof PlSqlParser.Conditional_insert_else_partContext ) {
					tableElementChild = tempCtx.getChild(i);
					insertElements[jIndex] = new InsertParseClass(true);
					insertElements[jIndex].parseConditionalInsert(oWriter, tableElementChild);
					jIndex++;
				}
			}
		}
		
		if(selectChild != null) {
			try {
			// A CannotMigrateException raised while rebuilding skips the replace, so the statement
			// keeps its source text and the error is only logged.
			StringBuffer replacementString = migrateInsertAll(insertElements, selectChild, conditionalInsert);
			
			if(commentsInStatement.size() != 0) {
				  for (Map.Entry<Integer, String> entry : commentsInStatement.entrySet()) {
		
					  // Comments are appended in the map's iteration order, after the rebuilt
					  // text.
					  replacementString.append(entry.getValue()); 
				  }
			  }
			
			ParseTree parent = ctx.getParent();
			// The parent, the whole INSERT statement, is replaced, so the INSERT keyword is
			// rebuilt as well.
			if(parent != null)
				oWriter.replace(parent.getSourceInterval(), replacementString.toString());
			} catch (CannotMigrateException e) {
				logger.error("Exception in " + e.toString());
			}
		}
	}
	
	/* 
	 * creates WITH queries on select clause and inserts it into each insert into table
	 * one by one
	 * 
	 */
	private StringBuffer migrateInsertAll(InsertParseClass[] tableElementChild, ParseTree selectChild, Boolean isConditional) throws CannotMigrateException {
		
		StringBuffer replacementString = new StringBuffer();
		// CTE names become ins1, ins2 and so on, numbered from the branch index plus one.
		String insertAlias = "ins";
		// The SELECT text is read through oWriter so that edits already applied inside it are kept
		// in the WITH body.
		String selectStatement = oWriter.getText(selectChild.getSourceInterval());
		SelectParseClass selectParser;
		selectParser = new SelectParseClass();
		selectParser.parseSelect(oWriter, selectChild);
		
		if(!isConditional) {
			migrateInsertAllSub(tableElementChild, replacementString, insertAlias, selectStatement, selectParser);
			}
		else {
			// Every branch except the last becomes a data-modifying CTE that PostgreSQL runs even
			// though nothing references it; the last becomes the main INSERT. With three branches
			// the output is WITH Sel, ins1, ins2, then one plain INSERT.
			replacementString.append("WITH Sel AS" + System.lineSeparator() + "( ").append(selectStatement).append(" )" + System.lineSeparator());
				
			int index = 0;
			
			while(index < tableElementChild.length) {
				if(index != tableElementChild.length - 1) {
					// Non-last WHEN branch: ", insN AS ( INSERT INTO t ( SELECT values FROM Sel
					// WHERE cond ) RETURNING 1 )".
					replacementString.append(", ").append(insertAlias).append(Integer.toString(index + 1)).append(" AS ( INSERT INTO ");
					replacementString.append(tableElementChild[index].getInsertIntoClause());
					
					try {
						replacementString.append(" ( SELECT ").append(tableElementChild[index].getValuesClause(selectParser));
					}
					catch (CannotMigrateException ex) {
						logger.error("Exception in " + ex.toString());
						throw ex;
						}

					replacementString.append(" FROM Sel WHERE ").append(tableElementChild[index].getInsertCondition());
					replacementString.append(" ) RETURNING 1 )" + System.lineSeparator());
					}
				else if(!tableElementChild[index].getInsertCondition().equalsIgnoreCase("else")){
					replacementString.append("INSERT INTO ").append(tableElementChild[index].getInsertIntoClause());
					
					try {
						replacementString.append(" ( SELECT ").append(tableElementChild[index].getValuesClause(selectParser));
					}
					catch (CannotMigrateException ex) {
						logger.error("Exception in " + ex.toString());
						throw ex;
					}
					
					replacementString.append(" FROM Sel WHERE ").append(tableElementChild[index].getInsertCondition()).append(" )");
				}
				else {
					replacementString.append("INSERT INTO ").append(tableElementChild[index].getInsertIntoClause());
					
					try {
					replacementString.append(" ( SELECT ").append(tableElementChild[index].getValuesClause(selectParser));
					replacementString.append(" FROM Sel ) " + System.lineSeparator());
					replacementString.append("MINUS SELECT ").append(tableElementChild[index].getValuesClause(selectParser)).append(" FROM Sel WHERE ");
					}
					catch (CannotMigrateException ex) {
						logger.error("Exception in " + ex.toString());
						throw ex;
						}
					
					// Joins the earlier conditions with OR; at index 2 this gives (c1) OR (c2),
					// with a line break after each OR.
					int jIndex = 0;
					while(jIndex < index) {
						replacementString.append("(").append(tableElementChild[jIndex].getInsertCondition()).append(")");
						if(jIndex != index-1)
							replacementString.append(" OR" + System.lineSeparator());
						jIndex++;
					}
				}
				index++;
			}
		}
		return replacementString;
	}


	/**
	 * Unconditional INSERT ALL: every target gets every Sel row, so no WHERE is added.
	 * CannotMigrateException is rethrown here without a throws clause, which Java allows only for
	 * an unchecked exception, so it reaches handleInsertAll's catch.
	 */
	private void migrateInsertAllSub(InsertParseClass[] tableElementChild, StringBuffer replacementString, String insertAlias, String selectStatement, SelectParseClass selectParser) {

		replacementString.append("WITH Sel AS" + System.lineSeparator() + "( ").append(selectStatement).append(" )" + System.lineSeparator());

		int index = 0;

		while (index < tableElementChild.length) {
			// Non-last targets become ", insN AS ( INSERT ... RETURNING 1 )" CTEs and the last
			// becomes the main INSERT, e.g. two targets give WITH Sel, ins1, then INSERT INTO the
			// second.
			if (index != tableElementChild.length - 1) {
				replacementString.append(", ").append(insertAlias).append(Integer.toString(index + 1))
						.append(" AS ( INSERT INTO ");
				replacementString.append(tableElementChild[index].getInsertIntoClause());

				try {
					replacementString.append(" ( SELECT ").append(tableElementChild[index].getValuesClause(selectParser));
				} catch (CannotMigrateException ex) {
					logger.error("Exception in " + ex.toString());
					throw ex;
				}

				replacementString.append(" FROM Sel ) RETURNING 1 )" + System.lineSeparator());
			} else {
				replacementString.append("INSERT INTO ").append(tableElementChild[index].getInsertIntoClause());

				try {
					replacementString.append(" ( SELECT ").append(tableElementChild[index].getValuesClause(selectParser));
				} catch (CannotMigrateException ex) {
					logger.error("Exception in " + ex.toString());
					throw ex;
				}

				replacementString.append(" FROM Sel )");
			}
			
			index++;
		}
	}
	
	/* Handles insert first block. Creates a string builder and appends the migrated code into it.
	 * The insert into with respect to conditional insert is fetched separately from the select clause 
	 * stores in into in an Array of InsertParseClass objects. The select statement is also fetched and
	 * with select/insert element fetched from select clause is added to WITH clause. Later this
	 * is used to create new main select statement
	 * 
	 */
	private void handleInsertFirst(ParserRuleContext ctx) {
		
		ParseTree selectChild = null;

		// As in handleInsertAll, the last child must be the SELECT for any rewrite to happen.
		int totalChildren = ctx.getChildCount() - 1;
		if(ctx.getChild(totalChildren) instanceof PlSqlParser.Select_statementContext) {
			selectChild = ctx.getChild(totalChildren);
		}
        
        Interval interval = new Interval(ctx.getSourceInterval().a, ctx.getChild(totalChildren).getSourceInterval().a);
        Map<Integer, String> commentsInStatement = oWriter.getCommentsFromStatement(interval);
        
		int jIndex = 0;
		ParseTree tempCtx = ctx.getChild(0);
		// INSERT FIRST always has WHEN parts, so the first child is taken as the conditional
		// clause; its child count minus one sizes the array.
		InsertParseClass insertElements[] =  new InsertParseClass[tempCtx.getChildCount() - 1];
		
		for(int i = 0; i < tempCtx.getChildCount(); i++) {
			if(tempCtx.getChild(i) instanceof PlSqlParser.Conditional_insert_when_partContext 
					|| tempCtx.getChild(i) instanceof PlSqlParser.Conditional_insert_else_partContext ) {
				ParseTree tableElemnt = tempCtx.getChild(i);
				// The INSERT FIRST branches are parsed with the flag false, where INSERT ALL
				// passes true.
				insertElements[jIndex] = new InsertParseClass(false);
				insertElements[jIndex].parseConditionalInsert(oWriter, tableElemnt);
				jIndex++;
			}
		}
		
		if(selectChild != null) {
			
			try {
			StringBuffer replacementString = migrateInsertFirst(insertElements, selectChild);
			
			  // Collected comments are appended after the rebuilt text, as in handleInsertAll.
			  if(commentsInStatement.size() != 0) {
				  for (Map.Entry<Integer, String> entry : commentsInStatement.entrySet()) {
					  replacementString.append(entry.getValue()); 
				  } 
			  }
			  
			ParseTree parent = ctx.getParent();
			if(parent != null)
				oWriter.replace(parent.getSourceInterval(), replacementString.toString());
			} catch (CannotMigrateException e) {
				logger.error("Exception in " + e.toString());
			}
		}
	}
	
	/* This method handles different Insert into from one of the different case.
	 * Normal Case, WHEN AND Case, WHEN AND ELSE Case
	 * The select statement is added to WITH clause and the first insert/ and thereafter 
	 * select/insert from select statement is added to WITH clause. Main select list is appended 
	 * according which gets all the values from one of the WITH clause
	 * 
	 */
	private StringBuffer migrateInsertFirst(InsertParseClass[] tableElementChild, ParseTree selectChild) throws CannotMigrateException {

		String insertAlias = "ins";
		StringBuffer replacementString = new StringBuffer();
		// Sel numbers the source rows so that later branches can exclude rows an earlier WHEN
		// already took. SELECT a, b FROM t becomes WITH Sel AS ( SELECT ROW_NUMBER() OVER()
		// Ins_First_RN, a, b FROM t ).
		replacementString.append("WITH Sel AS" + System.lineSeparator() + "( ");
		SelectParseClass selectParser;
		
		selectParser = new SelectParseClass();
		selectParser.parseSelect(oWriter, selectChild);
		String withClause = selectParser.getWithClause();
		
		// A WITH clause of the source SELECT is placed inside Sel's parentheses, ahead of the
		// numbered SELECT.
		if(withClause != null)
			replacementString.append(withClause);
		
		replacementString.append("SELECT ROW_NUMBER() OVER() Ins_First_RN, " + System.lineSeparator());
		// The SELECT text without its SELECT keyword, so Ins_First_RN can be put in front as the
		// first column.
		replacementString.append(selectParser.getAllSelectStatementWithOutSelect()).append(" )" + System.lineSeparator());	
		
		int index = 0;
		while(index < tableElementChild.length) {
			
			// Each branch except the last opens a CTE named from its index plus one.
			if(index != tableElementChild.length - 1){
				replacementString.append(", ").append(insertAlias).append(Integer.toString(index + 1)).append(" AS ( ");
				
			}
			
			String insertCondition = tableElementChild[index].getInsertCondition();
			// The first branch needs no exclusion. It closes its CTE unless it is the only
			// branch.
			if(index == 0) {
				replacementString.append("INSERT INTO ").append(tableElementChild[index].getInsertIntoClause());
				
				try {
					replacementString.append(" (SELECT ").append(tableElementChild[index].getValuesClause(selectParser));
				}
				catch (CannotMigrateException ex) {
					logger.error("Exception in " + ex.toString());
					throw ex;
				}
				
				replacementString.append(" FROM Sel WHERE ").append(insertCondition).append(" )");
				if(index != tableElementChild.length - 1)
					replacementString.append(" RETURNING 1 ) " + System.lineSeparator());
			}
			else if(insertCondition != null && !insertCondition.equals("else")) {
				replacementString.append("INSERT INTO ").append(tableElementChild[index].getInsertIntoClause());

				try {
					replacementString.append(" (SELECT ").append(tableElementChild[index].getValuesClause(selectParser));
				}
				catch (CannotMigrateException ex) {
					logger.error("Exception in " + ex.toString());
					throw ex;
				}

				appendReplacementStr(tableElementChild, replacementString, index, insertCondition);
			}

			// The ELSE branch takes every row that no earlier condition matched. It is compared
			// with "else" in lower case here.
			if(insertCondition != null && insertCondition.equals("else")) {
				appendReplacementString(tableElementChild, replacementString, selectParser, index);
			}
		
			index++;
		}
		
		return replacementString;
	}

	/**
	 * For index 2 with conditions c1, c2, c3 this writes FROM (SELECT * FROM Sel WHERE c3) s1 LEFT
	 * JOIN (SELECT Ins_First_RN FROM Sel WHERE c1 UNION ALL SELECT Ins_First_RN FROM Sel WHERE c2)
	 * s2 ON the row numbers, keeping only rows with no s2 match.
	 */
	private void appendReplacementStr(InsertParseClass[] tableElementChild, StringBuffer replacementString, int index,
			String insertCondition) {
		replacementString.append(" FROM " + System.lineSeparator() + " (SELECT * FROM Sel WHERE ").append(insertCondition);
		replacementString.append(" ) s1 LEFT JOIN " + System.lineSeparator() + " (");

		int jIndex = 0;
		while(jIndex < index) {
			replacementString.append("SELECT Ins_First_RN FROM Sel WHERE ");
			replacementString.append(tableElementChild[jIndex].getInsertCondition());

			// UNION ALL goes between the earlier conditions only, not after the last one.
			if(jIndex != index-1)
				replacementString.append(" UNION ALL ");
			jIndex++;
		}

		replacementString.append(" ) s2 " + System.lineSeparator() + " ON s1.Ins_First_RN = s2.Ins_First_RN WHERE s2.Ins_First_RN IS NULL )");
		// The CTE is closed with RETURNING 1 unless this branch is the main statement.
		if(index != tableElementChild.length - 1) {
			replacementString.append(" RETURNING 1 ) " + System.lineSeparator());
		}
	}


	/**
	 * ELSE form of the anti-join: all Sel rows minus those whose number appears under any earlier
	 * condition. No RETURNING close is added, so the result fits as the final main INSERT.
	 */
	private void appendReplacementString(InsertParseClass[] tableElementChild, StringBuffer replacementString, SelectParseClass selectParser, int index) {
		
		replacementString.append("INSERT INTO ").append(tableElementChild[index].getInsertIntoClause());

		try {
			replacementString.append(" (SELECT ").append(tableElementChild[index].getValuesClause(selectParser));
		}
		catch (CannotMigrateException ex) {
			logger.error("Exception in " + ex.toString());
			throw ex;
		}
		
		replacementString.append(" FROM Sel S1 LEFT JOIN " + System.lineSeparator() + " ( ");
		
		int jIndex = 0;
		while(jIndex < index) {
			replacementString.append("SELECT Ins_First_RN FROM Sel WHERE ");
			replacementString.append(tableElementChild[jIndex].getInsertCondition());
			
			if(jIndex != index-1)
				replacementString.append(" UNION ALL ");
			jIndex++;
		}

		// s2.Ins_First_RN IS NULL keeps the Sel rows that the LEFT JOIN found under no earlier
		// condition.
		replacementString.append(" ) s2 " + System.lineSeparator() + " ON s1.Ins_First_RN = s2.Ins_First_RN WHERE s2.Ins_First_RN IS NULL )");
	}


	@Override 
	public void enterConstraint_name(PlSqlParser.Constraint_nameContext ctx) {
		if(this.exceptionPresent)
			return;
		
		ParserRuleContext parent = ctx.getParent();
		String constaintName = ctx.getText();
		// caseSensitive records a quoted name; the comparison itself is done in lower case both
		// ways.
		Boolean caseSensitive = false;
		
		if(!constaintName.startsWith("\"")) {
			constaintName = FileUtility.toLower(constaintName);
		}
		else {
			caseSensitive = true;
			// Quotes are stripped so that "EMP" and EMP can both be compared with the table name.
			constaintName = constaintName.replaceAll("\"", "");
			constaintName = FileUtility.toLower(constaintName);
		}
		
		// Climbs to the enclosing CREATE TABLE or ALTER TABLE and takes the first table name among
		// its children.
		while(parent != null) {
			if(parent instanceof PlSqlParser.Create_tableContext || parent instanceof PlSqlParser.Alter_tableContext) {
				for (int i = 0 ; i < parent.getChildCount() ; i++) {
					ParseTree child = parent.getChild(i);
					if(child instanceof PlSqlParser.Tableview_nameContext) {
						String tableName = child.getText();
						// For schema.table the part after the first dot is kept; the quotes are
						// then stripped and the name lowered.
						if(tableName.contains(".")) {
							String[] allTableNames = tableName.split("\\.");
							if(allTableNames.length > 1) 
							tableName = allTableNames[1];
						}
						if(tableName.contains("\""))
							tableName = tableName.replaceAll("\"", "");
						
						tableName = FileUtility.toLower(tableName);
						// A constraint named like its table gets the prefix mig_ with its case
						// kept: CONSTRAINT EMP on table emp becomes mig_EMP, and "EMP" becomes
						// "mig_EMP".
						if(ConfigUtil.getConfigValue("cons_name_sameAs_tbl_name", true)) {
							if(tableName.equals(constaintName) && !caseSensitive) {
								oWriter.replace(ctx.getSourceInterval(), "mig_"+ctx.getText());
							}
							else if (tableName.equals(constaintName) && caseSensitive) {
								String replacementName = ctx.getText().replaceFirst("\"", "\"mig_");
								oWriter.replace(ctx.getSourceInterval(), replacementName);
							}
						}
						// The search ends at the first table name found, whether or not a rename
						// happened.
						return;
					}
				}
			}
			parent = parent.getParent();
		}
	}
	
///////////////////////////////////////Handling Rownum/////////////////////////////////////

	@Override
	public void enterWhere_clause(PlSqlParser.Where_clauseContext ctx) {
		if(this.exceptionPresent)
			return;
		
		// ctx.getText joins all tokens, so any occurrence of rownum inside the WHERE text, even
		// within a longer name, hands the clause to RownumParseClass.
		if(FileUtility.toLower(ctx.getText()).contains("rownum") && ConfigUtil.getConfigValue("rownum", true)) {
			RownumParseClass rownumParseClass = new RownumParseClass(oWriter);
			rownumParseClass.migrateRownumInWhereClause(ctx);
			return;
		}
	}
	
	
/////////////////////////////////////Handling Unnest///////////////////////
	// TABLE(expr) in a FROM clause => UNNEST(expr), aliased as COLUMN_VALUE where the select list needs it
	@Override
	public void enterTable_collection_expression(PlSqlParser.Table_collection_expressionContext ctx) {
		if(this.exceptionPresent)
			return;
		
		ParseTree tableChild = ctx.getChild(0);
		ParserRuleContext parent = ctx.getParent();
		
		if(FileUtility.toLower(tableChild.getText()).equals("table") && ConfigUtil.getConfigValue("sysfn_table", true) ) {
			// A select list with more than two children, such as several columns separated by
			// commas, gets UNNEST but no alias.
			int maxChildCount = 2;
			while(parent != null) {
				
				// The FROM clause's parent is searched for its select list; without one the climb
				// continues.
				if(parent instanceof PlSqlParser.From_clauseContext && parent.getParent()!=null) {
					ParserRuleContext tempParent = parent.getParent();
					for(int i=0; i<tempParent.getChildCount(); i++) {
						if(tempParent.getChild(i) instanceof PlSqlParser.Select_listContext) {
							ParseTree selectList = tempParent.getChild(i);
							// TABLE is replaced once a select list is found, before any alias
							// decision.
							oWriter.replace(tableChild.getSourceInterval(), "UNNEST");
							
							if(selectList.getChildCount() > maxChildCount) {
								return;
							}
							else if (selectList.getChildCount() == 1) {
								if(FileUtility.toLower(selectList.getText()).equals("*") 
										|| FileUtility.toLower(selectList.getText()).equals("column_value")) {
									
									// A lone * or COLUMN_VALUE item appends an alias after the
									// whole FROM clause: SELECT * FROM TABLE(x) becomes SELECT *
									// FROM UNNEST(x) AS COLUMN_VALUE.
									oWriter.replace(parent.getSourceInterval(), oWriter.getText(parent.getSourceInterval()) +  " AS COLUMN_VALUE");
								}
								return;
							}
							else if (selectList.getChild(1) instanceof PlSqlParser.Column_aliasContext) {
								// Two children with an alias: an item such as t.column_value v
								// gets a column alias list, giving FROM UNNEST(x) t
								// (COLUMN_VALUE); an undotted item leaves the FROM clause as is.
								String columnValueChild = selectList.getChild(0).getText();
								
								if(!columnValueChild.contains("."))
									return;
								else {
									String allNames[] = columnValueChild.split("\\.");
									
									if (allNames.length > 1) 
										if(FileUtility.toLower(allNames[1]).equals("column_value")) {
									 oWriter.replace(parent.getSourceInterval(), oWriter.getText(parent.getSourceInterval()) +  " (COLUMN_VALUE)");
									 return;
								}
								}
							}
						}
					}
				}
				parent = parent.getParent();
			}
			return;
		}
	}


//////////////////////////////Handling Enable///////////////////////
   /* Comments out the ENABLE keyword of a constraint state,
    * unless it is part of a modify column clause
    */
	@Override
	public void enterConstraint_state(PlSqlParser.Constraint_stateContext ctx) {
		if(this.exceptionPresent)
			return;
		
		ParserRuleContext parent;
		
		// getText must be exactly enable in lower case, so only a constraint state that consists
		// of ENABLE alone is handled.
		if(FileUtility.toLower(ctx.getText()).equals("enable") && ConfigUtil.getConfigValue("cons_enable", true)) {
			parent = ctx.getParent();
			// Any MODIFY column ancestor leaves ENABLE unchanged.
			while(parent != null) {
				if(parent instanceof PlSqlParser.Modify_column_clausesContext) 
					return;
				
				parent = parent.getParent();
			}
			
			// The keyword stays in the output, wrapped in a block comment.
			oWriter.replace(ctx.getSourceInterval(), "/*"+ctx.getText()+"*/");
		}
	}
	
	
/////////////////////////////Handling Merge Into//////////////////////////
	/**
	 * Handle the case of merge into query for the implementation chosen in the config file, on exit,
	 * so the text it is rebuilt from has the rules inside it applied
	 */
	@Override
	public void exitMerge_statement(PlSqlParser.Merge_statementContext ctx) {
		if(this.exceptionPresent)
			return;
		MergeParseClass mergeParseClass = new MergeParseClass(oWriter);
		StringBuffer insertString;
		// A config value of false, in any case, disables the rewrite; any other value is passed on
		// as the implementation name.
		String conversionType = ConfigUtil.getMergeImplementationConfigValue();
		
		if(!"false".equals(FileUtility.toLower(conversionType))) {
			insertString = mergeParseClass.parseMergeInto(ctx, conversionType);
			// The enclosing statement, the parent, is replaced; a null result from the parser
			// keeps the source text.
			if(insertString != null && ctx.getParent() != null) {
				oWriter.replace(ctx.getParent().getSourceInterval(), insertString.toString());
			}
		}
	}
	
	@Override 
	public void enterModify_column_clauses(PlSqlParser.Modify_column_clausesContext ctx) { 
		if(this.exceptionPresent)
			return;
		
		ParseTree child;
		StringBuilder alterStatement;

		if(ConfigUtil.getConfigValue("cons_modify_col_not_null", true)) {
			alterStatement = new StringBuilder();
			boolean notNullFound = false;
			for (int i = 0 ; i < ctx.getChildCount() ; i++) {
				child = ctx.getChild(i);
				if(child instanceof PlSqlParser.Modify_col_propertiesContext) {
					// An item with fewer than two children, such as a column with no type or
					// constraint, adds nothing to the built text.
					if(child.getChildCount() < 2) {
						continue;
					}
					ParseTree columnChild = child.getChild(0);
					ParseTree inlineChild = child.getChild(1);
					
					String columnName = null;
					
					if(columnChild != null && columnChild instanceof PlSqlParser.Column_nameContext) {
						columnName = columnChild.getText();
					}
					// getText joins tokens without spaces, so NOT NULL reads as notnull.
					// MODIFY (a NOT NULL, b NUMBER) becomes ALTER a SET NOT NULL,MODIFY b NUMBER,
					// with commas taken from the source.
					if(inlineChild instanceof PlSqlParser.Inline_constraintContext
							&& FileUtility.toLower(inlineChild.getText()).startsWith("notnull") && columnName != null) {
						alterStatement.append("ALTER "+ columnName + " SET NOT NULL");
						notNullFound = true;
					} else {
						alterStatement.append("MODIFY ").append(oWriter.getText(child.getSourceInterval()));
					}
					
					// Separators are copied from the source, so a trailing item gets no comma.
					ParseTree nextSibling = oWriter.getNextSibling(child);
					
					if(nextSibling != null && nextSibling.getText().equals(","))
						alterStatement.append(",");
				}
			}
			// Once any NOT NULL item is found, the whole clause is replaced by the built text, in
			// which every other item is a MODIFY of its own.
			if(notNullFound) {
				oWriter.replace(ctx.getSourceInterval(), alterStatement.toString());
			}
		}
	}
	
	@Override 
	public void enterCreate_package(PlSqlParser.Create_packageContext ctx) { 
		if(this.exceptionPresent)
			return;
		
		
		// Only the first package name child is used; the whole package spec is replaced by CREATE
		// SCHEMA with the resolved name.
		for(int i = 0; i < ctx.getChildCount(); i++) {
			ParseTree child = ctx.getChild(i);
			
			if (child instanceof PlSqlParser.Package_nameContext) {
				String packageName = child.getText();
				packageName = FileUtility.caseSensitiveNameResolver(packageName);
				oWriter.replace(ctx.getSourceInterval(), "CREATE SCHEMA "+ packageName +";");
				break;
			}
		}
		
		// When the package spec is a statement of its own, the slash token that follows it is
		// removed as well.
		ParseTree parent = ctx.getParent().getParent();
		if(parent instanceof PlSqlParser.Single_statementContext) {
			ParseTree nextSibling = oWriter.getNextSibling(parent);
			if(nextSibling.getText().equals("/"))
				oWriter.replace(nextSibling.getSourceInterval(), "");
		}
	}
	
	@Override 
	public void enterCreate_procedure_body(PlSqlParser.Create_procedure_bodyContext ctx) { 
		if(this.exceptionPresent)
			return;
		
		Boolean partOfPackage = false;
		ParseTree child;
		// New lists for each body; the body exit handlers clear them.
		addedTypesInProcedure = new ArrayList<String>();
		procedureVars = new ArrayList<VariableDefinition>();
		
		for(int i = 0; i < ctx.getChildCount(); i++) {
			child = ctx.getChild(i);
			if(child instanceof PlSqlParser.Procedure_nameContext) {
				// The name child precedes the parameters and declarations among the children, so
				// partOfPackage is set before they are visited.
				partOfPackage = setCurrentPackageDefinition(child);
			}
			if(partOfPackage && child instanceof PlSqlParser.Seq_of_declare_specsContext) {
				for(int j = 0; j < child.getChildCount(); j++) {
					// The first child of each declare spec is the actual type or variable
					// declaration.
					ParseTree tempChild = child.getChild(j).getChild(0);
					if(tempChild instanceof PlSqlParser.Type_declarationContext) {
						// Type declarations inside a package body are removed from the output.
						oWriter.replace(tempChild.getSourceInterval(), "");
					} else if(tempChild instanceof PlSqlParser.Variable_declarationContext) {
						VariableDefinition varDef = new VariableDefinition(tempChild, "PLOBJECT");
						
						// Variables of a USERDEFINED type are not recorded as locals.
						if(!varDef.getVariableType().equalsIgnoreCase("USERDEFINED")) 
							procedureVars.add(varDef);
					}
				}
			}
			
			else if(partOfPackage && child instanceof PlSqlParser.ParameterContext) {
				VariableDefinition varDef = new VariableDefinition(child, "PARAMETER");
				
				if(!varDef.getVariableType().equalsIgnoreCase("USERDEFINED"))
					procedureVars.add(varDef);
			}
		}
	}
	
	@Override 
	public void exitCreate_procedure_body(PlSqlParser.Create_procedure_bodyContext ctx) { 
		// Clears the package context so that code after the body is not treated as package code.
		currentPackageDefinition = null;
		if(addedTypesInProcedure != null)
		addedTypesInProcedure.clear();
		if(procedureVars != null)
		procedureVars.clear();
		plObjectName=null;
	}

	@Override 
	public void enterCreate_function_body(PlSqlParser.Create_function_bodyContext ctx) {
		if(this.exceptionPresent)
			return;

			Boolean partOfPackage = false;
			ParseTree child;
			// Same collection as for procedures, driven by the function name child.
			addedTypesInProcedure = new ArrayList<String>();
			procedureVars = new ArrayList<VariableDefinition>();
			
			for(int i = 0; i < ctx.getChildCount(); i++) {
				child = ctx.getChild(i);
	
				if(child instanceof PlSqlParser.Function_nameContext) {
					partOfPackage = setCurrentPackageDefinition(child);
				}
	
				if(partOfPackage && child instanceof PlSqlParser.Seq_of_declare_specsContext) {
					for(int j = 0; j < child.getChildCount(); j++) {
						ParseTree tempChild = child.getChild(j).getChild(0);
						if(tempChild instanceof PlSqlParser.Type_declarationContext) {
							oWriter.replace(child.getChild(j).getChild(0).getSourceInterval(),"");
						} else if(tempChild instanceof PlSqlParser.Variable_declarationContext) {
							VariableDefinition varDef = new VariableDefinition(tempChild, "PLOBJECT");
							if(!varDef.getVariableType().equalsIgnoreCase("USERDEFINED")) 
								procedureVars.add(varDef);
						}
					}
				}
				
				else if(partOfPackage && child instanceof PlSqlParser.ParameterContext) {
					VariableDefinition varDef = new VariableDefinition(child, "PARAMETER");
					if(!varDef.getVariableType().equalsIgnoreCase("USERDEFINED"))
						procedureVars.add(varDef);
				}
			}
	}
	
	@Override 
	public void exitCreate_function_body(PlSqlParser.Create_function_bodyContext ctx) {
		// procedureVars is left as it is here; the next body entry replaces it with a new list.
		currentPackageDefinition = null;
		if(addedTypesInProcedure != null)
			addedTypesInProcedure.clear();
		plObjectName = null;
	}
	
	/**
	 * For pkg.proc, the package is looked up under the resolved name of pkg and plObjectName
	 * becomes proc. Returns true only when the package of the name has a definition.
	 */
	private Boolean setCurrentPackageDefinition(ParseTree nameContext) {
		
		String procedureName = nameContext.getText();
		String packageName = null;
		
		// Only the text before the first dot is the package; an undotted name leaves packageName
		// null.
		if(procedureName.contains(".")) {
			 packageName = procedureName.substring(0, procedureName.indexOf('.'));
			 packageName = FileUtility.caseSensitiveNameResolver(packageName);
		}
		// A null or empty map returns false and leaves currentPackageDefinition unchanged.
		if(packageInfo != null && packageInfo.size() > 0) {
			currentPackageDefinition = packageInfo.get(packageName);
			if(procedureName.contains(".")) {
				// Everything after the first dot becomes plObjectName, e.g. pkg.proc gives proc.
				plObjectName = procedureName.substring(procedureName.indexOf('.') + 1);
			}
			return currentPackageDefinition != null;
		}
		return false;
	}
	
	@Override 
	public void enterType_spec(PlSqlParser.Type_specContext ctx) { 
		if(this.exceptionPresent)
			return;
		
		String typeName = ctx.getText();
		// The type name is resolved the same way as package names, so it matches the keys in the
		// package definition.
		typeName = FileUtility.caseSensitiveNameResolver(typeName);
			
		if(currentPackageDefinition != null) {
			TypeDefinition packageType = currentPackageDefinition.getType(typeName);
			if(packageType != null) {
				// Package-qualified key such as pkg.t_rec, used for the once-per-body and
				// once-per-file checks.
				String typeNameToAdd = currentPackageDefinition.getPackageName() + "." + typeName;
				String replaceReturn = null;
				String replaceParamType = null;
				String addBeforeVariable = null;
				String addToBegining = null;
				
				// A parameter's type is replaced by the definition's parameter type text, when it
				// has one.
				if(ctx.getParent() instanceof PlSqlParser.ParameterContext) {
					replaceParamType = packageType.getReplaceParamType();
					if(replaceParamType!=null) {
						oWriter.replace(ctx.getSourceInterval(),replaceParamType);
					}
				}
				else if (ctx.getParent() instanceof PlSqlParser.Variable_declarationContext) {
					addBeforeVariable = packageType.getAddBeforeVariable();
					// Before a variable declaration the type's declaration text is inserted once
					// per body.
					if(addBeforeVariable != null && !addedTypesInProcedure.contains(typeNameToAdd)) {
						oWriter.insertBeforeLine(ctx.getParent(),addBeforeVariable);
						addedTypesInProcedure.add(typeNameToAdd);
					}
				}
				else {
					// Any other place, such as a RETURN type, gets the definition's return type
					// text.
					replaceReturn = packageType.getReplaceReturnType();
					if(replaceReturn!=null) {
						oWriter.replace(ctx.getSourceInterval(),replaceReturn);
					}
				}
				addToBegining = packageType.getAddToStartOfPackageSpec();
				// Start text is added once per file, and is also skipped when the buffer already
				// begins with exactly that text.
				if(addToBegining!=null && !addedTypesInFile.contains(typeNameToAdd) && typeStringInFileStart.indexOf(addToBegining)!=0) {
					typeStringInFileStart.append(addToBegining).append(System.lineSeparator());
					addedTypesInFile.add(typeNameToAdd);
				}
			}
		}	
	}
	
	@Override 
	public void enterAssignment_statement(PlSqlParser.Assignment_statementContext ctx) { 
		
		if(this.exceptionPresent || plObjectName ==null)
			return;
		
		// A target that is not a regular identifier leaves the assignment as written.
		assignmentPosition = null;
		// Child 2 is the expression after the target and :=; only a logical expression under it is
		// handled.
		ParseTree expressionChild = ctx.getChild(2).getChild(0);
		
		if(!(expressionChild instanceof PlSqlParser.Logical_expressionContext)) {
			return;	
		}
		// Rewriting starts only when the target's first part is a regular identifier. The state
		// then moves from lhs to rhs on :=, and a binary concatenation that is the whole right side
		// fills replacePackageAssignmentString.
		if(ctx.getChild(0) instanceof PlSqlParser.General_elementContext 
				&& ctx.getChild(0).getChild(0) instanceof PlSqlParser.General_element_partContext
				&& ctx.getChild(0).getChild(0).getChild(0) instanceof PlSqlParser.Id_expressionContext
				&& ctx.getChild(0).getChild(0).getChild(0).getChild(0) instanceof PlSqlParser.Regular_idContext) {
			assignmentPosition = "lhs";
			// A fresh buffer for each assignment, so text from the previous one is not reused.
			replacePackageAssignmentString = new StringBuffer();
		}
	}
	
	@Override 
	public void exitAssignment_statement(PlSqlParser.Assignment_statementContext ctx) { 
		if(this.exceptionPresent || plObjectName ==null || assignmentPosition == null)
			return;
		
		
		// A right side with no binary concatenation is taken whole, as a package variable read or
		// as written.
		if ("rhs".equals(assignmentPosition)) {
			// Reads the whole right side as a possible package variable, appending a SYS_CONTEXT
			// read when it is one and the source text when it is not.
			if (!getVariableReplacementString(ctx.getChild(2).getText())) {
				replacePackageAssignmentString.append(oWriter.getText(ctx.getChild(2).getSourceInterval()));
			}
			// Back to lhs so that the target lookup below takes the SET_CONTEXT branch, which
			// wraps the buffer built so far.
			assignmentPosition = "lhs";
		}
		Boolean needReplace = getVariableReplacementString(ctx.getChild(0).getText());
		
		if(needReplace) {
			// The target is a package variable: the whole assignment becomes the SET_CONTEXT call,
			// e.g. TAB := 'Hi' in MY_PACK becomes
			// DBMS_SESSION.SET_CONTEXT('MY_PACK','TAB',('Hi')::TEXT).
			oWriter.replace(ctx.getSourceInterval(), replacePackageAssignmentString.toString());
		}
		else if(replacePackageAssignmentString.length() != 0) {
			// Local target with a non-empty rebuilt right side: the assignment is written out
			// again as target := rebuilt text.
			oWriter.replace(ctx.getSourceInterval(), ctx.getChild(0).getText().concat(" := ").concat(replacePackageAssignmentString.toString()));
		}
	}
	
	@Override 
	public void enterAssignment_operator(PlSqlParser.Assignment_operatorContext ctx) {
		// Marks that the walk has passed :=, which enterConcatenation and exitAssignment_statement
		// rely on.
		if(assignmentPosition != null && assignmentPosition.equals("lhs"))
			assignmentPosition = "rhs";
	}
	
	@Override 
	public void enterConcatenation(PlSqlParser.ConcatenationContext ctx) {
		
		// Only a concatenation of exactly three children (left, operator, right) that is the whole
		// right side, below single-child nodes only, is handled, and only its left operand is
		// checked. Setting the state back to lhs stops nested concatenations from appending again.
		if(assignmentPosition != null && assignmentPosition.equals("rhs")) {
			ParseTree rhs = ctx.getParent();
			// Climbs through single-child wrappers to reach the first ancestor with more than one
			// child.
			while(rhs.getChildCount() == 1)
				rhs = rhs.getParent();
			if(ctx.getChildCount() != 3 || !(rhs instanceof PlSqlParser.Assignment_statementContext))
				return;
			// A package variable on the left gives a SYS_CONTEXT read followed by the operator and
			// right operand, joined without spaces: v := pv || 'x' becomes
			// SYS_CONTEXT('PKG','PV')::TEXT||'x'.
			Boolean needReplace = getVariableReplacementString(ctx.getChild(0).getText());
			if(needReplace) {
				replacePackageAssignmentString.append(ctx.getChild(1).getText()).append(ctx.getChild(2).getText());
			}
			else {
				// Otherwise the concatenation is kept as its rewritten source text.
				replacePackageAssignmentString.append(oWriter.getText(ctx.getSourceInterval()));
			}
			assignmentPosition = "lhs";
		}
		
	}
	
	private Boolean isLocalVariable(String variableName) {
		if(procedureVars != null && procedureVars.size() != 0) {
			for(VariableDefinition indexVar : procedureVars) {
				// Declared names are resolved the same way as the incoming name, which the caller
				// has already resolved; an empty or null list gives false.
				if(FileUtility.caseSensitiveNameResolver(indexVar.getVariableName()).equals(variableName))
					return true;
			}
		}
		return false;
	}
	
	private Boolean getVariableReplacementString(String variableName) {
		String variablePackageName;
		VariableDefinition varInfo = null;
		// The variable name is resolved first so that it matches the package keys and the local
		// names.
		variableName = FileUtility.caseSensitiveNameResolver(variableName);
		
		// An unqualified name that is also a local parameter or variable is not a package
		// variable.
		if (!variableName.contains(".") && isLocalVariable(variableName))
			return false;
		if(variableName.contains(".")) {	
			// pkg.var is looked up directly in that package's variable map, whether or not a
			// package body is open.
			variablePackageName = FileUtility.caseSensitiveNameResolver(variableName.split("\\.")[0]);
			String varName = variableName.split("\\.")[1];
			if(null != packageInfo && null != packageInfo.get(variablePackageName)) {
				varInfo = packageInfo.get(variablePackageName).variableMap.get(varName);
			}
		}
		else {
			// An unqualified name is looked up in the current package; outside a package body it
			// is never rewritten.
			if(currentPackageDefinition != null) {
				varInfo = currentPackageDefinition.getVariable(variableName);
				variablePackageName = currentPackageDefinition.getPackageName();
			}
			else {
				return false;
			}
		}
		
		if(varInfo != null) {
			StringBuffer replacementBuffer = new StringBuffer();
			// lhs wraps the text built so far into a SET_CONTEXT write with a cast to the
			// variable's type; rhs appends a SYS_CONTEXT read. Both change
			// replacePackageAssignmentString, so the call order decides the result.
			if(assignmentPosition.equals("lhs")) {
				//ex DBMS_SESSION.SET_CONTEXT('MY_PACK','TAB',('Hi')::TEXT)
				replacementBuffer.append("DBMS_SESSION.SET_CONTEXT(").append("'").append(variablePackageName).append("','").append(varInfo.getVariableName()).append("',").append("(").append(replacePackageAssignmentString.toString()).append(")").append("::").append(varInfo.getVariableType()).append(")");
				replacePackageAssignmentString = replacementBuffer;
			}
			else {
				if(assignmentPosition.equals("rhs")) {
					//ex SYS_CONTEXT('MY_PACK','TAB')::TEXT
					replacePackageAssignmentString.append("SYS_CONTEXT('").append(variablePackageName).append("','").append(varInfo.getVariableName()).append("')::").append(varInfo.getVariableType());
				}
			}
			// Returns true for any known package variable, even when neither lhs nor rhs is set.
			return true;
		}
		return false;
	}
	
	/*
	 * Rewrites a TO_CLOB call.
	 * Takes function argument syntax and wraps with 
	 * CAST of specified datatype.
	 */
	@Override 
	public void enterTo_clob(PlSqlParser.To_clobContext ctx) {
		if(this.exceptionPresent || !ConfigUtil.getConfigValue("sysfn_to_clob", true))
			return;
		
		
		ParserRuleContext parent = ctx.getParent();
		
		while(parent != null) {
			// Looks for the id_expression whose next sibling is the argument list, i.e. the called
			// name.
			if (parent instanceof PlSqlParser.Id_expressionContext) { 
				ParseTree nextSibling = oWriter.getNextSibling(parent); 
			    
				if(nextSibling instanceof PlSqlParser.Function_argumentContext) { 
					parent = parent.getParent(); 
					// Expects exactly '(' argument ')'; TO_CLOB(x) becomes CAST(x as CLOB). When
					// the shape differs, the climb goes on from the grandparent.
					if(nextSibling.getChildCount() == 3 &&
						nextSibling.getChild(1) instanceof PlSqlParser.ArgumentContext && 
						parent instanceof PlSqlParser.General_element_partContext) { 
						String clobArgument = oWriter.getText(nextSibling.getChild(1).getSourceInterval());
						oWriter.replace(parent.getSourceInterval(), "CAST(" + clobArgument + " as CLOB)");
						return; 
						} 
					} 
			}
			
			parent = parent.getParent();
		}
	}
	
	/** SUBSTR(TO_CLOB(...), ...) => SUBSTR(TO_CLOB(...)::text, ...) */ 
	@Override 
	public void enterSubstr(PlSqlParser.SubstrContext ctx) {
	if(this.exceptionPresent)
		return;
	
	// The next sibling of the SUBSTR node must be the opening parenthesis; the one after it is the
	// first argument.
	ParseTree nextSibling = oWriter.getNextSibling(ctx);
	
	if(nextSibling.getText().equals("(")) { 
		nextSibling = oWriter.getNextSibling(nextSibling);
		if((nextSibling instanceof PlSqlParser.ExpressionContext) &&
			FileUtility.toLower(nextSibling.getText()).startsWith("to_clob") && 
			ConfigUtil.getConfigValue("sysfn_to_clob", true)) 
		{ 
			// ::text goes after the first argument's last token, so the argument passes to SUBSTR
			// as text.
			oWriter.insertAfter(nextSibling.getSourceInterval().b, "::text");
			} 
		}
	}
	
	
	/*
	 * Replaces alternate quoting mechanism for values
	 * inserts '$' syntax in place of the initial [QOUTE]' ending [QOUTE]' syntax
	 */
	@Override
	public void enterQuoted_string(PlSqlParser.Quoted_stringContext ctx) {
		// Unlike most handlers, this one does not check exceptionPresent.
		ParseTree ancestor;
		
		String quotedString = oWriter.getText(ctx.getSourceInterval());
		String newQuotedString = quotedString;
		if((newQuotedString.startsWith("Q'") || 
				newQuotedString.startsWith("q'")) && ConfigUtil.getConfigValue("opr_qLiteral", true)) {
			
			// One pattern per closing delimiter: [ ], ( ), { }, << >>, < >, and any other
			// non-whitespace character repeated at the end through the named back-reference.
			// DOTALL lets a literal span lines.
			Pattern p0 = Pattern.compile("[Q|q]'(\\[).*?(\\])'", Pattern.DOTALL);
			Pattern p1 = Pattern.compile("[Q|q]'(\\().*?(\\))'", Pattern.DOTALL);
			Pattern p2 = Pattern.compile("[Q|q]'(\\{).*?(\\})'", Pattern.DOTALL);
			Pattern p3 = Pattern.compile("[Q|q]'(\\<\\<).*?(\\>\\>)'", Pattern.DOTALL);
			Pattern p4 = Pattern.compile("[Q|q]'(\\<).*?(\\>)'", Pattern.DOTALL);
			Pattern p5 = Pattern.compile("[Q|q]'(?<name>[^\\s\\t"+ System.lineSeparator()
			 				+ "]).*?(\\k<name>)'", Pattern.DOTALL);
			Map<Integer, Pattern> patternMap = new HashMap<Integer, Pattern>();
			patternMap.put(0, p0);
			patternMap.put(1, p1);
			patternMap.put(2, p2);
			patternMap.put(3, p3);
			patternMap.put(4, p4);
			patternMap.put(5, p5);
			
			
			// Patterns are tried in order, so << >> is matched before the single < > form.
			for(int i = 0; i <= 5; i++) {
				Matcher matcher = patternMap.get(i).matcher(newQuotedString);
				
				while(matcher.find()) {
					// Of the groups checked, only group 0, the whole match, starts with Q', so the
					// whole literal is converted; the delimiter groups never match that test.
					for(int j = 0; j < matcher.groupCount(); j++) {
						if(matcher.group(j).trim().startsWith("Q'") || matcher.group(j).trim().startsWith("q'")) {
							newQuotedString = newQuotedString.replace(matcher.group(j), getConvertQuotedString(matcher.group(j)));
						}
					}
				}
			}
			
		}
		
		ancestor = ctx.getParent();
		StringBuffer quotedStringBuffer = new StringBuffer();
		
		if(ConfigUtil.getConfigValue("other_implicit_conversion", true)) {
			// Climbs single-child ancestors to the nearest expression; an ancestor with more than
			// one child stops the climb.
			while(ancestor != null) {
				// Leaving here still writes the dollar-quoted text computed above.
				if(ancestor.getChildCount() > 1) {
					break;
				}
				if(ancestor.getChildCount() == 1 && ancestor instanceof PlSqlParser.ExpressionContext) {
					quotedStringBuffer = returnQuotedString(ancestor, newQuotedString, quotedString);
					break;
				}
				ancestor = ancestor.getParent();
			}
		}
		
		// A CAST form, when one was built, takes precedence over the plain dollar-quoted text.
		if(quotedStringBuffer != null && quotedStringBuffer.length() > 0) {
			oWriter.replace(ctx.getSourceInterval(), quotedStringBuffer.toString());
		}
		else if(!newQuotedString.equals(quotedString)) {
			oWriter.replace(ctx.getSourceInterval(), newQuotedString);
		}
	}
	
	private StringBuffer returnQuotedString(ParseTree currentExpression, String newQuotedString, String quotedString) {
		
		StringBuffer quotedStringBuffer;
		String asAlias;
		quotedStringBuffer = new StringBuffer();
				
		// Applies only when the literal is a whole select-list item in a query that is not
		// directly part of a DML statement.
		if(currentExpression.getParent() instanceof PlSqlParser.Select_listContext) {
			ParseTree currentQueryBlock = currentExpression.getParent().getParent();
			
			if(!(currentQueryBlock.getParent().getParent().getParent() instanceof PlSqlParser.Data_manipulation_language_statementsContext)) {
				
				// A last item with nothing after it gets no CAST.
				if(oWriter.getNextSibling(currentExpression) == null) {
					return quotedStringBuffer;
				}
				
				// The next sibling is not a comma, so it is an alias, written either as AS name or
				// as name alone.
				if(!",".equals(oWriter.getText(oWriter.getNextSibling(currentExpression).getSourceInterval()))) {
					String alias = oWriter.getText(oWriter.getNextSibling(currentExpression).getSourceInterval());
					asAlias = "";
					if("AS".equals(FileUtility.toUpper(alias))) {
						alias = oWriter.getText(oWriter.getNextSibling(oWriter.getNextSibling(currentExpression)).getSourceInterval());
					}
					else {
						// An alias written without AS is rewritten as AS alias, but only when an
						// enclosing query exists.
						asAlias = "AS "+alias;
					}
					// The enclosing query, above the literal's own query block, is checked for a
					// GROUP BY on the alias: in SELECT grp FROM (SELECT 'A' grp FROM t) GROUP BY
					// grp the literal becomes CAST ( 'A' AS text).
					ParseTree groupTmp = getParentQuery(currentQueryBlock);
					
					if(groupTmp != null) {
						groupTmp = groupTmp.getChild(0);
						quotedStringBuffer = converByGroup(groupTmp, quotedStringBuffer,newQuotedString,quotedString,alias);
						
						if(!asAlias.isEmpty()) {
							oWriter.replace(oWriter.getNextSibling(currentExpression).getSourceInterval(), asAlias);
						}
					}
				}
			}
		}
		return quotedStringBuffer;
	}

	private String getConvertQuotedString(String quotedString) {
		StringBuilder quotedStringbuffer = new StringBuilder(quotedString);
		// 3 skips the q, the quote and one opening delimiter. For q'[it's]' the closing quote is
		// at index 8, and the output is $q$it's$q$.
		int firstEndIndex = 3;
		int secondEndIndex = 0;
		
		if(quotedStringbuffer.toString().contains("'")) {
			secondEndIndex = quotedStringbuffer.lastIndexOf("'");
		}
		
		// For q'<<x>>' the opening is 4 characters and the end moves back 2. The first replace
		// shrinks the text by one, so secondEndIndex - 1 lands on the first '>', giving $q$x$q$.
		if(quotedStringbuffer.length() > 3 && (quotedStringbuffer.substring(2, firstEndIndex + 1).equals("<<"))
			&& (quotedStringbuffer.substring(secondEndIndex - 2, secondEndIndex).equals(">>"))) {
			firstEndIndex = firstEndIndex + 1;
			secondEndIndex = secondEndIndex - 2;
		}
		
		// The q or Q itself becomes the dollar-quote tag, so the opening and closing tags always
		// match.
		quotedStringbuffer.replace(0, firstEndIndex, "$" + quotedString.charAt(0) + "$");
		quotedStringbuffer.replace(secondEndIndex - 1, quotedStringbuffer.length(), "$" + quotedString.charAt(0) + "$");
		return quotedStringbuffer.toString();
	}
	
	private ParseTree getParentQuery(ParseTree ctx) {
		// The search starts at the parent, so the query block passed in is not returned itself.
		ParseTree tmpCtx = ctx.getParent();
		
		while(tmpCtx!= null) {
			if(tmpCtx instanceof PlSqlParser.Query_blockContext) {
				return tmpCtx;
			}
			tmpCtx = tmpCtx.getParent();
		}
		return null;
	}
	
	private StringBuffer converByGroup(ParseTree groupTree, StringBuffer quotedStringBuffer, String newQuotedString, String quotedString, String alias) {
		ParseTree groupTmp;
		groupTmp = groupTree;
		
		while(groupTmp != null) {
			if(groupTmp instanceof PlSqlParser.Group_by_clauseContext) {
				// Scans the GROUP BY clause's first child for an element whose text equals the
				// alias exactly.
				for(int j=0; j < groupTmp.getChild(0).getChildCount(); j++) {
					if((groupTmp.getChild(0).getChild(j) instanceof PlSqlParser.Group_by_elementsContext) && (alias.equals(oWriter.getText(groupTmp.getChild(0).getChild(j).getSourceInterval())))) {
						quotedStringBuffer.append("CAST ( ");
						// An unchanged ordinary '...' literal is cast as it is; otherwise the
						// dollar-quoted form is cast.
						if(quotedString.equals(newQuotedString) && quotedString.startsWith("'")) {
							quotedStringBuffer.append(quotedString);
						}
						else {
							quotedStringBuffer.append(newQuotedString);
						}
						quotedStringBuffer.append(" AS text)");
						break;
					}
				}
			}
			// Moves along the following siblings of the query block's first child until none
			// remain.
			groupTmp = oWriter.getNextSibling(groupTmp);
		}
		return quotedStringBuffer;
	}
	
	@Override 
	public void enterCreate_type(PlSqlParser.Create_typeContext ctx) { 
		
		if(this.exceptionPresent)
			return;
		
		// VARRAY is the only value that triggers the collection rewrite; PLS_INTEGER handling
		// depends on its own switch.
		String configValue = ConfigUtil.getPlsqlCollectionConfigValue();
		
		
		// With the VARRAY setting, OR and REPLACE tokens are dropped and IS OBJECT or AS OBJECT at
		// the fixed child position becomes AS. A TABLE or VARRAY collection type removes the whole
		// statement.
		if(configValue.equals("VARRAY")) {
			migratePlsqlCollect(ctx);
		}
		if(ConfigUtil.getConfigValue("typ_pls_integer", true)) {
			changePlsInteger(ctx);
		}
	}
	
	private void migratePlsqlCollect(ParserRuleContext tempCtx) {
		for(int i = 0; i < tempCtx.getChildCount(); i++) {
			ParseTree child = tempCtx.getChild(i);
			
			// Each direct child with text OR or REPLACE is removed, so CREATE OR REPLACE TYPE
			// becomes CREATE TYPE.
			if(child.getText().equalsIgnoreCase("OR") || child.getText().equalsIgnoreCase("REPLACE")){
				oWriter.replace(child.getSourceInterval(), "");
			}
			
			if(child instanceof PlSqlParser.Type_definitionContext) {
				
				String varObject = "";
				String varTable = "";
				
				// Child-count checks guard the fixed nested positions before they are read.
				if(child.getChildCount() > 1 && child.getChild(1).getChildCount() > 0 && child.getChild(1).getChild(0).getChildCount() > 1) {
					 varObject = child.getChild(1).getChild(0).getChild(1).getText();
					 
					if(varObject.equalsIgnoreCase("OBJECT")) {
						oWriter.replace(child.getChild(1).getChild(0).getSourceInterval(), "AS");

					}
					else {
						if(child.getChild(1).getChild(0).getChild(1).getChildCount() > 0) {
							varTable = child.getChild(1).getChild(0).getChild(1).getChild(0).getText();
						}
						// A collection type, whose first token at that position is TABLE or
						// VARRAY, removes the entire CREATE TYPE; the return stops any further
						// children from being edited.
						if(varTable.equalsIgnoreCase("TABLE") || varTable.equalsIgnoreCase("VARRAY")) {
							oWriter.replace(tempCtx.getSourceInterval(), "");
							return;
						}

					}
				}
			}	
		}
	}
	
	private void changePlsInteger(ParserRuleContext tempCtx) {
		ParseTree child;
		ParseTree childTypeDef;
		ParseTree childObjMem;

		for(int i = 0; i < tempCtx.getChildCount(); i++) {
			child = tempCtx.getChild(i);
			
			for(int j = 0; j < child.getChildCount(); j++) {
				childTypeDef = child.getChild(j);
				if(childTypeDef instanceof PlSqlParser.Object_type_defContext) {
					for(int k = 0; k < childTypeDef.getChildCount(); k++) {
						childObjMem = childTypeDef.getChild(k);
						// In an object type, a member whose second child is PLS_INTEGER has it
						// replaced: n PLS_INTEGER becomes n INTEGER.
						if(childObjMem instanceof PlSqlParser.Object_member_specContext && childObjMem.getChild(1).getText().equalsIgnoreCase("PLS_INTEGER")) {
							oWriter.replace(childObjMem.getChild(1).getSourceInterval(), "INTEGER");
						}
					}
				}
			}
		}
	}
	
	@Override
	public void enterGeneral_element_part(PlSqlParser.General_element_partContext ctx) {
		if(this.exceptionPresent)
			return;
		
		// The lowered text must end in .nextval or .currval, with or without empty parentheses.
		String contextText = FileUtility.toLower(ctx.getText());
		String replacementString = "";
		
		// seq_nextval gates every form, bare or with parentheses, of nextval and currval.
		if((contextText.endsWith(".nextval") || contextText.endsWith(".nextval()")) && ConfigUtil.getConfigValue("seq_nextval", true)){
			replacementString = "NEXTVAL('";
		}
		else if ((contextText.endsWith(".currval") || contextText.endsWith(".currval()")) && ConfigUtil.getConfigValue("seq_nextval", true)) {
			replacementString = "CURRVAL('";
		}
	  
		if(replacementString.length() != 0 ) {	
			StringBuilder tempStringBuffer = new StringBuilder();
			String childText;
			
			// Concatenates the child texts before the sequence keyword. For children s . seq .
			// nextval this gives s.seq., and with a trailing () the keyword sits second from last
			// and the break stops there.
			for(int index = 0; index < ctx.getChildCount() - 1; index++) {
				childText = ctx.getChild(index).getText();
				if((FileUtility.toLower(childText).equals("nextval") || FileUtility.toLower(childText).equals("currval")) 
						&& index + 1 == ctx.getChildCount() - 1) {
					break;
				}
				tempStringBuffer.append(childText);
			}
			
			// Drops the trailing dot, so s.seq.nextval becomes NEXTVAL('s.seq').
			if (tempStringBuffer.toString().endsWith(".")) {
				replacementString = replacementString + tempStringBuffer.substring(0, tempStringBuffer.length() - 1);			
			}
			
			replacementString = replacementString + "')";
			oWriter.replace(ctx.getSourceInterval(), replacementString);
		}
	}
	 
	@Override 
	public void enterOther_function(PlSqlParser.Other_functionContext ctx) {
		if(this.exceptionPresent)
			return;
		
		Boolean sysfnStraggSwitch = ConfigUtil.getConfigValue("sysfn_stragg", true);
		Boolean sysfnWmConcatSwitch = ConfigUtil.getConfigValue("sysfn_wm_concat", true);
		String keyword = ctx.getText();
		
		// WM_CONCAT and STRAGG, with or without their schema prefix, are each checked under their
		// own switch.
		if(sysfnWmConcatSwitch && 
				(FileUtility.toLower(keyword).startsWith("wm_concat") || FileUtility.toLower(keyword).startsWith("wmsys.wm_concat"))) {
			handleOtherFunctionForStringAgg(ctx, keyword);
		}
		
		if(sysfnStraggSwitch && (FileUtility.toLower(keyword).startsWith("stragg") || FileUtility.toLower(keyword).startsWith("sys.stragg"))) {
			handleOtherFunctionForStringAgg(ctx, keyword);
		}
	}
	
	/**
	 * Converts WM_CONCAT and STRAGG to STRING_AGG with the matching delimiter argument
	 */
	
	private void handleOtherFunctionForStringAgg(ParserRuleContext tempCtx, String keyword) {
		// Rewrites only when the second child is the analytic argument list; the function name
		// child becomes STRING_AGG.
		if(tempCtx.getChild(1) instanceof PlSqlParser.Function_argument_analyticContext) {
			ParseTree functionArgumentAnalyticChild = tempCtx.getChild(1);
			oWriter.replace(tempCtx.getChild(0).getSourceInterval(), "STRING_AGG");
			if(FileUtility.toLower(keyword).startsWith("stragg") || FileUtility.toLower(keyword).startsWith("sys.stragg")) {
				// The Java escape \' yields a quote, so STRAGG(x) becomes STRING_AGG(x , '' ),
				// with an empty delimiter placed after the first argument.
				oWriter.insertAfter(functionArgumentAnalyticChild.getChild(1).getSourceInterval().b," , '\' ");
			}
			else {
				// WM_CONCAT(x) becomes STRING_AGG(x , ',' ), with a comma delimiter.
				oWriter.insertAfter(functionArgumentAnalyticChild.getChild(1).getSourceInterval().b," , ',' ");
			}
		}
	}
}
