/*
 * Entry point that registers each subcommand with picocli, runs the one named in the arguments and
 * exits the JVM with picocli's exit code.
 */
package io.moderne.modjava.commands;

import io.moderne.modjava.commands.recipe.InstallRecipes;
import io.moderne.modjava.commands.recipe.ModerneSync;
import io.moderne.modjava.commands.run.Run;

import picocli.CommandLine;

@SuppressWarnings({"CallToPrintStackTrace"})
@CommandLine.Command(
        name = "mod-java",
        description = "Automated code remediation.",
        subcommands = {
                CommandLine.HelpCommand.class,
                Build.class,
                BuildBazel.class,
                InstallRecipes.class,
                ModerneSync.class,
                Run.class,
                Study.class
        }
)
public class ModJava {
    public static void main(String[] args) {
        // Set before the CommandLine is built, so it is in place when picocli starts parsing.
        System.setProperty("picocli.disable.closures", "true");
        System.exit(new CommandLine(new ModJava()).execute(args));
    }
}
