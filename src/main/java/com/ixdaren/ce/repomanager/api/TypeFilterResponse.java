/*
 * Answer of the types filter call: full metadata of each requested type, read from the "types"
 * key.
 */
package com.ixdaren.ce.repomanager.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public final class TypeFilterResponse {

    @JsonProperty("types")
    private List<TypeMetadata> types;

    public List<TypeMetadata> getTypes() {
        return this.types;
    }
}
