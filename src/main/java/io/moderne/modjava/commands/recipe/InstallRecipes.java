/*
 * Command-line entry that hands the given jar paths and --recipes-dir to a RecipeInstaller, which
 * copies each jar and reports its recipes.
 */
package io.moderne.modjava.commands.recipe;

import io.moderne.modjava.bazel.RecipeInstaller;
import io.moderne.modjava.commands.ModJavaCommand;

import java.nio.file.Path;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * The "install-recipes" subcommand copies recipe jars into the recipes directory and reports the
 * recipes that each offers.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
@CommandLine.Command(name = "install-recipes")
@NoArgsConstructor
@AllArgsConstructor
public class InstallRecipes extends ModJavaCommand {
    // At least one jar path is required; every positional argument is taken as a jar, and the jars
    // are copied and reported in the order given.
    @CommandLine.Parameters(index = "0..*", arity = "1..*")
    public List<Path> recipeJars;

    @CommandLine.Option(names = "--recipes-dir", required = true)
    public Path recipesDir;

    @Override
    public void doRun(ProgressBar progressBar) {
        new RecipeInstaller(recipesDir).install(recipeJars, progressBar);
    }
}
