/*
 * A folder's descriptor, which holds only its contextual and full names in a Names object.
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"names"})
public final class Folder {

    @JsonProperty(value = "names", required = true)
    private Names names;

    public Names getNames() {
        return this.names;
    }
}
