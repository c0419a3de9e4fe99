/*
 * Describes one procedure found during pre-migration: its "name:type" name, the
 * dependent-procedure string and content as given, its variables by name and its parameter lists
 * by procedure name.
 */
package com.huawei.migration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProcedureInformation implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String procedureName;
	private String dependentProcedures;
	private Map<String, VariableDefinition> variableMap;
	private Map<String, ArrayList<VariableDefinition>> parameterMap;
	private String procContent;
	
	ProcedureInformation(String procName, String procType, String dependentProcs, String procContent){
		this.procedureName = procName.concat(":").concat(procType);
		this.dependentProcedures = dependentProcs;
		this.variableMap = new HashMap<>();
		this.parameterMap = new HashMap<>();
		this.procContent = procContent;
	}

	public String getProcContent() {
		return procContent;
	}
	
	public void addVariableForProcedure(String variableName, String variableType, String variableScope, String parameterType) { 
		String updatedVarScope = variableScope;
		// A non-null parameterType is appended to the scope, so scope "S" with type "P" gives
		// "S:P"; a later variable with the same name replaces the earlier one.
		if(parameterType != null) {
			updatedVarScope = updatedVarScope.concat(":").concat(parameterType);
		}
		VariableDefinition varInfo = new VariableDefinition(variableName, variableType, updatedVarScope);
		variableMap.put(variableName, varInfo);
	}
	
	public void addParametersForProcedure(String procName, VariableDefinition varInfo) {
		 
		ArrayList<VariableDefinition> varList = parameterMap.get(procName);
		
		// Parameters keep the order in which they are added; the list is created with the first
		// one.
		if(null == varList) {
			varList = new ArrayList<>();
			varList.add(varInfo);
			parameterMap.put(procName, varList);
		}else {
			varList.add(varInfo);
		}
	}
	
	/**
	 * Returns null when no parameter was recorded under procName.
	 */
	public ArrayList<VariableDefinition> getParameterList(String procName){
		return parameterMap.get(procName);
	}
	
	public VariableDefinition getVariable(String name) {
		if(variableMap != null) {
			return variableMap.get(name);
		}else {
			return null;
		}
	}

	public String getDependentProcedures() {
		return dependentProcedures;
	}

	public String getProcedureName() {
		return procedureName;
	}
	
	
	
}
