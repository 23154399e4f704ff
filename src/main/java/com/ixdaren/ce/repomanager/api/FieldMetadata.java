/*
 * Jackson binding for one field of a Salesforce type as the compliance API describes it. It holds
 * the field's names and flags, its type and an optional second type, an optional source reference
 * call and, for lookups, the target types. apiName is the only property marked required, and each
 * getter returns what was read, null where a property was absent.
 */
package com.ixdaren.ce.repomanager.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The property order fixes the key order when a field is written, so files produced from the same
 * metadata keep a stable layout.
 */
@JsonPropertyOrder({"apiName", "label", "type", "extraType", "managed", "calculated", "inlineHelpText", "source", "lookup"})
public final class FieldMetadata {

    @JsonProperty(value = "apiName", required = true)
    private String apiName;

    @JsonProperty("label")
    private String label;

    @JsonProperty("type")
    private FieldType type;

    @JsonProperty("extraType")
    private FieldType extraType;

    // Primitive booleans read as false when the property is missing, so an absent flag and an
    // explicit false cannot be told apart; the same applies to calculated.
    @JsonProperty("managed")
    private boolean managed;

    @JsonProperty("calculated")
    private boolean calculated;

    @JsonProperty("inlineHelpText")
    private String inlineHelpText;

    @JsonProperty("source")
    private Source source;

    @JsonProperty("lookup")
    private Lookup lookup;

    public String getApiName() {
        return this.apiName;
    }

    public String getLabel() {
        return this.label;
    }

    public FieldType getType() {
        return this.type;
    }

    @Nullable
    public FieldType getExtraType() {
        return this.extraType;
    }

    public boolean isManaged() {
        return this.managed;
    }

    public boolean isCalculated() {
        return this.calculated;
    }

    @Nullable
    public String getInlineHelpText() {
        return this.inlineHelpText;
    }

    @Nullable
    public Source getSource() {
        return this.source;
    }

    /**
     * Set when the field is a lookup.
     */
    @Nullable
    public Lookup getLookup() {
        return this.lookup;
    }

    // The same small wrapper serves both type and extraType and holds only a descriptive text.
    public static final class FieldType {

        @JsonProperty("descriptive")
        private String descriptive;

        public String getDescriptive() {
            return this.descriptive;
        }
    }

    // Optional on a field; getSource returns null when the answer carries no source.
    @JsonPropertyOrder({"referenceCall", "referenceCallDocUrl"})
    public static final class Source {

        @JsonProperty("referenceCall")
        private String referenceCall;

        @JsonProperty("referenceCallDocUrl")
        private String referenceCallDocUrl;

        public String getReferenceCall() {
            return this.referenceCall;
        }

        public String getReferenceCallDocUrl() {
            return this.referenceCallDocUrl;
        }
    }

    // Lookup target description. types is a list, so one lookup can name several target types,
    // each as a TypeRef holding only an API name.
    @JsonPropertyOrder({"apiName", "types"})
    public static final class Lookup {

        @JsonProperty("apiName")
        private String apiName;

        @JsonProperty("types")
        private List<TypeRef> types;

        public String getApiName() {
            return this.apiName;
        }

        public List<TypeRef> getTypes() {
            return this.types;
        }
    }
}
