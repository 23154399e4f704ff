/*
 * Runs each job that talks to the compliance API the way main runs it, through TestRepo, against a
 * ComplianceApiStub HTTP server on a free local port. The test checks what the job printed, its
 * error output and the files it left in the repository. setUp builds the repository and writes two
 * schema files and four type descriptions for the server to serve, then starts the server;
 * tearDown stops it. Every call goes through api, which adds --backend with the current server
 * URL. Jobs that need a session first get a profile from signIn.
 */
package com.ixdaren.ce.repomanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ComplianceApiStub;

/**
 * The jobs that call the compliance API, each run as main runs it against the stand-in server.
 */
class ApiJobsTest {

    /**
     * JUnit makes a fresh folder for each test; it holds the repository under repo, the schema and
     * type files under schemas and types, and serves as the home directory.
     */
    @TempDir
    Path dir;

    private TestRepo repo;
    private ComplianceApiStub stub;
    /**
     * Base URL handed to every job; fileNamesOutsideTheirFolderAreRefused points it at its own
     * server before calling api.
     */
    private String backend;

    @BeforeEach
    void setUp() throws Exception {
        // Points user.home at the test folder, so any path the tool resolves from the home
        // directory stays inside this test's folder.
        System.setProperty("user.home", dir.toString());
        repo = new TestRepo(dir.resolve("repo"));
        // schemaUpdateWritesTheSchemaFiles compares the copies written into the repository against
        // these exact strings.
        final Path schemas = Files.createDirectories(dir.resolve("schemas"));
        Files.writeString(schemas.resolve("logic.schema.json"), "{\"title\": \"logic\"}");
        Files.writeString(schemas.resolve("policy.schema.json"), "{\"title\": \"policy\"}");
        final Path types = Files.createDirectories(dir.resolve("types"));
        // The server serves these four types. The related list of Account points at
        // CA10__CaAwsInstance__c through CA10__account__c, and the Account page is expected to
        // show that list. The instance type has a plain Name field, a managed CA10__ip__c field
        // and a lookup to Account. typesImportWritesTheRequestedTypes expects presets to pick
        // among these types and --exclude-custom-fields to keep Name and drop CA10__ip__c.
        Files.writeString(types.resolve("a.json"), "{\"apiName\": \"Account\", \"label\": \"Account\", \"fields\": [],"
                + " \"relatedLists\": [{\"relatedListApiName\": \"Instances\", \"type\": {\"apiName\": \"CA10__CaAwsInstance__c\"},"
                + " \"foreignKeyApiName\": \"CA10__account__c\"}]}");
        Files.writeString(types.resolve("b.json"), "{\"apiName\": \"Account__History\", \"label\": \"History\", \"fields\": []}");
        Files.writeString(types.resolve("c.json"), "{\"apiName\": \"CA10__CaAwsAccount__c\", \"label\": \"AWS Account\", \"fields\": []}");
        Files.writeString(types.resolve("d.json"), "{\"apiName\": \"CA10__CaAwsInstance__c\", \"label\": \"EC2 Instance\", \"fields\": ["
                + "{\"apiName\": \"Name\", \"label\": \"Name\", \"type\": {\"descriptive\": \"Text(80)\"}},"
                + "{\"apiName\": \"CA10__ip__c\", \"label\": \"IP\", \"type\": {\"descriptive\": \"Text(40)\"}, \"managed\": true},"
                + "{\"apiName\": \"CA10__account__c\", \"label\": \"Owner\", \"type\": {\"descriptive\": \"Lookup\"},"
                + " \"lookup\": {\"apiName\": \"CA10__account__r\", \"types\": [{\"apiName\": \"Account\"}]}}]}");
        // Port 0 lets the server take any free port, which stub.port() then reports.
        stub = ComplianceApiStub.start(0, schemas, types);
        backend = "http://localhost:" + stub.port();
    }

