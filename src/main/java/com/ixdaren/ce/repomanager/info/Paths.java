/*
 * Static helpers that classify repo paths by file name or suffix, derive related paths from a
 * logic YAML or policy directory, and turn arbitrary text into a bounded file name. The generated
 * directory names, generated file suffixes and hidden paths are public constant sets.
 */
package com.ixdaren.ce.repomanager.info;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

public final class Paths {
    public static final String GENERATED_DIR_NAME = ".generated";
    public static final Set<String> GENERATED_DIR_NAMES = ImmutableSet.of(
            ".generated",
            ".generated-bq"
    );

    public static final Set<String> GENERATED_FILE_SUFFIXES = ImmutableSet.of(
            ".gen.md",
            ".test-results.yaml"
    );
    public static final Set<String> HIDDEN_PATHS = ImmutableSet.of(
            "/.git",
            "/.ca",
            "/.docusaurus",
            "/.idea",
            "/.vscode",
            "/internal/.git",
            "/internal/repo-manager",
            "/internal/vscode-extension"
    );

    /**
     * Each of these characters is replaced by an underscore in sanitizeFileName.
     */
    private static final char[] INVALID_CHARS = new char[]{'\\', '/', ':', '*', '?', '"', '<', '>', '|', '[', ']', '\'', ';', '=', ',', '\n'};

    private static final int MAX_NAME_LENGTH = 50;

    /**
     * Number of hex characters of the MD5 digest appended to a truncated name.
     */
    private static final int OVERFLOW_NAME_HASH = 8;

    private Paths() {
    }

    public static boolean isPolicyYaml(String path) {
        // A plain suffix test, so any file name ending in "policy.yaml" matches, not only a file
        // named exactly that.
        return path.endsWith("policy.yaml");
    }

    public static boolean isLogicYaml(String path) {
        return path.endsWith(".logic.yaml");
    }

    public static boolean isProdLogicYaml(String path) {
        // These checks compare the whole file name, e.g. "/a/b/prod.logic.yaml" matches but
        // "/a/b/old-prod.logic.yaml" does not.
        return FilenameUtils.getName(path).equals("prod.logic.yaml");
    }

    public static boolean isWipLogicYaml(String path) {
        return FilenameUtils.getName(path).equals("wip.logic.yaml");
    }

    public static boolean isExampleLogicYaml(String path) {
        return FilenameUtils.getName(path).equals("example.logic.yaml");
    }

    public static boolean isUnitTestLogicYaml(String path) {
        return FilenameUtils.getName(path).equals("unit-test.logic.yaml");
    }

    public static boolean isExtractsYaml(String path) {
        return path.endsWith(".extracts.yaml");
    }

    public static String fileInPolicyDirectoryToPolicyDirectory(String path) {
        return FilenameUtils.getFullPathNoEndSeparator(path);
    }

    public static String logicYamlToTestResultsYaml(String path) {
        // String.replace rewrites every occurrence, e.g. "x.logic.yaml" becomes
        // "x.test-results.yaml".
        return path.replace(".logic.yaml", ".test-results.yaml");
    }

    public static String policyDirectoryToProdLogicYaml(String path) {
        return path + "/prod.logic.yaml";
    }

    /**
     * Example: "a/b?.." becomes "a_b_.." after replacement and "a_b_" after the trailing periods
     * are stripped.
     */
    public static String sanitizeFileName(String filename) {
        String out = filename;

        // Replace bad characters with underscores
        for (char invalidChar : INVALID_CHARS) {
            if (-1 != out.indexOf(invalidChar)) {
                out = out.replace(invalidChar, '_');
            }
        }
        // Don't allow filenames to end in a period
        while ((out = out.trim()).endsWith(".")) {
            out = out.substring(0, out.length() - 1);
        }
        // Last, truncate the name to fit onto our name size limit.
        // Append a hash of the ORIGINAL filename to maintain uniqueness.
        if (out.length() > MAX_NAME_LENGTH) {
            out = out.substring(0, MAX_NAME_LENGTH - OVERFLOW_NAME_HASH);
            out = out + DigestUtils.md5Hex(filename).substring(0, OVERFLOW_NAME_HASH);
        }

        out = out.trim();

        return out;
    }

    public static boolean isIgnored(String path) {
        // Only the ".gen.md" suffix is checked here.
        if (path.endsWith(".gen.md")) {
            return true;
        }
        return false;
    }
}
