/*
 * Exposes a picocli "docs" command with two subcommands, generate and cleanup, that each build a
 * Docs object from the repository path held by the parent command and delegate to it. Picocli
 * fills the parent reference and the vault option before a subcommand method runs, so the getters
 * are only meaningful on an instance picocli has populated.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.RepoManagerCommand;
import com.ixdaren.ce.repomanager.RepoManagerVersion;

import java.io.IOException;
import java.nio.file.Path;

import picocli.CommandLine;

@CommandLine.Command(name = "docs",
        description = "Tools to manage auto-generated documentation from repository",
        mixinStandardHelpOptions = true,
        versionProvider = RepoManagerVersion.class)
public final class DocsCommand {
    @CommandLine.ParentCommand
    private RepoManagerCommand mainCommand;

    /**
     * Picocli converts the argument to a Path and uses build/obsidian-vault when the option is
     * absent.
     */
    @CommandLine.Option(names = {"-v", "--vault"}, paramLabel = "PATH",
            description = "Path to the Obsidian vault", defaultValue = "build/obsidian-vault")
    private Path vaultPath;

    public RepoManagerCommand getMainCommand() {
        return mainCommand;
    }

    public Path getVaultPath() {
        return vaultPath;
    }

    @CommandLine.Command(name = "generate", description = "Generates documentation for the repository",
            mixinStandardHelpOptions = true, versionProvider = RepoManagerVersion.class)
    void generate(
            @CommandLine.Option(names = {"-w", "--watch"}, description = "Watch the repo modifications and update the generated files")
            boolean watch
    ) throws IOException {
        // A new Docs is built on each invocation from the parent's repository path, so nothing is
        // shared between the two subcommands or between runs.
        new Docs(getMainCommand().getRepositoryPath()).generate(watch);
    }

    @CommandLine.Command(name = "cleanup", description = "Cleans up documentation files from repository",
            mixinStandardHelpOptions = true, versionProvider = RepoManagerVersion.class)
    void cleanup(
            @CommandLine.Option(names = {"-c", "--include-config"}, description = "Also delete .obsidian directory")
            boolean includeConfig
    ) throws IOException {
        // The flag is passed through unchanged; according to its option text, setting it also
        // removes the .obsidian directory.
        new Docs(getMainCommand().getRepositoryPath()).cleanup(includeConfig);
    }
}
