/*
 * Picocli subcommands under "auth" that list, add, remove and activate stored auth profiles and
 * refresh the active profile's session token. Each subcommand gets the config path and backend
 * from the parent command and builds a fresh ProfileService, which loads the profiles file as it
 * is built. Every change goes through ProfileService, then write() persists the whole list. The
 * active profile is whichever one sits first in the stored list. Profile errors print only their
 * message, while I/O failures also print a stack trace.
 */
package com.ixdaren.ce.repomanager.auth;

import com.ixdaren.ce.repomanager.RepoManagerCommand;
import com.ixdaren.ce.repomanager.RepoManagerVersion;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

@Command(name = "auth", description = "Authorization", mixinStandardHelpOptions = true,
        versionProvider = RepoManagerVersion.class)
public final class AuthCommand {

    /**
     * Picocli injects the enclosing command here before a subcommand method runs, and it supplies
     * the config path and backend used by every subcommand.
     */
    @ParentCommand
    private RepoManagerCommand mainCommand;

    @Command(name = "list", description = "List auth profiles", mixinStandardHelpOptions = true,
            versionProvider = RepoManagerVersion.class)
    void list() {
        final Path configPath = mainCommand.getConfigPath();
        try {
            final ProfileService profileService = new ProfileService(configPath, mainCommand.getBackend());
            // Null when there are no profiles, so in that case no line below gets the ACTIVE mark.
            final Profile activeProfile = profileService.getActive().orElse(null);

            final List<Profile> profileList = profileService.getAll();
            if (profileList.isEmpty()) {
                System.out.println("No profiles found");
            } else {
                for (Profile profile : profileList) {
                    // The blank prefix is seven spaces, the same width as "ACTIVE ", so the names
                    // line up in one column.
                    System.out.println(
                        (profile.equals(activeProfile) ? "ACTIVE " : "       ")
                            + profile.getName() + " " + (profile.isSandbox() ? "(sandbox)" : "(production)")
                    );
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Command(name = "add", description = "Add auth profile", mixinStandardHelpOptions = true,
            versionProvider = RepoManagerVersion.class)
    void add(@Option(names = {"-n", "--name"}, paramLabel = "NAME", required = true,
            description = "Name of the profile") String name,
             @Option(names = {"-t", "--token"}, paramLabel = "TOKEN", required = true,
                     description = "OAuth token obtained from Acmecloud Admin Tab") String token,
             @Option(names = {"-s", "--sandbox"}, negatable = true,
                     description = "Set this for Salesforce sandbox organization") boolean sandbox,
             @Option(names = {"-a", "--active"}, negatable = true,
                     description = "Sets this profile as active") boolean active) {
        final Path configPath = mainCommand.getConfigPath();
        try {
            final ProfileService profileService = new ProfileService(configPath, mainCommand.getBackend());
            // The profile must be added before setActive, because setActive rejects a name that is
            // not in the list yet; a duplicate name throws here and nothing is written.
            profileService.add(new Profile(name, token, sandbox));
            if (active) {
                // Moves the new profile from the end of the list to the front, which is how the
                // active profile is recorded.
                profileService.setActive(name);
            }
            // Runs only after every change succeeded, so a ProfileException above leaves the file
            // untouched.
            profileService.write();
            System.out.println("Profile '" + name + "' added");
            if (active) {
                System.out.println("Profile '" + name + "' is set as active profile");
            }
        } catch (ProfileException e) {
            System.out.println("ERROR: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("ERROR: Can't write profiles: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Command(name = "remove", description = "Remove auth profile", mixinStandardHelpOptions = true,
            versionProvider = RepoManagerVersion.class)
    void remove(@Option(names = {"-n", "--name"}, paramLabel = "NAME", required = true,
            description = "Name of the profile") String name) {
        final Path configPath = mainCommand.getConfigPath();
        try {
            final ProfileService profileService = new ProfileService(configPath, mainCommand.getBackend());
            // Checked before removal because isActive throws once the name is gone; it also throws
            // for an unknown name, so remove is never reached then.
            final boolean wasActive = profileService.isActive(name);
            profileService.remove(name);
            profileService.write();
            System.out.println("Profile '" + name + "' removed");
            if (wasActive) {
                // After removing the first entry, the next profile moves to the front and becomes
                // active; if none is left, nothing is printed.
                profileService.getActive()
                    .ifPresent(profile -> System.out.println("Active profile was changed to '" + profile.getName() + "'"));
            }
        } catch (ProfileException e) {
            System.out.println("ERROR: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("ERROR: Can't write profiles: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Command(name = "activate", description = "Set the active profile", mixinStandardHelpOptions = true,
            versionProvider = RepoManagerVersion.class)
    void activate(@Option(names = {"-n", "--name"}, paramLabel = "NAME", required = true,
            description = "Name of the profile") String name) {
        final Path configPath = mainCommand.getConfigPath();
        try {
            final ProfileService profileService = new ProfileService(configPath, mainCommand.getBackend());
            // Reorders the list so the named profile comes first; write() then saves that order.
            profileService.setActive(name);
            profileService.write();
            System.out.println("Profile '" + name + "' is set as active profile");
        } catch (ProfileException e) {
            System.out.println("ERROR: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("ERROR: Can't write profiles: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Command(name = "refresh-session", description = "Refresh session for active profile", mixinStandardHelpOptions = true,
            versionProvider = RepoManagerVersion.class)
    void refreshSession() {
        final Path configPath = mainCommand.getConfigPath();
        try {
            final ProfileService profileService = new ProfileService(configPath, mainCommand.getBackend());
            // Passing true always calls the session API, whatever the stored expiry, and the
            // service writes the file itself, so no write() call follows.
            Profile profile = profileService.refreshSessionToken(true);
            System.out.println("Session token refreshed. Expires at " + profile.getExpiresAt());
        } catch (ProfileException e) {
            System.out.println("ERROR: " + e.getMessage());
        } catch (HttpResponseException e) {
            System.out.println("ERROR: " + e.getMessage());
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

}
