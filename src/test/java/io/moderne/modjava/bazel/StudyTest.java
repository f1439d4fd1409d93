/*
 * Tests the study command, which gathers one data table from a run directory into an Excel sheet
 * and puts the repository's scm.properties values in front of each row. The setup writes a run
 * directory by hand: two SourcesFileResults rows stored with StoredDataTable, plus
 * fragments/scm.properties. rows reads the single sheet back as strings and doubles. The tests
 * cover a first study and a second one appended to it, a table the run lacks, and a run without
 * scm.properties.
 */
package io.moderne.modjava.bazel;

import io.moderne.commons.recipe.StoredDataTable;
import io.moderne.modjava.ModJavaRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.Recipe;
import org.openrewrite.table.SourcesFileResults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class StudyTest {
    @TempDir
    Path dir;

    Path runs;
    Path xlsx;

    /**
     * A run directory as the run job leaves it: its data tables and fragments/scm.properties.
     */
    @BeforeEach
    void runDir() throws Exception {
        runs = dir.resolve("runs");
        Path runDir = Files.createDirectories(runs.resolve("run1/fragments"));
        Files.writeString(runDir.resolve("scm.properties"), RunTest.SCM);
        // The rows give source path, after path, an empty parent recipe, recipe, time saving and
        // cycle. The second row differs in its after path and cycle, so each column is checked.
        StoredDataTable.of(new SourcesFileResults(Recipe.noop()), List.of(
                new SourcesFileResults.Row("a.groovy", "a.groovy", "", "com.example.SayHi", 300L, 1),
                new SourcesFileResults.Row("b.groovy", "c.groovy", "", "com.example.SayHi", 60L, 2)
        )).store(runs.resolve("run1"));
        xlsx = dir.resolve("results.xlsx");
    }

    ModJavaRunner study(String dataTable) throws Exception {
        return ModJavaRunner.run("study", runs.toString(), "--recipe-run", "run1", "--data-table", dataTable,
                "--output-file", xlsx.toString());
    }

    /**
     * Numeric cells come back as doubles, so expected numbers such as 300 and 1 are written as
     * 300.0 and 1.0.
     */
    static List<List<Object>> rows(Path xlsx) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (InputStream is = Files.newInputStream(xlsx); XSSFWorkbook workbook = new XSSFWorkbook(is)) {
            assertEquals(1, workbook.getNumberOfSheets());
            // The sheet is named after the data table's display name, not its class name.
            Sheet sheet = workbook.getSheet("Source files that had results");
            // getLastRowNum is the index of the last row, not a count, hence the inclusive bound.
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                List<Object> values = new ArrayList<>();
                Row row = sheet.getRow(i);
                for (Cell cell : row) {
                    values.add(cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC ?
                            (Object) cell.getNumericCellValue() : cell.getStringCellValue());
                }
                rows.add(values);
            }
        }
        return rows;
    }

    @Test
    void studyWritesTheTableAndASecondStudyAppendsUnderIt() throws Exception {
        // The three repository columns from scm.properties come before the table's own six
        // columns.
        List<Object> header = List.of("repositoryOrigin", "repositoryPath", "repositoryBranch", "sourcePath",
                "afterSourcePath", "parentRecipe", "recipe", "estimatedTimeSaving", "cycle");
        List<Object> a = List.of("github.com/example/app", "example/app", "main", "a.groovy", "a.groovy", "",
                "com.example.SayHi", 300.0, 1.0);
        List<Object> b = List.of("github.com/example/app", "example/app", "main", "b.groovy", "c.groovy", "",
                "com.example.SayHi", 60.0, 2.0);

        ModJavaRunner first = study("SourcesFileResults");
        assertNull(first.failure);
        assertEquals(List.of("✓ Added 2 rows"), first.messages);
        assertEquals(List.of(header, a, b), rows(xlsx));

        // The fully qualified table name is accepted like the short one. The second study appends
        // rows under the existing ones in the same file rather than replacing them.
        assertNull(study("org.openrewrite.table.SourcesFileResults").failure);
        assertEquals(List.of(header, a, b, a, b), rows(xlsx));
    }

    @Test
    void aDataTableTheRunDidNotProduceIsReported() throws Exception {
        ModJavaRunner runner = study("SearchResults");

        // With no rows to add, no workbook is created.
        assertEquals(List.of("✓ Did not produce any rows for this data table"), runner.messages);
        assertFalse(Files.exists(xlsx));
    }

    @Test
    void aRunDirectoryWithoutScmPropertiesIsSkipped() throws Exception {
        Files.delete(runs.resolve("run1/fragments/scm.properties"));

        ModJavaRunner runner = study("SourcesFileResults");

        // A run directory without scm.properties is skipped with a warning, and since no rows
        // remain, no workbook is written.
        assertEquals(List.of("⚠ The run directory for this repository is corrupt (missing scm.properties), skipping"),
                runner.messages);
        assertFalse(Files.exists(xlsx));
    }
}
