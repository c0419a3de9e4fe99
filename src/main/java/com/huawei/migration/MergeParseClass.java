package com.huawei.migration;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

/**
 * Class to parse Merge-Into contexts
 */
class MergeParseClass {
  /** Holds Table Name of table into which merging is done. */
  private String tableName = "";
  
  /** Holds Alias of table into which merging is done. */
  private String tableAlias = "";
  
  /** Store the context for the ON condition on which table is matched. */
  private ParseTree onCondition = null;
 
  /** Store the context for UPDATE keyword part. */
  private ParseTree updateParse = null;

  /** Store the context for INSERT keyword part. */
  private ParseTree insertParse = null;
  
  /** Store the context for USING keyword part. */
  private ParseTree selectedTableViewCtx = null;
  
  /** The output writer used to read the original source text. */
    private OutputWriter oWriter = null;
  
  /** Alias given to the USING part.
   * Used only for With Construct */
  private String selectAliasStatement = null;
  
  /** SELECT statement given in USING keyword statement. */
  private String selectStatement = "";
  
  /** Constructors for the Merge into data structure
   *
   * @param oWriter the output writer
   **/
  MergeParseClass(OutputWriter oWriter) {
    // Fields are reset per instance; selectAliasStatement stays null until a USING alias is found,
    // so mergeIntoWithChild can fall back to "SEL".
    this.oWriter = oWriter;
    selectAliasStatement = null;
    this.selectStatement = new String();
  }
  
  /**
   * Builds the column list of the insert part or the SET list of the update part.
   * For insert, prefixes are removed from the column names;
   * for update with the WITH conversion and no table alias, the table name prefix is removed.
   * @param insertStatement Insert or update part of the merge statement.
   * @param type Type can be 'insert' or 'update'.
   * @param conversionType Type of conversion - WITH / SPLIT
   * @return modified insert statement for 'insert' or
   *             modified update statement for 'update' type
   **/
  private String getColumns(ParseTree insertStatement,
                            String type, String conversionType) {
    //Holds column Names of current element.
    StringBuilder replacementString = new StringBuilder();
    // Looks one child ahead (index + 1); when INSERT is the last child, getChild returns null and
    // the instanceof test fails, so no bounds error occurs.
    for (int index = 0; index < insertStatement.getChildCount(); index++) {
      //For Insert, removes the prefix to columns
      if ("insert".equals(type)
          && "INSERT".equals(FileUtility.toUpper(insertStatement
              .getChild(index).getText()))
          && insertStatement.getChild(index + 1) instanceof PlSqlParser.Paren_column_listContext) {
        // Text with a dot means qualified column names such as T.COL, which are stripped to COL
        // before output.
        String tempString = insertStatement.getChild(index + 1).getText();
        if (tempString.contains(".")) {
          //Special Handling for With Case when (tableName.Column is there )
          replacementString.append(removeAliasesFromInsertColumns(insertStatement.getChild(index + 1)));
        } else {
          // Unqualified lists are copied from the original source interval, keeping the user's
          // spacing and case.
          replacementString.append(oWriter.getText(insertStatement.getChild(index + 1).getSourceInterval()));
        }
      }
      //For Update, removes the table / view prefix to columns
      if ("update".equals(type)
          && insertStatement.getChild(index) instanceof PlSqlParser.Merge_elementContext) {
          // Separates SET elements; no leading comma is written before the first element.
          if (replacementString.length() != 0) {
            replacementString.append(",");
          }
          // The schema prefix is removed, so "HR.EMP" matches "EMP.SAL" in the element text.
          String tableViewNameWithoutSchemaStatement = tableName.substring(tableName.lastIndexOf('.') + 1);
          //To Remove <TableName>.<ColumnName> to <ColumnName>
          if (insertStatement.getChild(index).getText().contains(tableViewNameWithoutSchemaStatement + ".")
              && "WITH".equals(conversionType) && tableAlias.isEmpty()) {
            // Prefix stripping applies only for WITH without an alias; with an alias the qualified
            // name stays valid in the generated UPDATE.
            String mergeElement = oWriter.getText(insertStatement.getChild(index).getSourceInterval());
            String mergeElementNew = mergeElement.replace(tableViewNameWithoutSchemaStatement + ".", "");
            replacementString.append(mergeElementNew);
          } else {
            replacementString.append(oWriter.getText(insertStatement.getChild(index).getSourceInterval()));
          }
        }
      
      }
    return replacementString.toString();
  }
  
