/*
 * Answer of the types list call: light entries carrying only each type's name, read from "types".
 */
package com.ixdaren.ce.repomanager.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public final class TypeListResponse {

    @JsonProperty("types")
    private List<SObjectMetadataLight> types;

    public List<SObjectMetadataLight> getTypes() {
        return this.types;
    }
}
