/*
 * Builds the Repo model straight from the TestRepo fixture files and checks the Flag sets on
 * policies, logics and extracts files. It also checks the placeholder infos made for missing
 * sections or rules, and the errors for references that cannot be resolved. Each call to processed
 * parses the files again, so a test edits files between calls to watch the flags change.
 */
package com.ixdaren.ce.repomanager.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaren.ce.repomanager.Mappers;
import com.ixdaren.ce.repomanager.TestRepo;
import com.ixdaren.ce.repomanager.model.TestResults;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The flags and checks that the jobs rest on, read off the repository as the jobs read it.
 */
class RepositoryRulesTest {

    @TempDir
    Path dir;

    private TestRepo files;

    @BeforeEach
    void setUp() throws Exception {
        // Here the fixture root is the test folder itself, not a repo subfolder.
        files = new TestRepo(dir);
    }

    /**
     * parseRoot must come first; processParsed, given three empty Repo.Changes, then works on what
     * was parsed.
     */
    private Repo processed() throws Exception {
        final Repo repo = new Repo(dir);
        repo.parseRoot();
        repo.processParsed(new Repo.Changes(), new Repo.Changes(), new Repo.Changes());
        return repo;
    }

    /**
     * Picks the first info of the class whose path equals the given one; orElseThrow fails the
     * test if no info has that path. Policy paths are folder paths, and logic and extracts paths
     * are file paths.
     */
    private static Set<Flag> flags(final Repo repo, final Class<? extends AnyInfo> infoClass, final String path) {
        return repo.getInfos(infoClass).stream().filter(i -> i.getPath().equals(path)).findFirst().orElseThrow().getFlags();
    }

    @Test
    void policyFlagsFollowItsLogicAndFiles() throws Exception {
        // A logic beside an impossible policy adds IMPOSSIBLE_POLICY_WITH_LOGIC to /ce/gcp/iam.
        files.file("ce/gcp/iam/wip.logic.yaml", "inputObject: X\nconditions: []\notherwise: {status: COMPLIANT, currentStateMessage: ok}\n");
        files.file("ce/gcp/unit/policy.yaml", "names: {contextual: U, full: Unit}\n");
        // A policy whose only logic is a unit-test logic gets UNIT_TEST_POLICY and nothing else.
        files.file("ce/gcp/unit/unit-test.logic.yaml", "inputObject: X\nconditions: []\notherwise: {status: COMPLIANT, currentStateMessage: ok}\n");
        files.file("ce/gcp/none/policy.yaml", "names: {contextual: N, full: None}\n");
        files.file("ce/gcp/none/todo.md", "later\n");
        final Repo repo = processed();

        assertEquals(Set.of(Flag.PRODUCTION_POLICY, Flag.POLICY_WITH_TYPE, Flag.POLICY_WITH_CATEGORIES),
                flags(repo, PolicyInfo.class, "/ce/aws/ec2"));
        assertTrue(flags(repo, PolicyInfo.class, "/ce/gcp/iam").containsAll(
                Set.of(Flag.IMPOSSIBLE_POLICY, Flag.IMPOSSIBLE_POLICY_WITH_LOGIC, Flag.POLICY_WITHOUT_DESCRIPTION)));
        assertEquals(Set.of(Flag.UNIT_TEST_POLICY), flags(repo, PolicyInfo.class, "/ce/gcp/unit"));
        assertTrue(flags(repo, PolicyInfo.class, "/ce/gcp/none").containsAll(
                Set.of(Flag.POLICY_WITHOUT_ANY_LOGIC, Flag.POLICY_WITH_TODO, Flag.POLICY_WITHOUT_TYPE)));
        assertEquals(Set.of(Flag.WIP_POLICY, Flag.POLICY_WITHOUT_DESCRIPTION, Flag.POLICY_WITHOUT_REMEDIATION,
                Flag.POLICY_WITHOUT_TYPE, Flag.POLICY_WITHOUT_CATEGORIES), flags(repo, PolicyInfo.class, "/ce/aws/s3"));
        // Logics without imports or test data are flagged for each lack.
        assertEquals(Set.of(Flag.UNIT_TEST_LOGIC, Flag.LOGIC_WITHOUT_TEST_DATA), flags(repo, LogicInfo.class, "/ce/gcp/unit/unit-test.logic.yaml"));
        assertEquals(Set.of(Flag.LOGIC_WITHOUT_EXTRACTS, Flag.LOGIC_WITHOUT_TEST_DATA), flags(repo, LogicInfo.class, "/ce/aws/s3/wip.logic.yaml"));
    }

