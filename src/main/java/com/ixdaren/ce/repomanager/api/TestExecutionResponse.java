/*
 * Answer of the test execution call: the executed script and its result rows.
 */
package com.ixdaren.ce.repomanager.api;

import java.util.List;

public final class TestExecutionResponse {
    public String script;
    public List<TestExecutionResultRow> resultRows;
}
