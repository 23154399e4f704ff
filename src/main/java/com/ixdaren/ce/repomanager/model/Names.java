/*
 * The two names shared by policies and folders: a contextual one and a full one. Both are marked
 * required and are written contextual first.
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"contextual", "full"})
public final class Names {

    @JsonProperty(value = "contextual", required = true)
    private String contextual;

    @JsonProperty(value = "full", required = true)
    private String full;

    public String getContextual() {
        return this.contextual;
    }

    public String getFull() {
        return this.full;
    }
}
