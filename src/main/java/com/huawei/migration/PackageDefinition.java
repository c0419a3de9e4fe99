package com.huawei.migration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The types and variables declared in one package. Serializable with a fixed serialVersionUID.
 */
public class PackageDefinition implements Serializable {

	/**
	 * The fixed serialVersionUID lets serialized instances be read back after the class is
	 * recompiled, as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private final String packageName;
	private final Map<String, TypeDefinition> typeMap = new HashMap<>();
	/** Keyed by the resolved name (FileUtility.caseSensitiveNameResolver); Level3Walker reads it directly. */
	Map<String, VariableDefinition> variableMap = new HashMap<>();

	public PackageDefinition(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Stores a type under its name; a later definition replaces an earlier one. Returns false
	 * for a null or empty name.
	 */
	public Boolean setType(String type, String classification, String addToStart, String replaceParam,
			String addBeforeVariable, String replaceReturnType) {
		// A null or empty name is never stored, so getType never sees one.
		if (type == null || type.isEmpty()) {
			return false;
		}
		typeMap.put(type, new TypeDefinition(classification, addToStart, replaceParam, addBeforeVariable,
				replaceReturnType));
		return true;
	}

	/**
	 * Returns the type stored under typeName, or null.
	 */
	public TypeDefinition getType(String typeName) {
		return typeMap.get(typeName);
	}

	/**
	 * Stores a variable under its name; a later declaration replaces an earlier one. Returns false
	 * for a null or empty name.
	 */
	public Boolean setVariable(String name, String type, String scope) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		variableMap.put(name, new VariableDefinition(name, type, scope));
		return true;
	}

	/**
	 * Returns the variable stored under name, or null.
	 */
	public VariableDefinition getVariable(String name) {
		return variableMap.get(name);
	}

	/**
	 * Adds the types and variables of another definition of the same package, found in another
	 * file, and returns this definition.
	 */
	PackageDefinition merge(PackageDefinition other) {
		// On a name found in both, the entry of other wins.
		typeMap.putAll(other.typeMap);
		// Variables are merged the same way; the keys must already be resolved names.
		variableMap.putAll(other.variableMap);
		return this;
	}
}
