/*
 * Top-level logic document: a Logic bound to itself, so chained setters return LogicFile. It adds
 * the name of the input object and optional test data files. extractPolicyId derives a policy id
 * string from a file path ending in ".yaml".
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({"inputObject", "testData", "importExtracts", "conditions", "otherwise", "relatedLists", "tags"})
public final class LogicFile extends Logic<LogicFile> {

    @JsonProperty(value = "inputObject", required = true)
    private String inputObject;

    @JsonProperty("testData")
    private List<TestDataFile> testData;

    // The no-argument constructor leaves inputObject null until Jackson or a setter fills it.
    public LogicFile() {
    }

    public LogicFile(String inputObject) {
        this.inputObject = inputObject;
    }

    public static String extractPolicyId(String policyFilePath) {
        // ".logic.yaml" must be checked first because such paths also end in ".yaml". For example,
        // "a/b/c.logic.yaml" gives "a/b", and "a/b/c.yaml" gives "a/b#c". A path with no slash
        // makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        if (policyFilePath.endsWith(".logic.yaml")) {
            return policyFilePath.substring(0, policyFilePath.lastIndexOf("/"));
        } else if(policyFilePath.endsWith(".yaml")) {
            String policyId = policyFilePath.substring(0, policyFilePath.length() - ".yaml".length());
            int lastSlashPos = policyId.lastIndexOf("/");
            return policyId.substring(0, lastSlashPos) + "#" + policyId.substring(lastSlashPos + 1);
        } else {
            throw new IllegalArgumentException("Policy file path does not end with '.yaml'");
        }
    }

    public String getInputObject() {
        return this.inputObject;
    }

    public LogicFile setInputObject(String inputObject) {
        this.inputObject = inputObject;
        return this;
    }

    public List<TestDataFile> getTestData() {
        return this.testData;
    }

    public LogicFile setTestData(List<TestDataFile> testData) {
        this.testData = testData;
        return this;
    }
}
