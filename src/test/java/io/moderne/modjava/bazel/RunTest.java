/*
 * Tests the run command, which applies an installed recipe to an LST jar and writes the patch,
 * data tables and a copy of scm.properties into a run directory. The setup builds that input end
 * to end. It parses one Groovy file with the build command, adds scm.properties, packs the output
 * directory with the JDK's jar tool and installs the SayHi recipe. StudyTest reuses SCM to fake
 * the same kind of run directory.
 */
package io.moderne.modjava.bazel;

import io.moderne.commons.recipe.StoredDataTable;
import io.moderne.modjava.ModJavaRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunTest {
    /**
     * Origin, path and branch of the repository, expected back verbatim in the run's fragments.
     */
    static final String SCM = "origin=github.com/example/app\npath=example/app\nbranch=main\n";

    @TempDir
    Path dir;

    Path lstJar;
    Path recipes;

    /**
     * An LST jar of the build job's output with an scm.properties, and the recipe installed.
     */
    @BeforeEach
    void lstJarAndRecipe() throws Exception {
        Path root = dir.resolve("app");
        BuildTest.write(root, Map.of("Greeting.groovy", "def greeting = \"Hello\"\n"));
        Path out = Files.createDirectories(dir.resolve("out"));
        // Setup fails fast when the build reports a failure.
        assertNull(ModJavaRunner.run("build", root.toString(), "--output-dir", out.toString()).failure);
        Files.writeString(out.resolve("scm.properties"), SCM);
        lstJar = dir.resolve("app-lst.jar");
        // The -C option makes the output directory's contents the root of the jar, and exit code 0
        // is required before continuing.
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jar").toString(),
                "cf", lstJar.toString(), "-C", out.toString(), ".").inheritIO().start().waitFor());
        recipes = dir.resolve("recipes");
        assertNull(ModJavaRunner.run("install-recipes",
                RecipeInstallerTest.recipeJar(dir.resolve("say-hi.jar"), RecipeInstallerTest.SAY_HI).toString(),
                "--recipes-dir", recipes.toString()).failure);
    }

    /**
     * Every run uses the run name run1, so its output lands in runs/run1.
     */
    static ModJavaRunner run(Path lstJar, String recipe, Path runs, Path recipes) throws Exception {
        return ModJavaRunner.run("run", lstJar.toString(), "--recipe", recipe, "--recipe-run", "run1",
                "--output-dir", runs.toString(), "--recipes-dir", recipes.toString());
    }

    @Test
    void runRecordsTheDiffDataTablesAndScm() throws Exception {
        Path runs = dir.resolve("runs");

        ModJavaRunner runner = run(lstJar, "com.example.SayHi", runs, recipes);

        assertNull(runner.failure);
        assertTrue(runner.messages.contains("✓ 1 files changed"), runner.messages.toString());
        Path runDir = runs.resolve("run1");
        String patch = Files.readString(runDir.resolve("run.patch"));
        assertTrue(patch.contains("--- a/Greeting.groovy\n+++ b/Greeting.groovy\n"), patch);
        // SayHi's find-and-replace turns Hello into Hi in the only changed file.
        assertTrue(patch.contains("-def greeting = \"Hello\"\n+def greeting = \"Hi\"\n"), patch);
        assertEquals(SCM, Files.readString(runDir.resolve("fragments/scm.properties")));
        Map<String, StoredDataTable> tables = StoredDataTable.loadAll(runDir).stream()
                .collect(Collectors.toMap(StoredDataTable::getName, t -> t));
        // The results table gets one row per changed file; with one file, row 0 is
        // Greeting.groovy.
        Map<String, Object> row = tables.get("org.openrewrite.table.SourcesFileResults").getRowData().get(0);
        assertEquals("Greeting.groovy", row.get("sourcePath"));
        // The row's first key is sourcePath, so the row data keeps the table's column order.
        assertEquals("sourcePath", row.keySet().iterator().next());
    }

    @Test
    void unknownRecipeFails() throws Exception {
        ModJavaRunner runner = run(lstJar, "com.example.Nope", dir.resolve("runs"), recipes);

        // An unknown recipe name is reported in the failure, listing the missing names.
        assertEquals("Recipes not found: com.example.Nope", runner.failure);
    }
}
