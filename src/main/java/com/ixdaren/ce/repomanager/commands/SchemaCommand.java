/*
 * Adds a picocli "schema update" command that fetches schema files from the backend and writes
 * each one as UTF-8 under the repository's schema directory. Any file name that resolves outside
 * that directory is rejected.
 */
package com.ixdaren.ce.repomanager.commands;

import com.ixdaren.ce.repomanager.RepoManagerCommand;
import com.ixdaren.ce.repomanager.RepoManagerVersion;
import com.ixdaren.ce.repomanager.api.Api;
import com.ixdaren.ce.repomanager.api.SchemaFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

import picocli.CommandLine;

@CommandLine.Command(
    name = "schema",
    description = "Tools to manage schema files in the repository",
    mixinStandardHelpOptions = true,
    versionProvider = RepoManagerVersion.class
)
public final class SchemaCommand {

    @CommandLine.ParentCommand
    private RepoManagerCommand mainCommand;

    @CommandLine.Command(
        name = "update",
        description = "Updates schema files in the repository",
        mixinStandardHelpOptions = true,
        versionProvider = RepoManagerVersion.class
    )
    public void schemaUpdate() {
        try {
            System.out.println("Requesting schemas...");
            Path schemaDir = mainCommand.getRepositoryPath().resolve("schema").normalize();
            for (SchemaFile sf : Api.complianceSchemaGet(mainCommand.getBackend())) {
                Path target = mainCommand.getRepositoryPath()
                    .resolve("schema/" + sf.fileName).normalize();
                // Path.startsWith compares whole name elements, so a sibling like "schema2" does
                // not pass. "../x.json" normalizes outside schemaDir and throws, while an empty or
                // "." name equals schemaDir and also throws. Files written before the bad one stay
                // on disk.
                if (!target.startsWith(schemaDir) || target.equals(schemaDir)) {
                    throw new IOException("Schema file name outside schema directory: " + sf.fileName);
                }
                FileUtils.write(
                    target.toFile(),
                    sf.content,
                    StandardCharsets.UTF_8
                );
            }
            System.out.println("Schemas updated.");
        } catch (IOException e) {
            // The IOException is wrapped unchecked because the method declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
