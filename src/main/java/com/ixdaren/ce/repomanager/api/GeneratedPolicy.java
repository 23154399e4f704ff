/*
 * Answer of the policy generation call: the generated script and its file name.
 */
package com.ixdaren.ce.repomanager.api;

public final class GeneratedPolicy {
    public String fileName;
    public String script;
}
