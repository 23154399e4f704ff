/*
 * One named extract; name is its only property and is marked required.
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class Extract {

    @JsonProperty(value = "name", required = true)
    private String name;

    public String getName() {
        return this.name;
    }
}
