/*
 * Root of one type's metadata: the type's names and managed flag, then its fields and related
 * lists, which nest FieldMetadata and RelatedListMetadata. The same class reads the filter answer
 * and writes the type's file, and the property order keeps keys in a fixed sequence.
 */
package com.ixdaren.ce.repomanager.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Metadata of a Salesforce type, as the compliance API answers it and as /types/{apiName}/type.json keeps it.
 */
@JsonPropertyOrder({"apiName", "label", "managed", "fields", "relatedLists"})
public final class TypeMetadata {

    @JsonProperty(value = "apiName", required = true)
    private String apiName;

    @JsonProperty("label")
    private String label;

    // Reads as false when the property is missing.
    @JsonProperty("managed")
    private boolean managed;

    @JsonProperty("fields")
    private List<FieldMetadata> fields;

    @JsonProperty("relatedLists")
    private List<RelatedListMetadata> relatedLists;

    public String getApiName() {
        return this.apiName;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isManaged() {
        return this.managed;
    }

    public List<FieldMetadata> getFields() {
        return this.fields;
    }

    public List<RelatedListMetadata> getRelatedLists() {
        return this.relatedLists;
    }
}
