package io.moderne.modjava.commands.run;

import io.moderne.modjava.bazel.RunImpl;
import io.moderne.modjava.commands.ModJavaCommand;

import java.nio.file.Path;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * The "run" subcommand runs one recipe over LST jars and records what it did in the output
 * directory, under the recipe run's id.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
@CommandLine.Command(name = "run")
@NoArgsConstructor
@AllArgsConstructor
public class Run extends ModJavaCommand {
    @CommandLine.Parameters(index = "0..*", arity = "1..*")
    public List<Path> lstJars;

    @CommandLine.Option(names = "--recipe", required = true)
    public String recipe;

    @CommandLine.Option(names = "--recipe-run", required = true)
    public String recipeRun;

    @CommandLine.Option(names = "--output-dir", required = true)
    public Path outputDir;

    /**
     * Where install-recipes and sync put the recipe jars.
     */
    @CommandLine.Option(names = "--recipes-dir", required = true)
    public Path recipesDir;

    @Override
    public void doRun(ProgressBar progressBar) {
        new RunImpl(this).run(progressBar);
    }
}
