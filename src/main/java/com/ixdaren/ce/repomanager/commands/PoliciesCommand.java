/*
 * Adds the picocli commands that turn a user-given ID into a policy directory and a logic file,
 * send that logic's generation bundle to the backend, and write what comes back into the
 * repository. Both subcommands build a Repo from the parent command's repository path, refresh a
 * session token through ProfileService, and pass the ParsedId logic path to the repo. generate
 * writes the returned script after checking that its file name stays inside the policy's
 * GENERATED_DIR_NAME directory. test writes the executed script and a YAML results file, then
 * prints a per-row comparison. Its 'all' mode runs every logic flagged as having test data, and
 * one failure does not stop the others.
 */
package com.ixdaren.ce.repomanager.commands;

import com.ixdaren.ce.repomanager.Mappers;
import com.ixdaren.ce.repomanager.RepoManagerCommand;
import com.ixdaren.ce.repomanager.RepoManagerVersion;
import com.ixdaren.ce.repomanager.api.Api;
import com.ixdaren.ce.repomanager.api.GeneratedPolicy;
import com.ixdaren.ce.repomanager.api.TestExecutionResponse;
import com.ixdaren.ce.repomanager.api.TestExecutionResultRow;
import com.ixdaren.ce.repomanager.auth.Profile;
import com.ixdaren.ce.repomanager.auth.ProfileException;
import com.ixdaren.ce.repomanager.auth.ProfileService;
import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.DirException;
import com.ixdaren.ce.repomanager.info.Flag;
import com.ixdaren.ce.repomanager.info.LogicInfo;
import com.ixdaren.ce.repomanager.info.Paths;
import com.ixdaren.ce.repomanager.info.PolicyInfo;
import com.ixdaren.ce.repomanager.info.Repo;
import com.ixdaren.ce.repomanager.info.file.RepoFile;
import com.ixdaren.ce.repomanager.model.GenerateCommand;
import com.ixdaren.ce.repomanager.model.TestResults;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

import picocli.CommandLine;

/**
 * Holds no state except the parent command that picocli injects, so each subcommand invocation
 * builds its own Repo and profile.
 */
@CommandLine.Command(
        name = "policies",
        description = "Tools for working with compliance policies",
        versionProvider = RepoManagerVersion.class,
        mixinStandardHelpOptions = true
)
public final class PoliciesCommand {

    /**
     * Picocli fills this in when the class runs as a subcommand; it supplies the repository path,
     * config path and backend used by both commands.
     */
    @CommandLine.ParentCommand
    private RepoManagerCommand mainCommand;

    public RepoManagerCommand getMainCommand() {
        return mainCommand;
    }

