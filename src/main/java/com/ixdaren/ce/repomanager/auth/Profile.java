/*
 * Named credential bound by Jackson. Name, token and sandbox flag are final and set only through
 * the constructor. The session token and its expiry mirror the two fields of SessionToken and can
 * be set and replaced later through setters. The property order writes the fixed fields first.
 */
package com.ixdaren.ce.repomanager.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"name", "token", "sandbox", "sessionToken", "expiresAt"})
public final class Profile {

    @JsonProperty(value = "name", required = true)
    private final String name;

    @JsonProperty(value = "token", required = true)
    private final String token;

    @JsonProperty("sandbox")
    private final boolean sandbox;

    @JsonProperty("sessionToken")
    private String sessionToken;

    @JsonProperty("expiresAt")
    private String expiresAt;

    // Jackson builds each profile through this constructor, then fills sessionToken and expiresAt
    // separately, so those two stay null when the JSON lacks them. A missing sandbox reads as
    // false.
    @JsonCreator
    public Profile(@JsonProperty("name") String name,
                   @JsonProperty("token") String token,
                   @JsonProperty("sandbox") boolean sandbox) {
        this.name = name;
        this.token = token;
        this.sandbox = sandbox;
    }

    public String getName() {
        return this.name;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isSandbox() {
        return this.sandbox;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * ISO offset date-time when the session token expires.
     */
    public String getExpiresAt() {
        return this.expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }
}
