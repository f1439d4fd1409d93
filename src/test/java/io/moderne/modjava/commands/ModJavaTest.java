/*
 * Checks that the picocli help of ModJava lists each subcommand and the options of run; the helper
 * runs the command, captures its output and requires exit code 0.
 */
package io.moderne.modjava.commands;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModJavaTest {
    static String help(String... args) {
        StringWriter out = new StringWriter();
        CommandLine commandLine = new CommandLine(new ModJava());
        commandLine.setOut(new PrintWriter(out));
        assertEquals(0, commandLine.execute(args));
        return out.toString();
    }

    @Test
    void helpListsTheCommandsAndTheirOptions() {
        String commands = help("help");
        for (String command : new String[]{"build", "build-bazel", "install-recipes", "sync", "run", "study"}) {
            // Each subcommand must sit on its own line, indented two spaces, so a name that only
            // appears inside a description does not count.
            assertTrue(commands.contains("\n  " + command + "\n"), commands);
        }
        String run = help("help", "run");
        for (String option : new String[]{"--recipe=", "--recipe-run=", "--output-dir=", "--recipes-dir=", "<lstJars>..."}) {
            assertTrue(run.contains(option), run);
        }
    }
}
