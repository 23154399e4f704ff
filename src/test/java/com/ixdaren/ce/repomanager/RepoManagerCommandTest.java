/*
 * Checks that --help exits with 0 and that the help lists each of the seven subcommands by name.
 */
package com.ixdaren.ce.repomanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class RepoManagerCommandTest {

    @Test
    void helpListsTheSevenCommands() {
        final StringWriter out = new StringWriter();
        final CommandLine cli = new CommandLine(new RepoManagerCommand());
        cli.setOut(new PrintWriter(out));

        assertEquals(0, cli.execute("--help"));
        for (String command : List.of("auth", "docs", "internal", "policies", "schema", "sections", "types")) {
            // Looks for the name on its own line, indented two spaces and followed by a space, so
            // a match inside a description or a longer name does not count.
            assertTrue(out.toString().contains("\n  " + command + " "), command);
        }
    }
}
