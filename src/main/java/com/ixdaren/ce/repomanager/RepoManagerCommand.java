/*
 * Root picocli command. main wraps one instance in a CommandLine, picocli fills the three global
 * options, and the listed subcommands run beneath it. The getters turn those options into the
 * repository path, the directory holding the profile configuration, and a Backend for API calls.
 */
package com.ixdaren.ce.repomanager;

import com.ixdaren.ce.repomanager.auth.AuthCommand;
import com.ixdaren.ce.repomanager.commands.InternalCommand;
import com.ixdaren.ce.repomanager.commands.PoliciesCommand;
import com.ixdaren.ce.repomanager.commands.SchemaCommand;
import com.ixdaren.ce.repomanager.commands.SectionsCommand;
import com.ixdaren.ce.repomanager.docs.DocsCommand;
import com.ixdaren.ce.repomanager.types.TypesCommand;

import java.nio.file.Path;

import picocli.CommandLine;

@CommandLine.Command(
        name = "repo-manager",
        description = "Tools to manage the compliance policies repository",
        mixinStandardHelpOptions = true,
        versionProvider = RepoManagerVersion.class,
        subcommands = {
                AuthCommand.class,
                DocsCommand.class,
                InternalCommand.class,
                PoliciesCommand.class,
                SchemaCommand.class,
                SectionsCommand.class,
                TypesCommand.class
        }
)
public final class RepoManagerCommand {

    @CommandLine.Option(names = {"-r", "--repository"}, paramLabel = "PATH", defaultValue = ".",
            description = "Path to the policies repository. Default: '${DEFAULT-VALUE}'")
    private Path repositoryPath;

    @CommandLine.Option(names = {"-c", "--config"}, paramLabel = "PATH",
            description = "Directory of profiles.json. Default: '.ca' in the repository, then '~/.ca'")
    private Path configPath;

    @CommandLine.Option(names = {"-b", "--backend"}, paramLabel = "URL", defaultValue = "http://localhost:8080",
            description = "Base URL of the compliance API. Default: '${DEFAULT-VALUE}'")
    private String backendUrl;

    public static void main(final String[] args) {
        // The exit code that picocli's execute returns, after running the chosen subcommand or
        // reporting help or usage errors, becomes the process exit status.
        System.exit(new CommandLine(new RepoManagerCommand()).execute(args));
    }

    public Path getRepositoryPath() {
        return repositoryPath;
    }

    public Path getConfigPath() {
        // Without --config, the directory is .ca under the repository path. With the default
        // repository ".", that gives "./.ca"; with "-r /work/policies" it gives
        // "/work/policies/.ca". The repository path is never null here because its option has a
        // default.
        return configPath != null ? configPath : repositoryPath.resolve(".ca");
    }

    public Backend getBackend() {
        // A new Backend is built on each call from the --backend value, which picocli keeps set
        // through its default when the option is absent.
        return new Backend(backendUrl);
    }
}
