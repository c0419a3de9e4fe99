package com.huawei.migration;

import java.io.Serializable;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * One variable or parameter: name, type text and scope. Serializable with a fixed
 * serialVersionUID.
 */
public class VariableDefinition implements Serializable {
private static final long serialVersionUID = 1L;
	private String variableName;
	private String variableType;
	private String variableScope;

	/**
	 * Constructor is used to set variable Name,
	 * variable Type and variable Scope
	 * @param name, type, scope
	 */
	VariableDefinition(final String name, final String type, final String scope) {
		variableName = name;
		// Only this constructor applies the PLS_INTEGER mapping; the parse-tree constructor never
		// does.
		setVariableTypeFromConfig(type);
		variableScope = scope;
	}

	/**
	 * Constructor is used to parse create variable statement
	 * and set variable Name, variable Type and variable Scope accordingly.
	 * @param varDeclarationContext
	 * @param scope
	 */
	VariableDefinition(final ParseTree varDeclarationContext, final String scope)
	{
		// Any other context kind, or a parameter with no children, leaves name and type null. Only
		// the scope is set.
		if (varDeclarationContext instanceof PlSqlParser.Variable_declarationContext) {
			parseVaraibleDecContext(varDeclarationContext);
		} else if (varDeclarationContext instanceof PlSqlParser.ParameterContext && varDeclarationContext.getChildCount() > 0) {
			variableName = varDeclarationContext.getChild(0).getText();
			parseParameterContext(varDeclarationContext);
		}
		variableScope = scope;
	}

	/**
	 * This method is used to check configuration file
	 * based on the property -migratePlsInteger.
	 * If it is true it will convert PLS_INTEGER
	 * to INTEGER
	 * @param type
	 */
	private void setVariableTypeFromConfig(String type)
	{
		// The option defaults to false. equalsIgnoreCase is reached only when the option is true,
		// so a null type fails only then.
		if (ConfigUtil.getConfigValue("migratePlsInteger", false)
				&& type.equalsIgnoreCase("pls_integer")) {
			variableType = "INTEGER";
		} else {
			variableType = type;
		}
	}

	/**
	 * This method is used to set the variable type based
	 * on the parse tree given to this method
	 * @param varDeclarationContext
	 */
	private void parseParameterContext(ParseTree varDeclarationContext)
	{
		if (varDeclarationContext.getChildCount() > 1) {
			ParseTree typeChild = varDeclarationContext.getChild(1);
			if ((typeChild.getChild(0) instanceof PlSqlParser.DatatypeContext)
					&& typeChild.getChild(0).getChild(0) instanceof PlSqlParser.User_defined_data_typesContext) {
				// User-defined datatypes collapse to the marker "USERDEFINED". Other types keep
				// the node's getText, which joins tokens without whitespace.
				variableType = "USERDEFINED";
			} else {
				variableType = typeChild.getText();
			}
		}
	}

	/**
	 * This method is used to parse Variable Declaration Context
	 * and set variableName and variableType based on the parse tree
	 * @param varDeclarationContext
	 */
	private void parseVaraibleDecContext(ParseTree varDeclarationContext)
	{
		// If several identifier or type children exist, the last one of each kind wins.
		for (int j = 0; j < varDeclarationContext.getChildCount(); j++) {
			ParseTree child = varDeclarationContext.getChild(j);
			if (child instanceof PlSqlParser.IdentifierContext) {
				variableName = child.getText();
			} else if (child instanceof PlSqlParser.Type_specContext) {
				if (child.getChild(0) instanceof PlSqlParser.DatatypeContext
						&& child.getChild(0).getChild(0) instanceof PlSqlParser.User_defined_data_typesContext) {
					variableType = "USERDEFINED";
				} else {
					variableType = child.getText();
				}
			}
		}
	}

	/**
	 * @return the variableScope
	 */
	public String getVariableScope() {
		return variableScope;
	}

	/**
	 * @return the variableType
	 */
	public String getVariableType() {
		return variableType;
	}

	/**
	 * @return the variableName
	 */
	public String getVariableName() {
		return variableName;
	}

	/**
	 * @param variableName the variableName to set
	 */
	void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	/**
	 * @param variableScope the variableScope to set
	 */
	void setVariableScope(String variableScope) {
		this.variableScope = variableScope;
	}

	/**
	 * @param variableType the variableType to set
	 */
	void setVariableType(String variableType) {
		this.variableType = variableType;
	}
}