    /**
     * Resolves the ID, parses that one logic, asks the backend for a script of the requested kind,
     * and writes it under the policy directory.
     */
    @CommandLine.Command(
            name = "generate",
            description = "Generate BigQuery script for a policy",
            mixinStandardHelpOptions = true,
            versionProvider = RepoManagerVersion.class
    )
    void generate(
            @CommandLine.Parameters(
                    index = "0", paramLabel = "kind",
                    description = "Kind of script to generate: ${COMPLETION-CANDIDATES}"
            ) GenerateCommand kind,
            @CommandLine.Parameters(
                    index = "1", paramLabel = "id",
                    description = "Policy ID or Logic ID"
            ) String idIn
    ) throws IOException, GeneralSecurityException, ProfileException, DirException {

        Repo repo = new Repo(mainCommand.getRepositoryPath());
        ProfileService profileService =
                new ProfileService(mainCommand.getConfigPath(), mainCommand.getBackend());
        Profile profile = profileService.refreshSessionToken(false);

        // Prints which input form was recognised, so the user can see which logic path was
        // derived.
        var parsedId = new ParsedId(idIn);
        System.out.println(parsedId.message);

        LogicInfo logic = repo.parseAndProcessLogic(parsedId.logicPath);

        System.out.println("Generation bundle:");
        List<RepoFile> generationBundle = logic.getGenerationBundle();
        generationBundle.forEach(f -> System.out.println("- " + f.getPath()));

        // The request carries the bundle as a path-to-content map; Collectors.toMap throws if two
        // bundle files report the same path.
        GeneratedPolicy generatedPolicy = Api.compliancePoliciesGenerate(
                mainCommand.getBackend(),
                profile.getSessionToken(),
                parsedId.logicPath,
                kind,
                generationBundle.stream()
                        .collect(Collectors.toMap(RepoFile::getPath, RepoFile::getContent))
        );

        // The file name comes from the backend response, so it is checked before anything is
        // written.
        String outputPath = parsedId.policyPath + "/" + Paths.GENERATED_DIR_NAME + "/" + generatedPolicy.fileName;

        // With the unix flag set, normalize keeps the trailing slash and resolves "..", returning
        // null if the path would climb above its start. For example, a file name "../x.sql"
        // normalizes to the policy path plus "/x.sql", which lacks the directory prefix and is
        // rejected. The length test rejects an empty name that would point at the directory
        // itself.
        String generatedDir = FilenameUtils.normalize(parsedId.policyPath + "/" + Paths.GENERATED_DIR_NAME + "/", true);
        String normalizedOutputPath = FilenameUtils.normalize(outputPath, true);
        if (generatedDir == null || normalizedOutputPath == null
                || !normalizedOutputPath.startsWith(generatedDir)
                || normalizedOutputPath.length() == generatedDir.length()) {
            throw new IOException("Generated file name outside generated directory: "
                    + generatedPolicy.fileName);
        }

        // The file is written at the path as built, after the normalized form has passed the
        // check.
        repo.fs().writeFile(outputPath, generatedPolicy.script);
        System.out.println("Script written to '" + outputPath + "'");
    }

    /**
     * Runs backend tests for one logic, or for all logic files with test data, and saves the
     * script and results in the repository.
     */
    @CommandLine.Command(
            name = "test",
            description = "Run tests for a policy",
            mixinStandardHelpOptions = true,
            versionProvider = RepoManagerVersion.class
    )
    void test(
            @CommandLine.Parameters(
                    index = "0", paramLabel = "id",
                    description = "Policy ID, Logic ID or 'all'"
            ) String idIn
    ) throws IOException, GeneralSecurityException, ProfileException, DirException {

        Repo repo = new Repo(mainCommand.getRepositoryPath());
        ProfileService profileService =
                new ProfileService(mainCommand.getConfigPath(), mainCommand.getBackend());
        Profile profile = profileService.refreshSessionToken(false);

        // The comparison ignores case, so "ALL" also selects every logic; an ID that is literally
        // "all" cannot be tested as a single policy.
        if ("all".equalsIgnoreCase(idIn)) {
            // Parses the whole repository and processes it with three empty Changes objects before
            // reading the flag map, the same order SectionsCommand uses.
            repo.parseRoot();
            repo.processParsed(new Repo.Changes(), new Repo.Changes(), new Repo.Changes());
            final Collection<AnyInfo> anyInfos = repo.getFlaggedInfo().get(Flag.LOGIC_WITH_TEST_DATA);
            for (AnyInfo anyInfo : anyInfos) {
                // The cast sits inside the try, so a non-logic entry is reported like any other
                // failure instead of ending the loop.
                try {
                    LogicInfo logic = (LogicInfo) anyInfo;
                    // Minimal output lets a logic whose results are already marked successful be
                    // skipped.
                    testPolicy(repo, profile, logic, true);
                } catch (Exception e) {
                    // Only the message is printed and the loop goes on; the command itself still
                    // returns normally.
                    System.out.println("Test execution failed: " + e.getMessage());
                }
            }
        } else {
            var parsedId = new ParsedId(idIn);
            System.out.println(parsedId.message);

            LogicInfo logic = repo.parseAndProcessLogic(parsedId.logicPath);

            testPolicy(repo, profile, logic, false);
        }
    }