    @AfterEach
    void tearDown() {
        stub.stop();
    }

    private String api(final String... args) {
        final String[] all = new String[args.length + 2];
        all[0] = "--backend";
        all[1] = backend;
        System.arraycopy(args, 0, all, 2, args.length);
        return repo.run(all);
    }

    /**
     * Adds profile "one" with token "oauth". Because it is the only profile, it is active, and the
     * server issues sessions for it.
     */
    private void signIn() {
        api("auth", "add", "-n", "one", "-t", "oauth");
    }

    @Test
    void refreshSessionStoresANewSessionOrPrintsWhyNot() throws Exception {
        // With no profile yet, the job reports the error on standard output.
        assertTrue(api("auth", "refresh-session").contains("ERROR: No active profile"));

        signIn();
        // The check stops at the first digits of the expiry, so any expiry time the server sends
        // passes.
        assertTrue(api("auth", "refresh-session").contains("Session token refreshed. Expires at 20"));
        // The token saved in the profiles file must be 36 characters of hex digits and hyphens,
        // the shape of a UUID string.
        assertTrue(repo.read(".ca/profiles.json").matches("(?s).*\"sessionToken\" : \"[-0-9a-f]{36}\".*"));

        // --active makes this blank-token profile the active one. The server refuses it, and the
        // message must carry both the HTTP status and the server's reason.
        api("auth", "add", "-n", "blank", "-t", " ", "--active");
        final String refused = api("auth", "refresh-session");
        assertTrue(refused.contains("ERROR: 403 Forbidden") && refused.contains("OAuth token refused"), refused);
    }

    @Test
    void sessionJobsNeedAnActiveProfileAndASessionTheServerIssued() throws Exception {
        api("types", "import", "-t", "Account");
        // A job that needs a session fails with a non-zero exit code, and the reason goes to error
        // output.
        assertNotEquals(0, repo.exitCode);
        assertTrue(repo.err.contains("No active profile"), repo.err);

        signIn();
        // Fills the empty session fields with a token the server never issued and a far-off
        // expiry, so the tool uses the token as it stands. The server must refuse it with 403, and
        // nothing may be written under types/Account.
        repo.file(".ca/profiles.json", repo.read(".ca/profiles.json")
                .replace("\"sessionToken\" : null", "\"sessionToken\" : \"forged\"")
                .replace("\"expiresAt\" : null", "\"expiresAt\" : \"2999-01-01T00:00:00Z\""));
        api("types", "import", "-t", "Account");
        assertTrue(repo.err.contains("403 Forbidden") && repo.err.contains("Session token refused"), repo.err);
        assertFalse(repo.exists("types/Account"));
    }

    @Test
    void schemaUpdateWritesTheSchemaFiles() throws Exception {
        // Runs without signIn, so fetching the schemas needs no profile.
        assertTrue(api("schema", "update").contains("Schemas updated."));
        assertEquals("{\"title\": \"policy\"}", repo.read("schema/policy.schema.json"));
        assertEquals("{\"title\": \"logic\"}", repo.read("schema/logic.schema.json"));
    }

