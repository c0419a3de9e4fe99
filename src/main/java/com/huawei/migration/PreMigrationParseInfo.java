/*
 * Collects what the pre-migration walk learns about PL/SQL input: temp-table replacements,
 * synonyms, table types, primary-key constraints, package definitions and, per input file,
 * procedure details. Most setters keep the first value recorded for a key. The maps are saved to
 * properties files after one pass and reloaded by deserializePreMigrationInfo. The getters hand
 * out the live maps themselves.
 */
package com.huawei.migration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class PreMigrationParseInfo extends AbsPreMigrationParseInfo {
	
	private Map<String, String> tempTableName = new HashMap<>();
	//CHECKSTYLE:OFF
	private Map<String, String> synonyms = new HashMap<>();
	//CHECKSTYLE:ON
	private Map<String, String> tableType;
	private Map<String, String> primaryKeyConstraint;
	private Map<String, PackageDefinition> packageInfo = new HashMap<>();
	/**
	 * Outer key is the input file name; inner key is "procedureName:procType", the same form
	 * ProcedureInformation stores as its name.
	 */
	private Map<String, Map<String, ProcedureInformation>> filesInfo = new HashMap<>();
	
	public PreMigrationParseInfo() {
		primaryKeyConstraint = new HashMap<>(); 
		tableType = new HashMap<>();  
	}

	public Map<String, String> getTableType() {
		return tableType;
	}

	public void setTableType(String tableName, String datatype) {
		// A table already mapped to a non-null type keeps it; later values are ignored.
		if(tableType.get(tableName) == null) 
			tableType.put(tableName, datatype);
	}

	public Map<String, String> getSynonyms() {
		return synonyms;
	}

	public void setSynonyms(String synonymName, String tableName) {

		String[] tempArr = null;
		
		// The duplicate check uses the name as given, but the stored key keeps only the part after
		// a single dot: "hr.emp_syn" is stored as "emp_syn", while "a.b.c", which splits into
		// three parts, is stored whole.
		if(synonyms.get(synonymName) == null) {
			tempArr = synonymName.split("\\.");
			if(tempArr.length == 2)
				synonymName = tempArr[1];
			synonyms.put(synonymName, tableName);
		}
	}

	public Map<String, String> getTempTableName() {
		return tempTableName;
	}

	public void setTempTableName(String tableName, String replacementName) {
		if(tempTableName.get(tableName) == null) 
			tempTableName.put(tableName, replacementName);
	}
	
	public void setPrimaryKeyConstraint(String tableName, String constraint) {
		if (primaryKeyConstraint.get(tableName) == null) {
			primaryKeyConstraint.put(tableName, constraint);
		}
	}

	public Map<String, String> getPrimaryKeyConstraint() {
		return primaryKeyConstraint;
	}

	public Map<String, Map<String, ProcedureInformation>> getFilesInfo() {
		return filesInfo;
	}
	
	public Map<String, PackageDefinition> getPackageInfo() {
		return packageInfo;
	}

	/**
	 * Replaces the maps with the contents of the properties files under configPath, including
	 * package-definition.properties, which PreMigration.run does not write; tableType is not
	 * reloaded and keeps its current entries.
	 */
	public void deserializePreMigrationInfo(Path configPath) {
		this.tempTableName = ConfigUtil.deserializeFromTempFiles(Paths.get(configPath.toString(), "global-temp-table.properties"));
		this.synonyms = ConfigUtil.deserializeFromTempFiles(Paths.get(configPath.toString(), "synonym-names.properties"));
		this.primaryKeyConstraint = ConfigUtil.deserializeFromTempFiles(Paths.get(configPath.toString(), "primary-key-constraints.properties"));
		this.filesInfo = ConfigUtil.deserializeFilesInfo(Paths.get(configPath.toString(), "plobject-info.properties"));
		this.packageInfo = ConfigUtil.deserializePackages(Paths.get(configPath.toString(), "package-definition.properties"));
		this.uniqueConstraint = ConfigUtil.deserializeFromTempFiles(Paths.get(configPath.toString(), "unique-constraint.properties"));
		this.constraintNumber = ConfigUtil.deserializeFromTempFiles(Paths.get(configPath.toString(), "number-constraint.properties"));
		
	}

	public Boolean addType(String packageName, String type, String classification,
			String addToStart, String replaceParam,
			String addBeforeVariable,
			String replaceReturnType) {
		
		// Null or empty names return false; otherwise a PackageDefinition is created on first use
		// and its setType gives the result.
		if(packageName == null || packageName.length() == 0) {
			return false;
		}
		
		PackageDefinition packageDefinition = packageInfo.get(packageName);
		
		if(packageDefinition == null) { 
			packageDefinition = new PackageDefinition(packageName);
			packageInfo.put(packageName, packageDefinition);
		}
		
		return packageDefinition.setType(type,classification, addToStart, replaceParam,addBeforeVariable,replaceReturnType);
		
	}
	
	public Boolean addProcedureToFile(String inputFileName, String procedureName, String procType, String dependentProcs, String procContent) {
		
		if (inputFileName == null || inputFileName.length() == 0)
			return false;
		
		Map<String, ProcedureInformation> currentFileInfo = filesInfo.get(inputFileName);	
		
		if (currentFileInfo == null) {
			currentFileInfo = new HashMap<>();
			filesInfo.put(inputFileName, currentFileInfo);
		}
		
		ProcedureInformation proc = new ProcedureInformation(procedureName, procType, dependentProcs, procContent);
	
		// For example "calc" with type "F" is stored under "calc:F", replacing any earlier entry
		// with that key; procedureName must not be null since concat is called on it.
		currentFileInfo.put(procedureName.concat(":").concat(procType), proc);
		
		return true;
	}

	public ProcedureInformation getProcedureFromFile(String fileName, String procedureName) {
		
		if (fileName == null || fileName.length() == 0)
			return null;
		
		// procedureName has to be the full "name:type" key to match; an unknown file gets an empty
		// map registered as a side effect, and null is returned.
		Map<String, ProcedureInformation> currentFileInfo = filesInfo.get(fileName);
		
		if (currentFileInfo == null) {
			currentFileInfo = new HashMap<>();
			filesInfo.put(fileName, currentFileInfo);
		}
		
		return currentFileInfo.get(procedureName);
		
	}	

	public Boolean addVariableToPackage(String packageName, String variableName, String type, String scope) { 
	
		// No check on packageName here; a missing PackageDefinition is created and setVariable
		// gives the result.
		PackageDefinition packageDefinition = packageInfo.get(packageName);
		
		if(packageDefinition == null) {
			packageDefinition = new PackageDefinition(packageName);
			packageInfo.put(packageName, packageDefinition);
		}
		
		return packageDefinition.setVariable(variableName, type, scope);
	}
	
}