  /** Gets the Insert Values, using the Merge Insert context.
   * 
   * @param mergeInsertCtx Merge Insert Context
   * @return Insert Values Statement String of Merge-Into
   */
  private StringBuffer getInsertValues(ParseTree mergeInsertCtx) {
	    //Holds the values of current element.
	    StringBuffer insertValues = new StringBuffer();
	      // Only Expressions children are kept, so the VALUES keyword and its parentheses are
	      // dropped and the list can follow SELECT directly.
	      for (int i = 0; i < mergeInsertCtx.getChildCount(); i++) {
	    	  if (mergeInsertCtx.getChild(i) instanceof PlSqlParser.ExpressionsContext) {
	    		  insertValues.append(oWriter.getText(mergeInsertCtx.getChild(i).getSourceInterval()));
	    	  }
	      }
	  return insertValues;
  }
  
  
  
  
  /**
   * Gets the text of the Where clause condition.
   * @param whereValues context of the update or insert part containing the Where clause
   * @param conversionType Type of conversion - WITH / SPLIT
   * @return Where Condition text in parentheses; empty if none
   */
  private String getWhereParseCondition(ParseTree whereValues,
                                        String conversionType) {
    String whereString = "";
    ParseTree child;
    boolean delimiterFound = false;
    child = whereValues;
    for (int i = 0; i < child.getChildCount(); i++) {
      if (child.getChild(i) instanceof PlSqlParser.Where_clauseContext) {
        // Child 1 of the WHERE clause is the condition itself, after the WHERE keyword. It is put
        // in parentheses, so an OR in it stays grouped after the AND that joins it.
        whereString = "(" + oWriter.getText(child.getChild(i).getChild(1).getSourceInterval()) + ")";
        delimiterFound = true;
        // Only the first WHERE clause found is used.
        break;
      }
    }
    if (delimiterFound) {
      return whereString;
    } else {
      return "";
    }
  }

  /**
   * Builds the IS NULL conditions of the ON condition used to find unmatched rows.
   *
   * @param conditionCtx context of condition portion of merge into
   * @return Where Condition in form col1 IS NULL op1 col2 IS NULL ..
   */
  private String getWhereConditionForMergeWithInsert(ParseTree conditionCtx) {
    StringBuilder returnString = new StringBuilder();
    ParseTree child;
    // Descends along first children until the top logical expression that joins the ON conditions
    // is reached.
    child = conditionCtx.getChild(0);
    while (child != null) {
      if (child instanceof PlSqlParser.Logical_expressionContext) {
        for (int i = 0; i < child.getChildCount(); i++) {
          if (child.getChild(i) instanceof TerminalNodeImpl) {
            // Operator tokens such as AND or OR are copied between the IS NULL terms, keeping the
            // ON structure.
            returnString.append(" ").append(child.getChild(i).getText()).append(" ");
          } else if (child.getChild(i) instanceof PlSqlParser.Logical_expressionContext) {
            ParseTree tempChild = child.getChild(i).getChild(0);
            while (tempChild != null) {
              // The left operand of each comparison becomes the IS NULL test; "T.ID = S.ID" yields
              // "T.ID IS NULL". The rows where the left-join target is null are the unmatched
              // ones.
              if (tempChild instanceof PlSqlParser.Relational_expressionContext) {
                if (tempChild.getChildCount() <= 1) {
                  returnString.append(tempChild.getText()).append(" IS NULL");
                } else {
                  returnString.append(tempChild.getChild(0).getText()).append(" IS NULL");
                }
                break;
              }
              // If no relational expression is found, the descent ends at a leaf whose getChild(0)
              // is null, and nothing is appended.
              tempChild = tempChild.getChild(0);
            }
          } else if (child.getChild(i) instanceof PlSqlParser.Multiset_expressionContext) {
            // This reads the first child of the outer expression, not child i, so it uses the
            // leftmost operand.
            ParseTree tempChild = child.getChild(0).getChild(0);
            if (tempChild instanceof PlSqlParser.Relational_expressionContext) {
              if (tempChild.getChildCount() <= 1) {
                returnString.append(tempChild.getText()).append(" IS NULL");
              } else {
                returnString.append(tempChild.getChild(0).getText()).append(" IS NULL");
              }
            }
          }
        }
        // Only the first logical expression is processed. A single comparison with no logical
        // expression gives an empty string.
        break;
      } else {
        child = child.getChild(0);
      }
    }
    return returnString.toString();
  }
  
  
  /**
   * Parses the Merge Into Construct into UPDATE and INSERT statements,
   * either as separate statements (SPLIT) or inside a WITH construct (WITH).
   * @param ctx context of the part starting from "MERGE ..."
   * @param conversionType Type of conversion - WITH / SPLIT
   * @return A string with sythesized UPDATE and INSERT clauses; null if the update part
   *         has a DELETE part or, for WITH, if USING only has a table name
   */
  public StringBuffer parseMergeInto(ParserRuleContext ctx, String conversionType) {
    StringBuffer insertString = new StringBuffer();
    ParseTree child;
    // Collects the parts of the MERGE statement in one pass. Field values from an earlier call
    // remain when a part is absent.
    for (int i = 0; i < ctx.getChildCount(); i++) {
      child = ctx.getChild(i);
      if (child instanceof PlSqlParser.ConditionContext) {
        onCondition = child;
      }
      if (child instanceof PlSqlParser.Merge_update_clauseContext) {
        updateParse = child;
        for (int j = 0; j < child.getChildCount(); j++) {
          if (child.getChild(j) instanceof PlSqlParser.Merge_update_delete_partContext) {
            // A DELETE part under WHEN MATCHED cannot be expressed here, so null tells the caller
            // this statement is not converted.
            return null;
          }
        }
      }
      if (child instanceof PlSqlParser.Merge_insert_clauseContext) {
        insertParse = child;
      }
      if (child instanceof PlSqlParser.Tableview_nameContext) {
        tableName = child.getText();
      }
      if (child instanceof PlSqlParser.Table_aliasContext) {
        tableAlias = child.getText();
      }
      
      //for Merge - WITH Clause Feature
      if (child instanceof PlSqlParser.Selected_tableviewContext) {
        selectedTableViewCtx = child;
        if ("WITH".equals(conversionType)) {
          //To check whether the construct belongs to pure table with or not
          boolean onlyWithTableNameFlag = parseSelectChild4WithBranch(selectedTableViewCtx);
          // WITH needs a subquery to name; a bare USING table gives null.
          if (onlyWithTableNameFlag) {
            return null;
          }
        }
      }
    }
    // Any other conversion type returns an empty buffer.
    if ("SPLIT".equals(conversionType)) {
      insertString = mergeIntoSplitChild(conversionType);
    } else if ("WITH".equals(conversionType)) {
      insertString = mergeIntoWithChild(conversionType);
    }
    return insertString;
  }