    @Test
    void policiesGenerateWritesTheScriptOfEachKind() throws Exception {
        signIn();
        // The logic is named here by its policy folder, without a leading slash. The printed
        // bundle lists the policy, its logic and the extracts file that the logic imports.
        final String printed = api("policies", "generate", "DEBUG", "ce/aws/ec2");
        assertTrue(printed.contains("Generation bundle:\n- /ce/aws/ec2/policy.yaml\n- /ce/aws/ec2/prod.logic.yaml\n"), printed);
        assertTrue(printed.contains("- /types/CA10__CaAwsInstance__c/object.extracts.yaml\n"), printed);
        // Naming the policy.yaml resolves to the same prod.logic.yaml, as the header of test.sql
        // shows; a logic file can also be named directly.
        api("policies", "generate", "TEST", "/ce/aws/ec2/policy.yaml");
        api("policies", "generate", "CAPTURE_TEST_DATA", "/ce/aws/s3/wip.logic.yaml");

        // Each kind writes <kind in lower case>.sql into .generated beside the logic, so
        // CAPTURE_TEST_DATA gives capture_test_data.sql.
        final String debug = repo.read("ce/aws/ec2/.generated/debug.sql");
        assertTrue(debug.startsWith("-- DEBUG script for /ce/aws/ec2/prod.logic.yaml\n-- input object: CA10__CaAwsInstance__c\n"), debug);
        assertTrue(repo.read("ce/aws/ec2/.generated/test.sql").startsWith("-- TEST script for /ce/aws/ec2/prod.logic.yaml"));
        assertTrue(repo.read("ce/aws/s3/.generated/capture_test_data.sql").contains("-- input object: CA10__CaAwsS3Bucket__c"));
    }

    @Test
    void policiesTestWritesResultsAndTestsAllThatAreNotUpToDate() throws Exception {
        signIn();
        // Expected and actual values for i-1 agree, so the row prints MATCH and the run ends with
        // "All good!". The job also keeps the executed script and writes prod.test-results.yaml
        // beside the logic, naming the logic it tested.
        String printed = api("policies", "test", "ce/aws/ec2");
        assertTrue(printed.contains("i-1: MATCH\n  otherwise COMPLIANT otherwise\n"), printed);
        assertTrue(printed.endsWith("All good!\n"), printed);
        assertTrue(repo.read("ce/aws/ec2/.generated/executed_test.sql").startsWith("-- TEST script"));
        assertTrue(repo.read("ce/aws/ec2/prod.test-results.yaml").contains("logic: \"/ce/aws/ec2/prod.logic.yaml\""));

        // The server still answers COMPLIANT at otherwise for the row. That fails status and
        // conditionIndex while conditionText still matches, and the whole run prints "TEST
        // FAILED!".
        repo.file("ce/aws/ec2/test-data.json", "[{\"id\": \"i-2\", \"expectedStatus\": \"INCOMPLIANT\","
                + " \"expectedConditionIndex\": \"0\", \"expectedConditionText\": \"otherwise\"}]");
        printed = api("policies", "test", "/ce/aws/ec2/prod.logic.yaml");
        assertTrue(printed.contains("i-2: FAIL\n  FAIL conditionIndex\n    actual  : otherwise\n    expected: 0\n"
                + "  FAIL status\n    actual  : COMPLIANT\n    expected: INCOMPLIANT\n  MATCH conditionText: otherwise\n"), printed);
        assertTrue(printed.endsWith("TEST FAILED!\n"), printed);

        // Editing the test data again leaves the stored results older than the files, which the
        // logic page marks orange. The first "test all" retests the logic; the second finds its
        // results current and skips it. After that, the page turns green and the logic appears in
        // the success list.
        repo.file("ce/aws/ec2/test-data.json", "[{\"id\": \"i-3\", \"expectedStatus\": \"COMPLIANT\","
                + " \"expectedConditionIndex\": \"otherwise\", \"expectedConditionText\": \"otherwise\"}]");
        repo.run("docs", "generate");
        assertTrue(repo.read("ce/aws/ec2/prod.logic.yaml.gen.md").contains("## Test Results 🟠"));
        assertTrue(api("policies", "test", "all").contains("Testing logic: /ce/aws/ec2/prod.logic.yaml"));
        assertTrue(api("policies", "test", "all").contains("Testing results up-to-date for logic /ce/aws/ec2/prod.logic.yaml Skipping."));
        repo.run("docs", "generate");
        assertTrue(repo.read("ce/aws/ec2/prod.logic.yaml.gen.md").contains("## Test Results 🟢"));
        assertTrue(repo.read("lists/logic-test-success.gen.md").contains("prod.logic.yaml"));
    }