    /**
     * Shared by both test modes: sends the bundle for execution, writes the executed script and a
     * YAML results snapshot, and, unless minimalOutput is set, prints a field-by-field report.
     */
    private void testPolicy(
            Repo repo,
            Profile profile,
            LogicInfo logic,
            boolean minimalOutput
    ) throws IOException {
        List<RepoFile> generationBundle = logic.getGenerationBundle();

        if (minimalOutput) {
            // The skip applies only in minimal mode; testing a single ID always reruns the tests.
            if (logic.getFlags().contains(Flag.LOGIC_TEST_RESULTS_SUCCESS)) {
                System.out.println("Testing results up-to-date for logic " + logic.getPath() + " Skipping.");
                return;
            }
            System.out.println("Testing logic: " + logic.getPath());
        } else {
            System.out.println("Generation bundle:");
            generationBundle.forEach(f -> System.out.println("- " + f.getPath()));
            System.out.println();
        }

        String logicPath = logic.getPath();
        // The parent policy supplies the directory where the script is written and the policy
        // field of the results.
        PolicyInfo policy = repo.getParent(logic, PolicyInfo.class);
        String policyPath = policy.getPath();

        TestExecutionResponse result = Api.compliancePoliciesExecuteTests(
                mainCommand.getBackend(),
                profile.getSessionToken(),
                logicPath,
                generationBundle.stream()
                        .collect(Collectors.toMap(RepoFile::getPath, RepoFile::getContent))
        );

        // The file name is fixed, so each run overwrites the previous executed script for this
        // policy.
        String scriptPath = policyPath + "/" + Paths.GENERATED_DIR_NAME + "/executed_test.sql";

        repo.fs().writeFile(scriptPath, result.script);

        if (!minimalOutput) {
            System.out.println("Script written to '" + scriptPath + "'");
        }

        // Results are written to a path derived from the logic YAML path, so each logic file has
        // its own results file.
        String resultsPath = Paths.logicYamlToTestResultsYaml(logicPath);

        // Each row stores expected and actual values side by side, and match is true only for the
        // exact string "MATCH". The execution time uses the system default zone.
        var testResults = new TestResults()
                .setPolicy(policyPath)
                .setLogic(logicPath)
                .setExecutionTime(ZonedDateTime.now())
                .setRows(result.resultRows.stream()
                        .map(r -> new TestResults.Row()
                                .setId(r.id)
                                .setMatch(r.match.equals("MATCH"))
                                .setStatus(new TestResults.Value(
                                        r.expectedStatus,
                                        r.actualStatus
                                ))
                                .setConditionIndex(new TestResults.Value(
                                        r.expectedConditionIndex,
                                        r.actualConditionIndex
                                ))
                                .setConditionText(new TestResults.Value(
                                        r.expectedConditionText,
                                        r.actualConditionText
                                ))
                                .setRuntimeError(new TestResults.Value(
                                        r.expectedRuntimeError,
                                        r.actualRuntimeError
                                ))
                        )
                        .collect(Collectors.toList())
                )
                .setUsedFiles(generationBundle.stream()
                        .map(f -> new TestResults.FileSnapshot()
                                .setPath(f.getPath())
                                .setMd5Hash(f.getMd5Hash())
                                .setContent(f.getContent())
                        )
                        .collect(Collectors.toList())
                )
                .setScript(result.script);

        repo.fs().writeFile(resultsPath,
                Mappers.YAML_MAPPER.writeValueAsString(testResults));

        if (!minimalOutput) {
            System.out.println("Results written to '" + resultsPath + "'");
            System.out.println();
            System.out.println("Results: ");
            System.out.println("========");

            // Starts true, so a response with no rows prints "All good!".
            boolean allMatch = true;
            for (TestExecutionResultRow r : result.resultRows) {
                System.out.println(r.id + ": " + r.match);
                // Matching rows show only the expected values, with the runtime error in
                // parentheses when it is not null.
                if ("MATCH".equals(r.match)) {
                    System.out.println("  " +
                            r.expectedConditionIndex + " " +
                            r.expectedStatus + " " +
                            r.expectedConditionText +
                            (r.expectedRuntimeError == null
                                    ? ""
                                    : (" (" + r.expectedRuntimeError + ")"))
                    );
                } else {
                    allMatch = false;

                    // Objects.equals treats two nulls as equal. Each of the four fields is
                    // compared and printed on its own, so the report shows which fields differ.
                    if (Objects.equals(r.actualConditionIndex, r.expectedConditionIndex)) {
                        System.out.println("  MATCH conditionIndex: " + r.actualConditionIndex);
                    } else {
                        System.out.println("  FAIL conditionIndex");
                        System.out.println("    actual  : " + r.actualConditionIndex);
                        System.out.println("    expected: " + r.expectedConditionIndex);
                    }
                    if (Objects.equals(r.actualStatus, r.expectedStatus)) {
                        System.out.println("  MATCH status: " + r.actualStatus);
                    } else {
                        System.out.println("  FAIL status");
                        System.out.println("    actual  : " + r.actualStatus);
                        System.out.println("    expected: " + r.expectedStatus);
                    }
                    if (Objects.equals(r.actualConditionText, r.expectedConditionText)) {
                        System.out.println("  MATCH conditionText: " + r.actualConditionText);
                    } else {
                        System.out.println("  FAIL conditionText");
                        System.out.println("    actual  : " + r.actualConditionText);
                        System.out.println("    expected: " + r.expectedConditionText);
                    }
                    if (Objects.equals(r.actualRuntimeError, r.expectedRuntimeError)) {
                        System.out.println("  MATCH runtimeError: " + r.actualRuntimeError);
                    } else {
                        System.out.println("  FAIL runtimeError");
                        System.out.println("    actual  : " + r.actualRuntimeError);
                        System.out.println("    expected: " + r.expectedRuntimeError);
                    }
                }
            }

            System.out.println();
            System.out.println(allMatch ? "All good!" : "TEST FAILED!");
        }


    }

