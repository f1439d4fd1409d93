/*
 * Defines the 'build-bazel' subcommand, which takes the monorepo root and a rule as positionals
 * plus a required --output-dir, and passes itself to BazelBuildImpl.writeBazelTrees.
 */
package io.moderne.modjava.commands;

import io.moderne.modjava.bazel.BazelBuildImpl;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
@CommandLine.Command(name = "build-bazel")
@NoArgsConstructor
@AllArgsConstructor
public class BuildBazel extends ModJavaCommand {
    /**
     * The path to the Bazel monorepo.
     */
    @CommandLine.Parameters(index = "0")
    public Path rootDir;

    // Second positional argument; unlike build, exactly one is taken.
    @CommandLine.Parameters(index = "1")
    public String rule;

    @CommandLine.Option(names = "--output-dir", required = true)
    public Path outputDir;

    @Override
    public void doRun(ProgressBar progressBar) {
        new BazelBuildImpl(this).writeBazelTrees(progressBar);
    }
}
