/*
 * A related list within a logic: it is named by its relationship and extends Logic typed to
 * itself. The property order writes relationshipName before importExtracts, conditions, otherwise
 * and relatedLists.
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"relationshipName", "importExtracts", "conditions", "otherwise", "relatedLists"})
public final class RelatedList extends Logic<RelatedList> {

    @JsonProperty(value = "relationshipName", required = true)
    private final String relationshipName;

    // Jackson passes relationshipName through this creator, which lets the field stay final.
    @JsonCreator
    public RelatedList(@JsonProperty("relationshipName") String relationshipName) {
        this.relationshipName = relationshipName;
    }
}
