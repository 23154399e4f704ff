package com.ixdaren.ce.repomanager.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The content of profiles.json; the first profile is the active one.
 */
public final class ProfilesFile {

    @JsonProperty("profiles")
    private final List<Profile> profiles;

    @JsonCreator
    public ProfilesFile(@JsonProperty("profiles") List<Profile> profiles) {
        // Stored as given, not copied; the order of this list decides which profile is active, the
        // first one.
        this.profiles = profiles;
    }

    public List<Profile> getProfiles() {
        return this.profiles;
    }
}
