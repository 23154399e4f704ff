package com.ixdaren.ce.repomanager.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Salesforce type that a lookup or a related list points to.
 */
public final class TypeRef {

    @JsonProperty(value = "apiName", required = true)
    private String apiName;

    public String getApiName() {
        return this.apiName;
    }
}