  /**
   * Parses Merge-Into Using Split type of conversion
   * into a separate UPDATE and INSERT statement.
   */
 private StringBuffer mergeIntoSplitChild(String conversionType) {
    StringBuffer outString = new StringBuffer();
    //varibale holding child contexts
    ParseTree updateTempCtx = updateParse;
    ParseTree insertTempCtx = insertParse;
    if (updateTempCtx != null) {
      //Start of UPDATE and SELECT convesion constructs
      outString.append("UPDATE ").append(tableName);
      if (tableAlias.length() != 0) {
        outString.append(" ").append(tableAlias);
      }
      outString.append(System.lineSeparator());
      outString.append("SET ");
      //call the function to remove unwanted schema element
      String parseUpdate = getColumns(updateTempCtx, "update", conversionType);
      if (parseUpdate.length() != 0) {
        outString.append(parseUpdate);
      }
      outString.append(System.lineSeparator());
      outString.append("FROM ").append(oWriter.getText(selectedTableViewCtx.getSourceInterval()));
      outString.append(System.lineSeparator());
      // The update's own WHERE is combined with AND after the ON condition.
      outString.append("WHERE ").append(oWriter.getText(onCondition.getSourceInterval()));
      String whereString = getWhereParseCondition(updateTempCtx, conversionType);
      if (whereString.length() != 0) {
        outString.append(" AND ").append(whereString);
      }
    } //End of  UPDATE and SELECT conversion
    if (insertTempCtx != null) {
      //Start of Insert Conversion
      if (updateTempCtx != null) {
        //Add ; only if update part exists so that invalid SQL statements are not printed
        outString.append(";" + System.lineSeparator() + System.lineSeparator());
      }
      //if insert Part exists
      outString.append("INSERT INTO ").append(tableName).append(" ");
        //call the function to remove unwanted schema element
      String mergeIntoInsert = getColumns(insertTempCtx, "insert", conversionType);
      if (mergeIntoInsert.length() != 0) {
         outString.append(mergeIntoInsert);
      }
      outString.append(System.lineSeparator());
      outString.append("SELECT ");
      //call method to get insert  list after VALUES keyword
      outString.append(getInsertValues(insertTempCtx));
      outString.append(System.lineSeparator());
      outString.append("FROM ").append(oWriter.getText(selectedTableViewCtx.getSourceInterval())).
             append(System.lineSeparator() + "LEFT OUTER JOIN ");
      outString.append(tableName);
      if (tableAlias != null && !tableAlias.isEmpty()) {
         outString.append(" ").append(tableAlias).append(" ON ").append(oWriter.getText(onCondition.getSourceInterval()));
      } else {
        outString.append(" ON ").append(oWriter.getText(onCondition.getSourceInterval()));
      }
      //To Update Where Clause of Merge Statement
      String onString = getWhereConditionForMergeWithInsert(onCondition);
      String whereString = getWhereParseCondition(insertTempCtx, conversionType);
      outString.append(System.lineSeparator() + "WHERE " + onString);
      if (whereString.length() != 0) {
        outString.append(" AND ").append(whereString);
      }
    } //End of Insert Stuff
    return outString;
  }

