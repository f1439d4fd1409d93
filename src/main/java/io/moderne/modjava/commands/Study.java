package io.moderne.modjava.commands;

import io.moderne.modjava.bazel.StudyRunner;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * The "study" subcommand exports one data table from a recipe run into an Excel file. An existing
 * file is read first and rewritten, so repeated runs add rows to it.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
@CommandLine.Command(name = "study")
@NoArgsConstructor
@AllArgsConstructor
public class Study extends ModJavaCommand {
    /**
     * The directory containing the recipe run.
     */
    @CommandLine.Parameters(index = "0")
    public Path runDir;

    /**
     * The recipe run to study.
     */
    @CommandLine.Option(names = "--recipe-run")
    public String recipeRun;

    /**
     * The data table to study.
     */
    @CommandLine.Option(names = "--data-table")
    public String dataTableName;

    /**
     * Where to export the data table.
     */
    @CommandLine.Option(names = "--output-file")
    public Path outputFile;

    @Override
    public void doRun(ProgressBar progressBar) {
        new StudyRunner(this).exportData(progressBar);
    }
}
