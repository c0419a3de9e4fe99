package com.huawei.migration;

import java.io.Serializable;

/**
 * Text replacements for one type classification. Serializable, with a fixed serialVersionUID.
 */
public class TypeDefinition implements Serializable {
private static final long serialVersionUID = 1L;
    private String classification;
    private String addToStartOfPackageSpec;
    private String replaceParamType;
    private String addBeforeVariable;
    private String replaceReturnType;

    /**
     * All five values are stored as given apart from the name; any of them may be null.
     */
    TypeDefinition(final String name, final String addInStart, final String replaceParam, final String addBeforeVar, final String replaceReturn) {
        initialize(name, addInStart, replaceParam, addBeforeVar, replaceReturn);
    }

    /**
     * The constructor upper-cases the classification, but setClassification stores its argument
     * unchanged, so set values keep their case.
     */
    private void initialize(final String name, final String addInStart, final String replaceParam, final String addBeforeVar, final String replaceReturn) {
        this.classification = FileUtility.toUpper(name);
        this.addToStartOfPackageSpec = addInStart;
        this.replaceParamType = replaceParam;
        this.addBeforeVariable = addBeforeVar;
        this.replaceReturnType = replaceReturn;
    }

    public String getAddToStartOfPackageSpec() {
        return addToStartOfPackageSpec;
    }

    public String getReplaceParamType() {
        return replaceParamType;
    }

    public String getAddBeforeVariable() {
        return addBeforeVariable;
    }

    public String getReplaceReturnType() {
        return replaceReturnType;
    }

    public String getClassification() {
        return classification;
    }
    /**
     * @param addBeforeVariable the addBeforeVariable to set
     */
    public void setAddBeforeVariable(String addBeforeVariable) {
        this.addBeforeVariable = addBeforeVariable;
    }
    /**
     * @param addToStartOfPackageSpec the addToStartOfPackageSpec to set
     */
    public void setAddToStartOfPackageSpec(String addToStartOfPackageSpec) {
        this.addToStartOfPackageSpec = addToStartOfPackageSpec;
    }
    /**
     * @param classification the classification to set
     */
    public void setClassification(String classification) {
        this.classification = classification;
    }
    /**
     * @param replaceParamType the replaceParamType to set
     */
    public void setReplaceParamType(String replaceParamType) {
        this.replaceParamType = replaceParamType;
    }
    /**
     * @param replaceReturnType the replaceReturnType to set
     */
    public void setReplaceReturnType(String replaceReturnType) {
        this.replaceReturnType = replaceReturnType;
    }
}