  /** Parses Merge-Into Using With type of conversion.
   *
   * @param conversionType the conversion type
   * @return WITH construct holding the update and insert parts
   */
 private StringBuffer mergeIntoWithChild(String conversionType) {
    StringBuffer outString = new StringBuffer();
    //varibale holding child contexts
    ParseTree updateTempCtx = updateParse;
    ParseTree insertTempCtx = insertParse;
     String updateAlias = "UPD_REC" ;
     outString.append("WITH ");
     if (selectAliasStatement == null) {
       // Without a USING alias, the CTE is named "SEL", and later steps refer to it by that name.
       selectAliasStatement = "SEL";
     }
     outString.append(selectAliasStatement).append(" AS ( ").append(System.lineSeparator());
     // With both parts, the UPDATE becomes a second CTE whose RETURNING list is closed in
     // handleUpdateCtx, so the final INSERT follows the WITH.
     if (updateTempCtx != null && insertTempCtx != null) {
       //Both parts exist: the update becomes a further WITH element
       outString.append(selectStatement).append(" ) ,").append(System.lineSeparator());
       outString.append(updateAlias).append(" AS (").append(System.lineSeparator());
       
     } else {
       outString.append(selectStatement).append(" )").append(System.lineSeparator());
     }
     if (updateTempCtx != null) {
       handleUpdateCtx(conversionType, outString, updateTempCtx, insertTempCtx);
     } //End of  UPDATE and SELECT conversion
     if (insertTempCtx != null) {
       handleInsertCtx(conversionType, outString, insertTempCtx);
     }
    return outString;
  }

 /**
     * Appends the INSERT part of the With conversion, inserting only rows not present in the table.
     * @param conversionType the conversion type
     * @param outString the output to append to
     * @param insertTempCtx the insert part context
     */
private void handleInsertCtx(String conversionType, StringBuffer outString, ParseTree insertTempCtx) {
    outString.append("INSERT INTO ").append(tableName).append(" ");
    //call the function to remove unwanted schema element
    String mergeIntoInsert = getColumns(insertTempCtx, "insert", conversionType);
    if (mergeIntoInsert.length() != 0) {
      outString.append(mergeIntoInsert);
    }
    outString.append(System.lineSeparator());
    outString.append("SELECT ");
    //call method to get insert  list after VALUES keyword
    outString.append(getInsertValues(insertTempCtx));
    outString.append(System.lineSeparator());
    outString.append("FROM ").append(selectAliasStatement);
    outString.append(System.lineSeparator());
    outString.append(" WHERE NOT EXISTS (SELECT 1 ").append(System.lineSeparator()).append(" ");
    // An empty alias leaves only extra spaces here.
    outString.append(" FROM ").append(tableName).append(" ").append(tableAlias).append(System.lineSeparator()).append(" ");
    // Without an alias, the ON condition is stripped of its table prefix so its columns refer to
    // the target in the subquery.
    if (tableAlias.isEmpty()) {
      outString.append("WHERE ").append(handleWithTableName4Column()).append(" )").
        append(System.lineSeparator());
    } else {
      outString.append("WHERE ").append(oWriter.getText(onCondition.getSourceInterval())).append(" )").append(System.lineSeparator());
    }
    
    // The insert's own WHERE is appended after the NOT EXISTS subquery is closed.
    String whereString = getWhereParseCondition(insertTempCtx, conversionType);
    if (whereString.length() != 0) {
      outString.append(" AND ").append(whereString);
    }
  }
  /**
    * Appends the UPDATE part of the With conversion.
    * @param conversionType the conversion type
    * @param outString the output to append to
    * @param updateTempCtx the update part context
    * @param insertTempCtx the insert part context, if any
    */
private void handleUpdateCtx(String conversionType, StringBuffer outString,
ParseTree updateTempCtx, ParseTree insertTempCtx) {
    outString.append("UPDATE ").append(tableName);
    if (tableAlias.length() != 0) {
      outString.append(" ").append(tableAlias);
    }
    outString.append(System.lineSeparator());
    outString.append("SET ");
    //call the function to remove unwanted schema element
    String parseUpdate = getColumns(updateTempCtx, "update", conversionType);
    if (parseUpdate.length() != 0) {
      outString.append(parseUpdate);
    }
    outString.append(System.lineSeparator());
    outString.append("FROM ").append(selectAliasStatement);
    outString.append(System.lineSeparator());
    // The ON condition is kept as written: without the target prefix a column that the CTE also
    // has would be ambiguous.
    outString.append("WHERE ").append(oWriter.getText(onCondition.getSourceInterval()));
    String whereString = getWhereParseCondition(updateTempCtx, conversionType);
    if (whereString.length() != 0) {
       outString.append(" AND ").append(whereString);
    }
    // RETURNING and the ")" close the UPD_REC CTE opened in mergeIntoWithChild; this happens only
    // when an INSERT follows.
    if (insertTempCtx != null) {
       if (tableAlias.isEmpty()) {
         outString.append(" returning ").append(tableName).append(".* ) ").append(System.lineSeparator());
       } else {
         outString.append(" returning ").append(tableAlias).append(".* ) ").append(System.lineSeparator());
       }
     } 
  }

