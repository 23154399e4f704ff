/*
 * Runs the jobs that need no server on the TestRepo fixture, the way main runs them, and checks
 * the files they write or remove. These cover profiles in .ca/profiles.json, section exports,
 * internal import, type deletion, and doc generation, cleanup and watching. Each test gets its own
 * folder, which also serves as the home directory, so no state carries over.
 */
package com.ixdaren.ce.repomanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that work on the repository alone, each run as main runs it.
 */
class RepositoryJobsTest {

    @TempDir
    Path dir;

    private TestRepo repo;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("user.home", dir.toString());
        repo = new TestRepo(dir.resolve("repo"));
    }

    /**
     * The first profile added is active. A duplicate name or an unknown name is refused with an
     * error message. list marks the active profile and shows production or sandbox. Removing the
     * active profile makes the remaining one active.
     */
    @Test
    void authKeepsProfilesWithTheFirstOneActive() throws Exception {
        repo.run("auth", "add", "-n", "one", "-t", "t1");
        repo.run("auth", "add", "-n", "two", "-t", "t2", "--sandbox");
        assertTrue(repo.read(".ca/profiles.json").contains("\"t2\""));
        assertTrue(repo.run("auth", "add", "-n", "one", "-t", "t3").contains("ERROR: Profile 'one' already exists"));
        assertTrue(repo.run("auth", "list").contains("ACTIVE one (production)\n       two (sandbox)"));

        repo.run("auth", "activate", "-n", "two");
        assertTrue(repo.run("auth", "list").contains("ACTIVE two (sandbox)"));
        assertTrue(repo.run("auth", "activate", "-n", "none").contains("ERROR: Profile 'none' does not exist"));

        assertTrue(repo.run("auth", "remove", "-n", "two").contains("Active profile was changed to 'one'"));
        assertFalse(repo.read(".ca/profiles.json").contains("two"));
    }

    /**
     * In sections.csv each row gives id, name and level, then the same three for the parent;
     * /frameworks/cis/1/1.1 is level 3 under /frameworks/cis/1 at level 2. section-policies.csv
     * pairs each section with its policies. Policies also get a row for a root with an empty id,
     * name Root and level 0. The impossible policy /ce/gcp/iam gets no row at all.
     */
    @Test
    void sectionsExportMapsEachPolicyToItsSectionsAndTheRoot() throws Exception {
        final Path out = dir.resolve("export");
        repo.run("sections", "export", "-o", out.toString());

        assertTrue(Files.readString(out.resolve("sections.csv"))
                .contains("/frameworks/cis/1/1.1,1.1 Public access,3,/frameworks/cis/1,1 Networking,2"));
        final String mappings = Files.readString(out.resolve("section-policies.csv"));
        assertTrue(mappings.contains("/frameworks/cis/1/1.1,1.1 Public access,3,/ce/aws/ec2,EC2 instance is public"));
        assertTrue(mappings.contains("\"\",Root,0,/ce/aws/s3,S3 bucket versioning is off"));
        assertFalse(mappings.contains("/ce/gcp/iam"));

        // JSONL writes one JSON object per line, with camelCase keys.
        repo.run("sections", "export", "-o", out.toString(), "-f", "JSONL");
        assertTrue(Files.readString(out.resolve("section-policies.jsonl")).contains(
                "{\"sectionId\":\"/frameworks/cis/2\",\"sectionName\":\"2 Storage\",\"sectionLevel\":2,"
                        + "\"policyId\":\"/ce/aws/s3\",\"policyName\":\"S3 bucket versioning is off\"}"));

        // TDF keeps the .csv file name but separates values with tabs.
        repo.run("sections", "export", "-o", out.toString(), "-f", "TDF");
        assertTrue(Files.readString(out.resolve("sections.csv")).contains("/frameworks/cis/2\t2 Storage\t2\t"));
    }

    /**
     * Import reads rules, controls and frameworks from internal/import/dec. It writes each rule
     * with its attributes as YAML, and each section under frameworks/<framework>/<section> listing
     * its id. internal-rule-sections.json maps control dec-z-1 to section dec-b-1, which the
     * control references, and internal-id-map.json maps ids to repository paths.
     */
    @Test
    void internalImportWritesRulesAndSectionsAndReusesThemOnTheNextRun() throws Exception {
        repo.file("internal/import/dec/rules.json", "[{\"id\": \"dec-x-1\", \"name\": \"Owners are internal\","
                + " \"description\": \"d\", \"code\": [{\"type\": \"SQL\", \"text\": \"SELECT 1\"}],"
                + " \"references\": [\"dec-z-1\"], \"attributes\": {\"severity\": \"high\"}}]");
        repo.file("internal/import/dec/controls.json", "[{\"id\": \"dec-z-1\", \"name\": \"Control\","
                + " \"description\": \"c\", \"code\": [], \"references\": [\"dec-b-1\"]}]");
        repo.file("internal/import/dec/frameworks.json", "[{\"id\": \"dec-a-1\", \"name\": \"Internal\","
                + " \"sections\": [{\"id\": \"dec-b-1\", \"name\": \"Identity\"}]}]");

        repo.run("internal", "import");
        assertTrue(repo.read("internal/rules/dec/dec-x-1.yaml").contains("severity: \"high\""));
        assertTrue(repo.read("frameworks/Internal/Identity/section.yaml").contains("- \"dec-b-1\""));
        assertTrue(repo.read("internal-rule-sections.json").contains("\"dec-z-1\" : [ \"dec-b-1\" ]"));
        assertTrue(repo.read("internal-id-map.json").contains("\"dec-b-1\" : \"/frameworks/Internal/Identity\""));

        // On the second run the section id is already in the map, so its path is reused instead of
        // a folder named by framework name and id.
        assertTrue(repo.run("internal", "import").contains("Section dec-b-1 already exists here /frameworks/Internal/Identity"));
        assertFalse(repo.exists("frameworks/Internal dec-a-1"));

        // A policy that lists dec-x-1 as similar gets links, three levels up, to the rule page and
        // to the Identity section page.
        repo.file("ce/gcp/iam/policy.yaml", "names: {contextual: Owners, full: External owners}\n"
                + "similarPolicies: {internal: [dec-x-1]}\n");
        repo.run("docs", "generate");
        final String page = repo.read("ce/gcp/iam/policy.gen.md");
        assertTrue(page.contains("[Owners are internal](../../../internal/rules/dec/dec-x-1.gen.md)"), page);
        assertTrue(page.contains("[Identity](../../../frameworks/Internal/Identity/section.gen.md)"), page);
    }

    /**
     * Deletion removes type.json and type.gen.md. A folder left empty, like Account, goes too; the
     * instance folder stays because its extracts file remains.
     */
    @Test
    void typesDeleteRemovesTypeFilesAndWhatIsLeftEmpty() throws Exception {
        repo.file("types/Account/type.json", "{\"apiName\": \"Account\"}");
        repo.file("types/CA10__CaAwsInstance__c/type.json", "{\"apiName\": \"CA10__CaAwsInstance__c\"}");
        repo.file("types/CA10__CaAwsInstance__c/type.gen.md", "generated");

        repo.run("types", "delete");

        assertFalse(repo.exists("types/Account"));
        assertFalse(repo.exists("types/CA10__CaAwsInstance__c/type.json"));
        assertFalse(repo.exists("types/CA10__CaAwsInstance__c/type.gen.md"));
        assertTrue(repo.exists("types/CA10__CaAwsInstance__c/object.extracts.yaml"));
    }

    @Test
    void docsGenerateWritesPagesListsIndexesAndObsidianConfig() throws Exception {
        // The similar-policy entries under awsTrustedAdvisor print as "checkId (name)" and those
        // under awsSecurityHub by name alone, each linked to its url.
        repo.file("ce/aws/s3/policy.yaml", "names: {contextual: Versioning, full: S3 bucket versioning is off}\n"
                + "similarPolicies: {awsTrustedAdvisor: [{checkId: R365s2Qddf, name: S3 Versioning, url: 'https://ta/s3'}],"
                + " awsSecurityHub: [{name: S3.14 Versioning, url: 'https://sh/s3.14'}]}\n");
        // "state" is also declared in object.extracts.yaml of the same type, so the type is
        // expected in the extract-name-collision list.
        repo.file("types/CA10__CaAwsInstance__c/more.extracts.yaml", "extracts: [{name: state}]\n");
        repo.run("docs", "generate");

        for (String page : List.of("ce/folder.gen.md", "ce/aws/folder.gen.md", "ce/aws/ec2/policy.gen.md",
                "ce/aws/ec2/prod.logic.yaml.gen.md", "ce/aws/ec2/test-data.json.gen.md",
                "types/CA10__CaAwsInstance__c/object.extracts.yaml.gen.md", "types/CA10__CaAwsInstance__c/type.gen.md",
                "frameworks/cis/1/1.1/section.gen.md", "frameworks/index.gen.md", "types/index.gen.md",
                "lists/index.gen.md", "lists/impossible-policy.gen.md", "index.gen.md")) {
            assertTrue(repo.exists(page), page);
        }
        final String policy = repo.read("ce/aws/ec2/policy.gen.md");
        // Policy pages open with YAML front matter whose title is the mark plus the contextual
        // name; frameworks show as a chain of section links.
        assertTrue(policy.startsWith("---\ntitle: \"📝 Public"), policy);
        assertTrue(policy.contains("| 💼 [CIS](../../../frameworks/cis/section.gen.md) &rarr; 💼 [1.1 Public access]"), policy);
        assertTrue(repo.read("ce/aws/folder.gen.md").contains("| :-- | --: | :-- |"));
        final String similar = repo.read("ce/aws/s3/policy.gen.md");
        assertTrue(similar.contains("  - [R365s2Qddf (S3 Versioning)](https://ta/s3)\n"), similar);
        assertTrue(similar.contains("  - [S3.14 Versioning](https://sh/s3.14)\n"), similar);
        assertTrue(repo.read("lists/index.gen.md").contains("| 🟢 [Impossible policy](impossible-policy.gen.md) | 1 |"));
        assertTrue(repo.read("lists/extract-name-collision.gen.md")
                .contains("[CA10__CaAwsInstance__c](../types/CA10__CaAwsInstance__c/type.gen.md)"));
        // The single impossible policy is counted in the lists index, and its list page has no
        // Types section.
        assertFalse(repo.read("lists/impossible-policy.gen.md").contains("## Types"));
        final String pluginId = "obsidian-front-matter-title-plugin";
        assertTrue(repo.read(".obsidian/community-plugins.json").contains("\"" + pluginId + "\""));
        assertTrue(repo.read(".obsidian/plugins/" + pluginId + "/manifest.json").contains("\"id\": \"" + pluginId + "\""));
        assertTrue(repo.exists(".obsidian/plugins/" + pluginId + "/main.js"));
    }

    /**
     * Cleanup removes every .gen.md, the lists folder and each .generated folder, but keeps
     * .obsidian unless -c is given. Source files stay either way.
     */
    @Test
    void docsCleanupDeletesGeneratedFilesAndWithConfigObsidian() throws Exception {
        repo.run("docs", "generate");
        repo.file("ce/aws/ec2/.generated/debug.sql", "SELECT 1");

        repo.run("docs", "cleanup");
        try (Stream<Path> files = Files.walk(repo.root)) {
            assertEquals(List.of(), files.filter(f -> f.toString().endsWith(".gen.md")).toList());
        }
        assertFalse(repo.exists("lists"));
        assertFalse(repo.exists("ce/aws/ec2/.generated"));
        assertTrue(repo.exists(".obsidian"));

        repo.run("docs", "cleanup", "-c");
        assertFalse(repo.exists(".obsidian"));
        assertTrue(repo.exists("ce/aws/ec2/policy.yaml"));
    }

    @Test
    void docsWatchRewritesThePageOfAnEditedPolicyOrFolder() throws Exception {
        // A daemon thread cannot keep the JVM running if the watch fails to stop.
        final Thread watch = new Thread(() -> repo.run("docs", "generate", "--watch"));
        watch.setDaemon(true);
        watch.start();
        try {
            // index.gen.md marks the end of the first full generation; the pause then gives the
            // watcher time to settle before files change.
            waitFor(() -> repo.exists("index.gen.md"));
            Thread.sleep(2000);
            // A burst of changes overflows the events of a directory
            final Path note = repo.root.resolve("ce/aws/ec2/note.md");
            Files.writeString(note, "");
            for (int i = 0; i < 20000; i++) {
                Files.move(note, note.resolveSibling("moved.md"));
                Files.move(note.resolveSibling("moved.md"), note);
            }
            Thread.sleep(2000);
            // The policy page must be rewritten after the burst, so the watch keeps working once
            // its event queue has overflowed.
            repo.file("ce/aws/s3/policy.yaml", "names: {contextual: Versioning, full: Versioning is disabled}\n");
            waitFor(() -> repo.read("ce/aws/s3/policy.gen.md").contains("# 📝 Versioning is disabled"));
            // A folder whose children are folders is processed again
            repo.file("ce/folder.yaml", "names: {contextual: CE, full: Compliance Engine renamed}\n");
            waitFor(() -> repo.read("ce/folder.gen.md").contains("# 📁 Compliance Engine renamed"));
        } finally {
            // Interrupting is how the watch is stopped; join waits up to 5 s for it to end.
            watch.interrupt();
            watch.join(5000);
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), and then asserts once more, so a timeout
     * fails as an assertion. A check that throws ends the wait at once with its exception.
     */
    private static void waitFor(final Check check) throws Exception {
        for (int i = 0; i < 100 && !check.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(check.holds());
    }

    /**
     * Unlike BooleanSupplier, it may throw, so checks can call repo.read directly.
     */
    private interface Check {
        boolean holds() throws Exception;
    }
}