    @Test
    void typesImportWritesTheRequestedTypes() throws Exception {
        // Runs before signIn: a missing -p or -t is reported before any profile is needed.
        assertTrue(api("types", "import").contains("You need to specify at least one preset (-p / --preset) or type (-t / --type)"));
        signIn();

        // Each preset brings in only part of the types: STANDARD brings Account without its
        // history type, and REFERENCED brings the instance type without the account type.
        // CLOUDAWARE and EXTRA, given as two -p options, bring in the rest.
        api("types", "import", "-p", "STANDARD");
        assertTrue(repo.exists("types/Account/type.json"));
        assertFalse(repo.exists("types/Account__History/type.json"));
        api("types", "import", "-p", "REFERENCED");
        assertTrue(repo.exists("types/CA10__CaAwsInstance__c/type.json"));
        assertFalse(repo.exists("types/CA10__CaAwsAccount__c/type.json"));
        api("types", "import", "-p", "CLOUDAWARE", "-p", "EXTRA");
        assertTrue(repo.exists("types/CA10__CaAwsAccount__c/type.json"));
        assertTrue(repo.exists("types/Account__History/type.json"));

        api("types", "import", "-t", "CA10__CaAwsInstance__c", "--exclude-custom-fields");
        final String type = repo.read("types/CA10__CaAwsInstance__c/type.json");
        assertTrue(type.contains("\"Name\"") && !type.contains("CA10__ip__c"), type);

        // Importing again without the flag writes the full type.json back, so the generated page
        // shows CA10__ip__c again.
        api("types", "import", "-t", "CA10__CaAwsInstance__c");
        repo.run("docs", "generate");
        final String page = repo.read("types/CA10__CaAwsInstance__c/type.gen.md");
        // Managed fields get the lock mark. A lookup shows the field and relationship names and
        // links each target type's page. The Account page lists the related list with its name and
        // foreign key.
        assertTrue(page.contains("| 🔒 | IP | `CA10__ip__c` | `Text(40)` |  |"), page);
        assertTrue(page.contains("|  | Owner | `CA10__account__c` / `CA10__account__r` | 📕 [Account](../Account/type.gen.md) |"), page);
        assertTrue(repo.read("types/Account/type.gen.md")
                .contains("📕 [EC2 Instance](../CA10__CaAwsInstance__c/type.gen.md) | `Instances` | `CA10__account__c` |"));
    }

    /**
     * A separate server answers with file names that climb out of their folder. Each job must
     * report the name, and no file may appear outside the folder.
     */
    @Test
    void fileNamesOutsideTheirFolderAreRefused() throws Exception {
        signIn();
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Its /session answer gives signIn's profile a session, so the generate call gets as far
        // as the server's file name.
        answer(server, "/session", "{\"sessionToken\": \"s\", \"expiresAt\": \"2999-01-01T00:00:00Z\"}");
        answer(server, "/compliance/schema/get", "[{\"fileName\": \"../outside.json\", \"content\": \"x\"}]");
        answer(server, "/compliance/policies/generate", "{\"fileName\": \"../../escape.sql\", \"script\": \"x\"}");
        server.start();
        backend = "http://localhost:" + server.getAddress().getPort();
        try {
            api("schema", "update");
            assertTrue(repo.err.contains("Schema file name outside schema directory: ../outside.json"), repo.err);
            assertFalse(repo.exists("outside.json"));

            api("policies", "generate", "DEBUG", "ce/aws/ec2");
            assertTrue(repo.err.contains("Generated file name outside generated directory: ../../escape.sql"), repo.err);
            assertFalse(repo.exists("ce/escape.sql"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Answers every request on path with status 200, the exact byte length and the fixed JSON.
     * Closing the body stream in try-with-resources ends the exchange.
     */
    private static void answer(final HttpServer server, final String path, final String json) {
        server.createContext(path, exchange -> {
            final byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
