/*
 * Imports Salesforce SObject type metadata from the backend into the repository as JSON files, and
 * deletes those files again. Import merges explicitly named types with preset rules and refreshes
 * the profile's session token. It then parses the repository to learn which types it already
 * references, lists the types the backend offers, and keeps the matching names. Full metadata for
 * all kept names comes in one request. Both subcommands get the config path, backend and
 * repository path from the parent command that picocli injects.
 */
package com.ixdaren.ce.repomanager.types;

import com.ixdaren.ce.repomanager.Mappers;
import com.ixdaren.ce.repomanager.RepoManagerCommand;
import com.ixdaren.ce.repomanager.RepoManagerVersion;
import com.ixdaren.ce.repomanager.api.Api;
import com.ixdaren.ce.repomanager.api.SObjectMetadataLight;
import com.ixdaren.ce.repomanager.api.TypeFilterResponse;
import com.ixdaren.ce.repomanager.api.TypeMetadata;
import com.ixdaren.ce.repomanager.auth.Profile;
import com.ixdaren.ce.repomanager.auth.ProfileException;
import com.ixdaren.ce.repomanager.auth.ProfileService;
import com.ixdaren.ce.repomanager.info.Repo;
import com.ixdaren.ce.repomanager.info.TypeInfo;
import com.google.api.client.util.Sets;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import picocli.CommandLine;

/**
 * Tools to manage Salesforce types.
 */
@CommandLine.Command(name = "types", description = "Tools for working with types form the Salesforce Org", versionProvider = RepoManagerVersion.class, mixinStandardHelpOptions = true)
public final class TypesCommand {

    /**
     * Each preset selects types by a rule on the API name from the backend list, as applied in the
     * import loop.
     */
    public enum Preset {
        REFERENCED, CLOUDAWARE, STANDARD, EXTRA
    }

    /**
     * Each imported type is written under /types/<apiName>/ with this name; delete finds files by
     * matching this name as a path suffix.
     */
    private static final String TYPE_DATA_FILE_NAME = "type.json";

    @CommandLine.ParentCommand
    private RepoManagerCommand mainCommand;

    public RepoManagerCommand getMainCommand() {
        return mainCommand;
    }

    @CommandLine.Command(name = "import", description = "Import Salesforce SObject types data", mixinStandardHelpOptions = true, versionProvider = RepoManagerVersion.class)
    void typesImport(@CommandLine.Option(names = "--exclude-custom-fields", description = "Excludes custom fields from imported types", defaultValue = "false") boolean excludeCustomFields,
            @CommandLine.Option(names = {"-p", "--preset"}, paramLabel = "PRESET", description = "One or more presets to import: ${COMPLETION-CANDIDATES}") Set<Preset> requestedPresetsIn,
            @CommandLine.Option(names = {"-t", "--type"}, paramLabel = "TYPE", description = "Salesforce type API name") Set<String> requestedTypesIn) throws IOException, GeneralSecurityException, ProfileException {

        // Picocli leaves the field null when the option is absent; empty sets let the later
        // contains checks run without null checks.
        final Set<Preset> requestedPresets = (requestedPresetsIn == null) ? ImmutableSet.of() : requestedPresetsIn;
        final Set<String> requestedTypes = (requestedTypesIn == null) ? ImmutableSet.of() : requestedTypesIn;

        // With neither option nothing could match, so the command returns before any profile,
        // repository or network work.
        if (requestedPresets.isEmpty() && requestedTypes.isEmpty()) {
            System.out.println("You need to specify at least one preset (-p / --preset) or type (-t / --type)");
            return;
        }

        ProfileService profileService = new ProfileService(mainCommand.getConfigPath(), mainCommand.getBackend());
        // The session token of the refreshed profile authenticates both backend calls below.
        Profile profile = profileService.refreshSessionToken(false);

        final Repo repo = new Repo(mainCommand.getRepositoryPath());
        repo.parseRoot();
        // Parsing and then processing with fresh Changes objects fills the infos queried next,
        // which the REFERENCED preset compares against.
        repo.processParsed(new Repo.Changes(), new Repo.Changes(), new Repo.Changes());
        final List<String> referencedTypes = repo.getInfos(TypeInfo.class).stream().map(t -> t.getApiName()).collect(Collectors.toList());

        final List<SObjectMetadataLight> types = Api.complianceTypesList(getMainCommand().getBackend(), profile.getSessionToken()).getTypes();
        System.out.println("Received " + types.size() + " types");

        System.out.println("Filtering for presets: " + requestedPresets.stream().map(Enum::name).collect(Collectors.joining(", ")));
        Set<String> load = Sets.newHashSet();

        // A type is loaded if any rule matches, and the set keeps each name once: "Account" passes
        // STANDARD (no "__"), while "Foo__History" fails STANDARD but passes EXTRA.
        for (SObjectMetadataLight type : types) {
            if (requestedTypes.contains(type.contextName)) {
                load.add(type.contextName);
            } else if (requestedPresets.contains(Preset.REFERENCED) && referencedTypes.contains(type.contextName)) {
                load.add(type.contextName);
            } else if (requestedPresets.contains(Preset.CLOUDAWARE) && type.contextName.startsWith("CA10")) {
                load.add(type.contextName);
            } else if (requestedPresets.contains(Preset.STANDARD) && !type.contextName.contains("__")) {
                load.add(type.contextName);
            } else if (requestedPresets.contains(Preset.EXTRA) && (type.contextName.endsWith("__History") || type.contextName.endsWith("__Share") || type.contextName.endsWith("__Feed"))) {
                load.add(type.contextName);
            }
        }

        System.out.print("Requesting " + load.size() + " types... it can take a while... ");

        final Stopwatch stopwatch = Stopwatch.createStarted();

        // All selected names go in a single request, which the stopwatch times.
        TypeFilterResponse response = Api.complianceTypesFilter(getMainCommand().getBackend(), profile.getSessionToken(), load, excludeCustomFields);

        System.out.println("Done in " + stopwatch.elapsed(TimeUnit.SECONDS) + " seconds");

        System.out.println("Writing " + response.getTypes().size() + " files");
        // Each returned type is serialized with the shared mapper to /types/<apiName>/type.json,
        // taking the path from the response rather than the requested names.
        for (TypeMetadata type : response.getTypes()) {
            repo.fs().writeFile("/types/" + type.getApiName() + "/" + TYPE_DATA_FILE_NAME, Mappers.OBJECT_MAPPER.writeValueAsString(type));
        }

        System.out.println("Done.");
    }

    @CommandLine.Command(name = "delete", description = "Remove imported Salesforce SObject types data", mixinStandardHelpOptions = true, versionProvider = RepoManagerVersion.class)
    void typesDelete() throws IOException, GeneralSecurityException, ProfileException {
        // Unlike import, delete neither parses the repository nor contacts the backend.
        final Repo repo = new Repo(mainCommand.getRepositoryPath());

        List<String> dirs = repo.fs().listDirs("/types");
        for (String dir : dirs) {
            List<String> files = repo.fs().listFiles(dir);
            for (String file : files) {
                // Only type.json files are removed here; other files in each type directory are
                // left for the cleanup steps below.
                if (file.endsWith("/" + TYPE_DATA_FILE_NAME)) {
                    System.out.println("Deleting " + file);
                    repo.fs().deleteFile(file);
                }
            }
        }

        // These steps run after the per-file deletes so that directories emptied above can be
        // pruned.
        repo.fs().deleteGeneratedDirsAndFiles("/types");
        repo.fs().deleteEmptyDirs("/types");
        repo.fs().printStats();
    }
}
