/*
 * Jackson model of an internal rule: a name, a description, referenced section and control IDs,
 * code snippets and free-form string attributes, written in a fixed key order. Each setter returns
 * this, so a rule can be built in one chained expression, for example new
 * InternalRule().setName(n).setCode(list). Description and references have no getters and are
 * reached by Jackson through their annotated fields.
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Map;

@JsonPropertyOrder({"name", "description", "references", "code", "attributes"})
public final class InternalRule {

    @JsonProperty(value = "name", required = true)
    private String name;

    @JsonProperty("description")
    private String description;

    /** IDs of the sections and controls that the rule references. */
    @JsonProperty("references")
    private List<String> references;

    @JsonProperty("code")
    private List<Code> code;

    @JsonProperty("attributes")
    private Map<String, String> attributes;

    // The no-argument constructor lets Jackson create the rule before filling its fields, and lets
    // callers start a setter chain.
    public InternalRule() {
    }

    public String getName() {
        return this.name;
    }

    public InternalRule setName(String name) {
        this.name = name;
        return this;
    }

    public InternalRule setDescription(String description) {
        this.description = description;
        return this;
    }

    // The list is stored as given, not copied, so later changes by the caller show in the rule;
    // the same holds for code and attributes.
    public InternalRule setReferences(List<String> references) {
        this.references = references;
        return this;
    }

    public List<Code> getCode() {
        return this.code;
    }

    public InternalRule setCode(List<Code> code) {
        this.code = code;
        return this;
    }

    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public InternalRule setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }

    // One snippet of rule code: a type label and its text, both marked required, with chainable
    // setters like the rule's.
    @JsonPropertyOrder({"type", "text"})
    public static final class Code {

        @JsonProperty(value = "type", required = true)
        private String type;

        @JsonProperty(value = "text", required = true)
        private String text;

        public String getType() {
            return this.type;
        }

        public Code setType(String type) {
            this.type = type;
            return this;
        }

        public String getText() {
            return this.text;
        }

        public Code setText(String text) {
            this.text = text;
            return this;
        }
    }
}