    @Test
    void logicTestResultsAreMissingSuccessfulFailedOrStale() throws Exception {
        final String logic = "/ce/aws/ec2/prod.logic.yaml";
        Repo repo = processed();
        // A logic with extracts and test data but no results file is flagged as missing results;
        // the extracts file it uses gets no flags.
        assertEquals(Set.of(Flag.LOGIC_WITH_EXTRACTS, Flag.LOGIC_WITH_TEST_DATA, Flag.LOGIC_TEST_RESULTS_MISSING),
                flags(repo, LogicInfo.class, logic));
        assertEquals(Set.of(), flags(repo, ExtractsInfo.class, "/types/CA10__CaAwsInstance__c/object.extracts.yaml"));

        // Snapshots the path, MD5 hash and content of each file in the generation bundle, with one
        // matching row, so stored results agree with the files.
        final TestResults results = new TestResults().setRows(List.of(new TestResults.Row().setMatch(true)))
                .setUsedFiles(repo.getInfos(LogicInfo.class).stream().filter(l -> l.getPath().equals(logic)).findFirst()
                        .orElseThrow().getGenerationBundle().stream()
                        .map(f -> new TestResults.FileSnapshot(f.getPath(), f.getMd5Hash(), f.getContent()))
                        .collect(Collectors.toList()));
        files.file("ce/aws/ec2/prod.test-results.yaml", Mappers.YAML_MAPPER.writeValueAsString(results));
        assertTrue(flags(processed(), LogicInfo.class, logic).contains(Flag.LOGIC_TEST_RESULTS_SUCCESS));

        // The same snapshot with a non-matching row gives FAIL.
        results.getRows().get(0).setMatch(false);
        files.file("ce/aws/ec2/prod.test-results.yaml", Mappers.YAML_MAPPER.writeValueAsString(results));
        assertTrue(flags(processed(), LogicInfo.class, logic).contains(Flag.LOGIC_TEST_RESULTS_FAIL));

        // Editing test-data.json after the snapshot makes the results stale.
        files.file("ce/aws/ec2/test-data.json", "[]");
        assertTrue(flags(processed(), LogicInfo.class, logic).contains(Flag.LOGIC_TEST_RESULTS_STALE));
    }

    @Test
    void unusedExtractsAreFlagged() throws Exception {
        files.file("types/Account/unused.extracts.yaml", "extracts: [{name: x}]\n");
        // An extracts file that no logic imports gets only NOT_USED_EXTRACTS_FILE.
        assertEquals(Set.of(Flag.NOT_USED_EXTRACTS_FILE), flags(processed(), ExtractsInfo.class, "/types/Account/unused.extracts.yaml"));
    }

    /**
     * Missing targets become infos that are not available and print as "(<kind>) <path>". The
     * section uses the mapped path, and the rule uses the path from internal-id-map.json.
     */
    @Test
    void aSectionOrRuleWithoutItsYamlIsNamedByItsPath() throws Exception {
        files.file("internal-id-map.json", "{\"dec-x-1\": \"/internal/rules/dec/dec-x-1.yaml\"}");
        files.file("internal-rule-sections.json", "{\"dec-x-1\": []}");
        files.file("ce/aws/s3/policy.yaml", "names: {contextual: V, full: V}\nframeworkMappings: [/frameworks/gone]\n"
                + "similarPolicies: {internal: [dec-x-1]}\n");
        final Repo repo = processed();
        assertEquals("(Section) /frameworks/gone", repo.getInfos(SectionInfo.class).stream()
                .filter(i -> !i.isAvailable()).findFirst().orElseThrow().toString());
        assertEquals("(Internal Rule) /internal/rules/dec/dec-x-1.yaml",
                repo.getInfos(InternalRuleInfo.class).iterator().next().toString());
    }

    @Test
    void aPolicyMappingAMissingFrameworkOrRuleIsRefused() throws Exception {
        // The path exists but holds no section.yaml, so mapping to it fails processing with a
        // RuntimeException.
        files.file("internal/notes/readme.txt", "not a section");
        files.file("ce/aws/s3/policy.yaml", "names: {contextual: V, full: V}\nframeworkMappings: [/internal/notes]\n");
        final RuntimeException missingSection = assertThrows(RuntimeException.class, this::processed);
        assertTrue(missingSection.getMessage().contains("references framework that is not available in the repo /internal/notes"));

        // An internal id absent from the id map also fails processing.
        files.file("ce/aws/s3/policy.yaml", "names: {contextual: V, full: V}\nsimilarPolicies: {internal: [dec-x-9]}\n");
        final RuntimeException missingRule = assertThrows(RuntimeException.class, this::processed);
        assertTrue(missingRule.getMessage().contains("Can't find internal rule path for dec-x-9"));
    }
}
