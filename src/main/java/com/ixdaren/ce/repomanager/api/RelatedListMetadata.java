/*
 * Jackson binding for one related list of a type. It holds the list's API name, the TypeRef it
 * points to, the foreign key's API name and a managed flag. The property order keeps written JSON
 * stable.
 */
package com.ixdaren.ce.repomanager.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"relatedListApiName", "type", "foreignKeyApiName", "managed"})
public final class RelatedListMetadata {

    @JsonProperty("relatedListApiName")
    private String relatedListApiName;

    @JsonProperty("type")
    private TypeRef type;

    @JsonProperty("foreignKeyApiName")
    private String foreignKeyApiName;

    // Reads as false when the property is missing.
    @JsonProperty("managed")
    private boolean managed;

    public String getRelatedListApiName() {
        return this.relatedListApiName;
    }

    public TypeRef getType() {
        return this.type;
    }

    public String getForeignKeyApiName() {
        return this.foreignKeyApiName;
    }

    public boolean isManaged() {
        return this.managed;
    }
}