    /** This functions removes the aliases used in insert columns list
  *
  * @param parenColumnListContext context of the insert part with column list
  * @return columnList with aliases removed
  */
private String removeAliasesFromInsertColumns(ParseTree parenColumnListContext) {
       StringBuilder returnString = new StringBuilder();
    ParseTree colListChild;
    // Expects "(", a column list, then ")". The opening paren is child 0 and the list is child 1.
    if (parenColumnListContext.getChildCount() > 1) {
      ParseTree child = parenColumnListContext;
      colListChild = child.getChild(1);
      if (child.getChildCount() > 0) {
         returnString.append(child.getChild(0).getText());
      }
      for (int i = 0; i < colListChild.getChildCount(); i++) {
         String columnName = colListChild.getChild(i).getText();
         if (columnName.contains(".")) {
           // Keeps text after the first dot only: "T.COL" becomes "COL", and "S.T.COL" becomes
           // "T.COL".
           returnString.append(columnName.substring( columnName.indexOf('.') + 1));
         } else {
           returnString.append(columnName);
         }
      }
      
    }
    // The last child, normally ")", closes the list.
    returnString.append(parenColumnListContext.getChild(parenColumnListContext.getChildCount() - 1).getText());
    return returnString.toString();
  }

  /** This functions is to see whether For USING Clause only Table Name exists,
  * and stores the select statement and its alias.
  * This happens only in Merge-Into With Construct
  * @param selectChild Selected Table Context 
  * @return true if the USING part has only a table name
  */
 private boolean parseSelectChild4WithBranch(ParseTree selectChild) {
    boolean onlyWithTableNameFlag = false;
    
    // A single child is only a table name with no alias or subquery, which the WITH form cannot
    // use.
    if (selectChild.getChildCount() == 1) {
      onlyWithTableNameFlag = true;
    }
    for (int i = 0; i < selectChild.getChildCount(); i++) {
       if (selectChild.getChild(i) instanceof PlSqlParser.Select_statementContext) {
         selectStatement = oWriter.getText(selectChild.getChild(i).getSourceInterval());
       } else if (selectChild.getChild(i) instanceof PlSqlParser.Tableview_nameContext) {
         selectStatement = "SELECT * FROM " + oWriter.getText(selectChild.getChild(i).getSourceInterval());
       } else if (selectChild.getChild(i) instanceof PlSqlParser.Table_aliasContext) {
         selectAliasStatement = oWriter.getText(selectChild.getChild(i).getSourceInterval());
         }
       } 
    return onlyWithTableNameFlag;
  }

 /** Returns the ON condition with the table name prefix removed from columns. */
 private String handleWithTableName4Column() {
    
    String conditionStatement = oWriter.getText(onCondition.getSourceInterval());
    String tableViewNameWithoutSchemaStatement = tableName.substring(tableName.lastIndexOf('.') + 1);
    // Spaces around dots are removed before the match, so "T . ID" still matches.
    String newUpdateElement = conditionStatement.replaceAll("\\s*\\.\\s*", ".");
    //To Remove <TableName>.<ColumnName> to <ColumnName>
    if (newUpdateElement.contains(tableViewNameWithoutSchemaStatement + ".")) {
     conditionStatement = newUpdateElement.replace(tableViewNameWithoutSchemaStatement + ".", "");
    }
    
    // If no prefix is found, the original text with its spacing is returned.
    return conditionStatement;
  }
 
}
