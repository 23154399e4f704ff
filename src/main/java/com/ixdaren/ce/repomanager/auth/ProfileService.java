/*
 * Loads, edits and saves the list of auth profiles kept in a profiles.json file, and fetches
 * session tokens for the active profile. The constructor reads the file at once, so every later
 * call works on the in-memory list, and nothing is saved until write() is called. List order holds
 * the active state: index 0 is the active profile, setActive moves a profile to the front, and
 * removing the first entry promotes the next one. refreshSessionToken is the only method that
 * saves on its own.
 */
package com.ixdaren.ce.repomanager.auth;

import com.ixdaren.ce.repomanager.Backend;
import com.ixdaren.ce.repomanager.Mappers;
import com.ixdaren.ce.repomanager.api.Api;
import com.ixdaren.ce.repomanager.api.SessionToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

public final class ProfileService {

    private final Path configPath;
    private final Backend backend;
    /**
     * Where the profiles were loaded from; it stays null when neither candidate file exists.
     */
    private File actualProfilesPath;
    /**
     * Index 0 is the active profile; names are kept unique by add.
     */
    private List<Profile> profiles;

    public ProfileService(
            final Path configPath,
            final Backend backend) throws IOException {

        this.configPath = configPath;
        this.backend = backend;
        read();
    }

    public void read() throws IOException {
        // The config directory is checked first, and the ".ca" directory under the user's home is
        // used only as a fallback.
        final Path profilesPath = configPath.resolve("profiles.json");
        if (profilesPath.toFile().exists()) {
            actualProfilesPath = profilesPath.toFile();
        } else {
            final Path userHome = Paths.get(System.getProperty("user.home"));
            final Path userProfilesPath = userHome.resolve(".ca").resolve("profiles.json");
            if (userProfilesPath.toFile().exists()) {
                actualProfilesPath = userProfilesPath.toFile();
            }
        }
        if (actualProfilesPath != null) {
            System.out.println("profiles.json found in " + actualProfilesPath.getAbsolutePath());
            // The list comes straight from the deserialized file, so the file's order decides
            // which profile starts out active.
            final ProfilesFile profilesFile = Mappers.OBJECT_MAPPER.readValue(actualProfilesPath, ProfilesFile.class);
            profiles = profilesFile.getProfiles();
        } else {
            System.out.println("profiles.json not found");
            profiles = new ArrayList<>();
        }
    }

    public void write() throws IOException {
        // Always saves under configPath, even when the profiles were read from the home-directory
        // fallback, so later reads find this copy first.
        final Path profilesPath = configPath.resolve("profiles.json");
        // Creates the config directory and any missing parents, so the first save works on a fresh
        // setup.
        Files.createDirectories(configPath);
        FileUtils.write(
                profilesPath.toFile(),
                Mappers.OBJECT_MAPPER.writeValueAsString(new ProfilesFile(profiles)),
                StandardCharsets.UTF_8
        );
    }

    public void add(final Profile profile) throws ProfileException {
        final int index = findProfileIndex(profile.getName());
        if (index != -1) {
            throw new ProfileException("Profile '" + profile.getName() + "' already exists");
        }
        profiles.add(profile);
    }

    public void remove(final String profileName) throws ProfileException {
        final int index = findProfileIndex(profileName);
        if (index == -1) {
            throw new ProfileException("Profile '" + profileName + "' does not exist");
        }
        profiles.remove(index);
    }

    public boolean isActive(final String profileName) throws ProfileException {
        final int index = findProfileIndex(profileName);
        if (index == -1) {
            throw new ProfileException("Profile '" + profileName + "' does not exist");
        }
        // A profile counts as active only at index 0; for example, with [a, b], isActive("b") is
        // false.
        return index == 0;
    }

    public Optional<Profile> getActive() {
        if (profiles.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(profiles.get(0));
    }

    public void setActive(final String profileName) throws ProfileException {
        final int index = findProfileIndex(profileName);
        if (index == -1) {
            throw new ProfileException("Profile '" + profileName + "' does not exist");
        }
        // Removing and then inserting at 0 keeps the order of the others; for example, [a, b, c]
        // with setActive("c") becomes [c, a, b].
        final Profile newActive = profiles.remove(index);
        profiles.add(0, newActive);
    }

    public List<Profile> getAll() {
        // Returns the live list, so changes made by a caller reach the next write().
        return profiles;
    }

    public Profile refreshSessionToken(final boolean forceRefresh)
            throws GeneralSecurityException, IOException, ProfileException {
        final Profile activeProfile = getActive().orElseThrow(() -> new ProfileException("No active profile"));
        // Reuse needs a token and an expiry more than two hours in the future: an expiry three
        // hours ahead returns the stored profile, while one an hour ahead triggers a new session.
        // The expiry string must parse as an OffsetDateTime.
        if (!forceRefresh
                && activeProfile.getSessionToken() != null && activeProfile.getExpiresAt() != null
                && OffsetDateTime.parse(activeProfile.getExpiresAt()).isAfter(OffsetDateTime.now().plusHours(2))) {
            return activeProfile;
        } else {
            final SessionToken session = Api.session(backend, activeProfile.getToken(), activeProfile.isSandbox());
            // The profile object in the list is updated in place, so the write() below saves the
            // new token with the others.
            activeProfile.setSessionToken(session.sessionToken);
            activeProfile.setExpiresAt(session.expiresAt);
            write();
            return activeProfile;
        }
    }

    /**
     * Exact, case-sensitive name match that returns the first hit, or -1 when none is found; add,
     * remove, isActive and setActive all rely on it.
     */
    private int findProfileIndex(final String profileName) {
        int index = -1;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getName().equals(profileName)) {
                index = i;
                break;
            }
        }
        return index;
    }

}
