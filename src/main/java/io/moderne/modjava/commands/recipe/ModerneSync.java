package io.moderne.modjava.commands.recipe;

import io.moderne.modjava.bazel.RecipeInstaller;
import io.moderne.modjava.commands.ModJavaCommand;

import java.net.URI;
import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * The "sync" subcommand fetches the recipe jars that a recipe server lists into the recipes
 * directory, and reports them like "install-recipes".
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
@CommandLine.Command(name = "sync")
@NoArgsConstructor
@AllArgsConstructor
public class ModerneSync extends ModJavaCommand {
    /**
     * The recipe server's listing: one jar file name a line, each resolved against this URL.
     */
    @CommandLine.Parameters(index = "0")
    public URI url;

    @CommandLine.Option(names = "--recipes-dir", required = true)
    public Path recipesDir;

    @Override
    public void doRun(ProgressBar progressBar) {
        new RecipeInstaller(recipesDir).sync(url, progressBar);
    }
}
