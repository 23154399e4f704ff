/*
 * Writes a small policies repository and runs RepoManagerCommand on it inside the test JVM. The
 * repository has three folders and three policies, an extracts file for the instance type and four
 * framework sections. The ec2 policy has a description, a remediation, a production logic and test
 * data; the s3 policy has only a wip logic; the gcp policy is marked impossible. run swaps
 * System.out and System.err for buffers and passes --repository root ahead of the job's arguments.
 * exitCode and err hold only the last run, so read them before the next run.
 */
package com.ixdaren.ce.repomanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine;

/**
 * A small policies repository written for a test, and the tool run on it as main runs it.
 */
public final class TestRepo {

    public final Path root;
    /**
     * Set by each run, together with err, and overwritten by the next run.
     */
    public int exitCode;
    public String err;

    public TestRepo(final Path root) throws IOException {
        this.root = root;
        file("ce/folder.yaml", "names: {contextual: CE, full: Compliance Engine}\n");
        file("ce/aws/folder.yaml", "names: {contextual: AWS, full: Amazon Web Services}\n");
        file("ce/gcp/folder.yaml", "names: {contextual: GCP, full: Google Cloud}\n");
        // Maps to /frameworks/cis/1/1.1, which the export and docs tests expect in their output.
        file("ce/aws/ec2/policy.yaml", "names: {contextual: Public, full: EC2 instance is public}\n"
                + "type: SECURITY_CHECK\ncategories: [SECURITY]\nframeworkMappings: [/frameworks/cis/1/1.1]\n");
        file("ce/aws/ec2/description.md", "Instances should not be public.\n");
        file("ce/aws/ec2/remediation.md", "Remove the public IP.\n");
        // Imports extracts by a path from the repository root, and test data by a path relative to
        // the policy folder.
        file("ce/aws/ec2/prod.logic.yaml", "inputObject: CA10__CaAwsInstance__c\n"
                + "importExtracts: [{file: /types/CA10__CaAwsInstance__c/object.extracts.yaml}]\n"
                + "testData: [{file: test-data.json}]\n"
                + "conditions:\n- {status: INCOMPLIANT, condition: {IS_NOT_EMPTY: publicIp}, currentStateMessage: Public}\n"
                + "otherwise: {status: COMPLIANT, currentStateMessage: Private}\n");
        // The one expected row: i-1, COMPLIANT, decided by otherwise.
        file("ce/aws/ec2/test-data.json", "[{\"id\": \"i-1\", \"expectedStatus\": \"COMPLIANT\","
                + " \"expectedConditionIndex\": \"otherwise\", \"expectedConditionText\": \"otherwise\"}]\n");
        file("ce/aws/s3/policy.yaml", "names: {contextual: Versioning, full: S3 bucket versioning is off}\n"
                + "frameworkMappings: [/frameworks/cis/2]\n");
        // Without a test data file, an extracts import or a description.
        file("ce/aws/s3/wip.logic.yaml", "inputObject: CA10__CaAwsS3Bucket__c\nconditions: []\n"
                + "otherwise: {status: COMPLIANT, currentStateMessage: ok}\n");
        // Marked impossible; export leaves it out, and the docs list it as impossible.
        file("ce/gcp/iam/policy.yaml", "names: {contextual: Owners, full: GCP project has external owners}\n"
                + "impossible: true\n");
        file("types/CA10__CaAwsInstance__c/object.extracts.yaml", "extracts: [{name: publicIp}, {name: state}]\n");
        file("frameworks/cis/section.yaml", "name: CIS\n");
        file("frameworks/cis/1/section.yaml", "name: 1 Networking\n");
        file("frameworks/cis/1/1.1/section.yaml", "name: 1.1 Public access\n");
        file("frameworks/cis/2/section.yaml", "name: 2 Storage\n");
    }

    /**
     * Creates missing parent folders; Files.writeString replaces any content already there.
     */
    public void file(final String path, final String content) throws IOException {
        final Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Files.readString throws NoSuchFileException if the path is absent.
     */
    public String read(final String path) throws IOException {
        return Files.readString(root.resolve(path));
    }

    public boolean exists(final String path) {
        return Files.exists(root.resolve(path));
    }

    /**
     * Runs the tool on this repository and answers what it printed; the exit code and the error output stay.
     */
    public String run(final String... args) {
        // Keeps the real streams so the finally block restores them, even if execute throws.
        final PrintStream out = System.out;
        final PrintStream errOut = System.err;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final ByteArrayOutputStream printedErr = new ByteArrayOutputStream();
        try {
            // Autoflush UTF-8 streams, so each line is in the buffer by the time it is decoded
            // below.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(printedErr, true, StandardCharsets.UTF_8));
            // Puts --repository root first, ahead of any --backend added by ApiJobsTest.api.
            final String[] all = new String[args.length + 2];
            all[0] = "--repository";
            all[1] = root.toString();
            System.arraycopy(args, 0, all, 2, args.length);
            // picocli's execute reports failure through its return code and the error stream
            // rather than an exception, which is why the tests check exitCode and err.
            exitCode = new CommandLine(new RepoManagerCommand()).execute(all);
        } finally {
            System.setOut(out);
            System.setErr(errOut);
        }
        err = printedErr.toString(StandardCharsets.UTF_8);
        return printed.toString(StandardCharsets.UTF_8);
    }
}
