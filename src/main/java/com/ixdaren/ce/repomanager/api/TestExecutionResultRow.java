/*
 * One result row of a test run. It pairs the expected status, condition index, condition text and
 * runtime error with the actual ones, all kept as strings.
 */
package com.ixdaren.ce.repomanager.api;

public final class TestExecutionResultRow {
    public String id;
    /** "MATCH" when the actual values equal the expected ones. */
    public String match;
    public String expectedStatus;
    public String actualStatus;
    public String expectedConditionIndex;
    public String actualConditionIndex;
    public String expectedConditionText;
    public String actualConditionText;
    public String expectedRuntimeError;
    public String actualRuntimeError;
}
