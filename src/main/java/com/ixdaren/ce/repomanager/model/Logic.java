/*
 * Jackson-mapped model of a rule set. It holds a list of conditions, a fallback result for when
 * none apply, and optional record types, extract imports and related lists. The type parameter
 * lets a subclass such as LogicFile chain setters and get its own type back. Each Condition reuses
 * the status and message fields of Otherwise and adds its own condition value.
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Consumer;

@JsonPropertyOrder({"recordTypes", "importExtracts", "conditions", "otherwise", "relatedLists"})
public class Logic<T extends Logic> {

    @JsonProperty("recordTypes")
    private List<String> recordTypes;

    // importExtracts and conditions start as empty lists. recordTypes and relatedLists stay null
    // until they are set or read from input, so callers must null-check those two.
    @JsonProperty("importExtracts")
    private List<ExtractsFileImport> importExtracts = Lists.newArrayList();

    @JsonProperty(value = "otherwise", required = true)
    private Otherwise otherwise;

    @JsonProperty(value = "conditions", required = true)
    private List<Condition> conditions = Lists.newArrayList();

    @JsonProperty("relatedLists")
    private List<RelatedList> relatedLists;

    public final List<String> getRecordTypes() {
        return this.recordTypes;
    }

    // This setter and setImportExtracts return Logic<T> rather than T, so a chain that passes
    // through them reaches only the members declared in Logic.
    public final Logic<T> setRecordTypes(List<String> recordTypes) {
        this.recordTypes = recordTypes;
        return this;
    }

    public final List<ExtractsFileImport> getImportExtracts() {
        return this.importExtracts;
    }

    public final Logic<T> setImportExtracts(List<ExtractsFileImport> importExtracts) {
        this.importExtracts = importExtracts;
        return this;
    }

    public final Otherwise getOtherwise() {
        return this.otherwise;
    }

    @SuppressWarnings("unchecked")
    public final T setOtherwise(final Otherwise otherwiseIn) {
        this.otherwise = otherwiseIn;
        return (T) this;
    }

    public final List<Condition> getConditions() {
        return this.conditions;
    }

    @SuppressWarnings("unchecked")
    public final T setConditions(final List<Condition> conditionsIn) {
        this.conditions = conditionsIn;
        return (T) this;
    }

    public final List<RelatedList> getRelatedLists() {
        return this.relatedLists;
    }

    @SuppressWarnings("unchecked")
    public final T setRelatedLists(final List<RelatedList> relatedListsIn) {
        this.relatedLists = relatedListsIn;
        return (T) this;
    }

    // Creates a related list with the given name and lets the consumer fill it before it is
    // appended. The backing list is created on first use because relatedLists starts as null. Each
    // call adds a new entry, even when the name repeats.
    public final T relatedList(final String relationshipName, final Consumer<RelatedList> related) {
        final RelatedList out = new RelatedList(relationshipName);
        related.accept(out);
        if (this.relatedLists == null) {
            this.relatedLists = Lists.newArrayList();
        }
        this.relatedLists.add(out);
        //noinspection unchecked
        return (T) this;
    }

    @JsonPropertyOrder({"status", "currentStateMessage", "remediationMessage"})
    public static class Otherwise {
        @JsonProperty(value = "status", required = true)
        private final Status status;
        @JsonProperty(value = "currentStateMessage", required = true)
        private final String currentStateMessage;
        @JsonProperty("remediationMessage")
        private final String remediationMessage;

        @JsonCreator
        public Otherwise(@JsonProperty("status") Status status,
                         @JsonProperty("currentStateMessage") String currentStateMessage,
                         @JsonProperty("remediationMessage") String remediationMessage) {
            this.status = status;
            this.currentStateMessage = currentStateMessage;
            this.remediationMessage = remediationMessage;
        }

        public final Status getStatus() {
            return this.status;
        }

        public final String getCurrentStateMessage() {
            return this.currentStateMessage;
        }

        public final String getRemediationMessage() {
            return this.remediationMessage;
        }

    }

    @JsonPropertyOrder({"status", "currentStateMessage", "remediationMessage", "condition"})
    public static final class Condition extends Otherwise {
        @JsonProperty(value = "condition", required = true)
        private final Object condition;

        @JsonCreator
        public Condition(@JsonProperty("status") Status status,
                         @JsonProperty("condition") Object condition,
                         @JsonProperty("currentStateMessage") String currentStateMessage,
                         @JsonProperty("remediationMessage") String remediationMessage){
            super(status, currentStateMessage, remediationMessage);
            this.condition = condition;
        }

        public Object getCondition() {
            return condition;
        }
    }
}
