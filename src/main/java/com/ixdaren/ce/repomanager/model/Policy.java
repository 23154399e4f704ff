/*
 * Jackson model of a policy descriptor. It holds the required names, then a type, categories,
 * tags, an impossible flag, the framework sections it maps to and those it ignores, and references
 * to similar checks among internal rules and three outside catalogs. The property order fixes key
 * order on write. Nested classes hold the category values and the outside references, each a name
 * and URL, with AwsTrustedAdvisorRef adding a check ID.
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({"names", "type", "categories", "tags", "impossible", "frameworkMappings",
        "frameworkIgnoreMappings", "similarPolicies"})
public final class Policy {

    @JsonProperty(value = "names", required = true)
    private Names names;

    @JsonProperty("type")
    private String type;

    // Each entry must be one of the Category constants; Jackson fails the read on any other text.
    @JsonProperty("categories")
    private List<Category> categories;

    @JsonProperty("tags")
    private List<String> tags;

    // Unlike the primitive flags elsewhere, impossible is a Boolean object, so an absent property
    // stays null and differs from an explicit false. Callers must handle null before unboxing.
    @JsonProperty("impossible")
    private Boolean impossible;

    /** Paths of the framework sections that the policy maps to. */
    @JsonProperty("frameworkMappings")
    private List<String> frameworkMappings;

    /** Paths of the framework sections that internal rules would map and the policy does not. */
    @JsonProperty("frameworkIgnoreMappings")
    private List<String> frameworkIgnoreMappings;

    // Null when the descriptor has no similarPolicies key; each of its lists can be null on its
    // own as well.
    @JsonProperty("similarPolicies")
    private SimilarPolicies similarPolicies;

    public Names getNames() {
        return this.names;
    }

    public String getType() {
        return this.type;
    }

    public List<Category> getCategories() {
        return this.categories;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public Boolean getImpossible() {
        return this.impossible;
    }

    public List<String> getFrameworkMappings() {
        return this.frameworkMappings;
    }

    public List<String> getFrameworkIgnoreMappings() {
        return this.frameworkIgnoreMappings;
    }

    public SimilarPolicies getSimilarPolicies() {
        return this.similarPolicies;
    }

    // Read and written by Jackson as the constant names, for example "OPERATIONAL_EXCELLENCE". A
    // value outside these five fails deserialization, because neither mapper maps unknown enum
    // text to null.
    public enum Category {
        SECURITY,
        COST,
        RELIABILITY,
        PERFORMANCE,
        OPERATIONAL_EXCELLENCE
    }

    // Groups similar checks by source, with internal rule IDs first, then the three outside
    // catalogs in the listed key order.
    @JsonPropertyOrder({"internal", "awsTrustedAdvisor", "awsSecurityHub", "cloudConformity"})
    public static final class SimilarPolicies {

        /** IDs of internal rules. */
        @JsonProperty("internal")
        private List<String> internal;

        @JsonProperty("awsTrustedAdvisor")
        private List<AwsTrustedAdvisorRef> awsTrustedAdvisor;

        @JsonProperty("awsSecurityHub")
        private List<AwsSecurityHubRef> awsSecurityHub;

        @JsonProperty("cloudConformity")
        private List<CloudConformityRuleRef> cloudConformity;

        public List<String> getInternal() {
            return this.internal;
        }

        public List<AwsTrustedAdvisorRef> getAwsTrustedAdvisor() {
            return this.awsTrustedAdvisor;
        }

        public List<AwsSecurityHubRef> getAwsSecurityHub() {
            return this.awsSecurityHub;
        }

        public List<CloudConformityRuleRef> getCloudConformity() {
            return this.cloudConformity;
        }
    }

    // The one outside reference kind that carries a check ID besides its name and URL.
    @JsonPropertyOrder({"checkId", "name", "url"})
    public static final class AwsTrustedAdvisorRef {

        @JsonProperty("checkId")
        private String checkId;

        @JsonProperty("name")
        private String name;

        @JsonProperty("url")
        private String url;

        public String getCheckId() {
            return this.checkId;
        }

        public String getName() {
            return this.name;
        }

        public String getUrl() {
            return this.url;
        }
    }

    // Outside reference given only by name and URL.
    @JsonPropertyOrder({"name", "url"})
    public static final class AwsSecurityHubRef {

        @JsonProperty("name")
        private String name;

        @JsonProperty("url")
        private String url;

        public String getName() {
            return this.name;
        }

        public String getUrl() {
            return this.url;
        }
    }

    // Outside reference given only by name and URL, shaped like AwsSecurityHubRef.
    @JsonPropertyOrder({"name", "url"})
    public static final class CloudConformityRuleRef {

        @JsonProperty("name")
        private String name;

        @JsonProperty("url")
        private String url;

        public String getName() {
            return this.name;
        }

        public String getUrl() {
            return this.url;
        }
    }
}
