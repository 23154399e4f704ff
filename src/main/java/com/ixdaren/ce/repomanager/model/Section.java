package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({"name", "description", "singlePolicyOnly", "similar"})
public final class Section {

    @JsonProperty(value = "name", required = true)
    private String name;

    @JsonProperty("description")
    private String description;

    // Stored as the Boolean wrapper, so an absent value reads as null, which is distinct from an
    // explicit false.
    @JsonProperty("singlePolicyOnly")
    private Boolean singlePolicyOnly;

    @JsonProperty("similar")
    private Similar similar;

    public String getName() {
        return this.name;
    }

    public Section setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public Section setDescription(String description) {
        this.description = description;
        return this;
    }

    public Boolean getSinglePolicyOnly() {
        return this.singlePolicyOnly;
    }

    public Section setSinglePolicyOnly(Boolean singlePolicyOnly) {
        this.singlePolicyOnly = singlePolicyOnly;
        return this;
    }

    public Similar getSimilar() {
        return this.similar;
    }

    public Section setSimilar(Similar similar) {
        this.similar = similar;
        return this;
    }

    @JsonPropertyOrder({"sections", "internal", "wiz", "awsSecurityHub"})
    public static final class Similar {

        @JsonProperty("sections")
        private List<String> sections;

        @JsonProperty("internal")
        private List<String> internal;

        @JsonProperty("awsSecurityHub")
        private AwsSecurityHub awsSecurityHub;

        public List<String> getSections() {
            return this.sections;
        }

        public Similar setSections(List<String> sections) {
            this.sections = sections;
            return this;
        }

        public List<String> getInternal() {
            return this.internal;
        }

        public Similar setInternal(List<String> internal) {
            this.internal = internal;
            return this;
        }

        public AwsSecurityHub getAwsSecurityHub() {
            return this.awsSecurityHub;
        }

        public Similar setAwsSecurityHub(AwsSecurityHub awsSecurityHub) {
            this.awsSecurityHub = awsSecurityHub;
            return this;
        }
    }

    @JsonPropertyOrder({"controlUrl"})
    public static final class AwsSecurityHub {

        @JsonProperty(value = "controlUrl", required = true)
        private String controlUrl;

        public String getControlUrl() {
            return this.controlUrl;
        }

        public AwsSecurityHub setControlUrl(String controlUrl) {
            this.controlUrl = controlUrl;
            return this;
        }

    }

}