    /**
     * Maps a user ID to a policy directory and a logic YAML path. The checks run in order: a logic
     * YAML, then a policy.yaml, then any other .yaml, .json or .md file in the policy directory,
     * and finally anything else, which is treated as the policy directory itself. The logic YAML
     * check must come before the generic ".yaml" test, or a logic file would be replaced by the
     * prod logic.
     */
    private static final class ParsedId {
        private final String message;
        private final String logicPath;
        private final String policyPath;

        private ParsedId(String idIn) {
            // Backslashes become forward slashes, so "p1\\x.logic.yaml" is handled as
            // "p1/x.logic.yaml" and then gets a leading slash, giving "/p1/x.logic.yaml".
            String id = FilenameUtils.separatorsToUnix(idIn);
            // Add heading slash
            if (!id.startsWith("/")) {
                id = "/" + id;
            }

            if (Paths.isLogicYaml(id)) {
                this.message = "Requested generation for *.logic.yaml: " + id;
                this.policyPath = Paths.fileInPolicyDirectoryToPolicyDirectory(id);
                this.logicPath = id;
            } else if (Paths.isPolicyYaml(id)) {
                this.message = "Requested generation for policy.yaml: " + id;
                this.policyPath = Paths.fileInPolicyDirectoryToPolicyDirectory(id);
                this.logicPath = Paths.policyDirectoryToProdLogicYaml(this.policyPath);
            } else if (
                    id.endsWith(".yaml") || id.endsWith(".json") || id.endsWith(".md")
            ) {
                this.message = "Requested generation for .yaml/.json/.md file in policy directory: " +
                        id;
                this.policyPath = Paths.fileInPolicyDirectoryToPolicyDirectory(id);
                this.logicPath = Paths.policyDirectoryToProdLogicYaml(this.policyPath);
            } else {
                // Consider id a policy directory and try to find prod logic
                this.message = "Requested generation for policy directory: " + id;
                // For example, "foo/bar" matches no extension, so policyPath becomes "/foo/bar"
                // and the logic path is that directory's prod logic YAML.
                this.policyPath = id;
                this.logicPath = Paths.policyDirectoryToProdLogicYaml(id);
            }
        }
    }
}
