/*
 * Defines the picocli 'build' subcommand, which takes the Bazel monorepo root as its first
 * positional argument, any further positionals as package paths relative to it, and a required
 * --output-dir. doRun hands the whole command to BuildImpl.writeManifest.
 */
package io.moderne.modjava.commands;

import io.moderne.modjava.bazel.BuildImpl;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
@CommandLine.Command(name = "build")
@NoArgsConstructor
@AllArgsConstructor
public class Build extends ModJavaCommand {
    /**
     * The path to the Bazel monorepo.
     */
    @CommandLine.Parameters(index = "0")
    public Path rootDir;

    /**
     * The 0-n relative paths to Bazel Java packages relative to the <code>rootDir</code>.
     */
    @CommandLine.Parameters(index = "1..*")
    public List<Path> manifests = Collections.emptyList();

    @CommandLine.Option(names = "--output-dir", required = true)
    public Path outputDir;

    @Override
    public void doRun(ProgressBar progressBar) {
        new BuildImpl(this).writeManifest(progressBar);
    }
}
