/*
 * Drives one recipe run from the Run command's options. It extracts the LST jars into lst under
 * the run directory, loads recipes from every jar in recipesDir, and runs the named recipe over a
 * ModerneLargeSourceSet that reads those LSTs. It then writes each data table as JSON and all of
 * the changes as one run.patch file. Errors passed to the context are shown on the progress bar.
 */
package io.moderne.modjava.bazel;

import io.moderne.commons.Icons;
import io.moderne.commons.recipe.StoredDataTable;
import io.moderne.modjava.commands.run.Run;
import io.moderne.serialization.ModerneLargeSourceSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.Value;

import org.openrewrite.DataTable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.RecipeRun;
import org.openrewrite.Result;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Extracts the LST jars, runs the recipe over them through a ModerneLargeSourceSet, and stores its
 * data tables and its diff in the recipe run directory.
 */
@Value
public class RunImpl {
    Run run;

    @SneakyThrows
    public void run(ProgressBar progressBar) {
        // Each run gets its own directory named by the recipe run id, so out with id abc gives
        // out/abc and lstDir out/abc/lst.
        Path recipeRunDir = run.outputDir.resolve(run.recipeRun);
        Path lstDir = recipeRunDir.resolve("lst");
        ModerneLargeSourceSet.extract(run.lstJars.stream().map(Path::toFile).collect(Collectors.toList()),
                lstDir.toFile(), null);
        Files.createDirectories(recipeRunDir.resolve("fragments"));
        // scm.properties may be missing from the extracted LSTs; when it is present it is copied
        // into fragments, which is created just before so that the copy has a folder to go to.
        if (Files.exists(lstDir.resolve("scm.properties"))) {
            Files.copy(lstDir.resolve("scm.properties"), recipeRunDir.resolve("fragments/scm.properties"),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        List<Path> recipeJars;
        try (Stream<Path> files = Files.list(run.recipesDir)) {
            // Only .jar files are kept, sorted by path, so the class loader's search order stays
            // the same from one run to the next.
            recipeJars = files.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList());
        }
        ClassLoader classLoader = RecipeInstaller.classLoader(recipeJars);
        Recipe recipe = RecipeInstaller.environment(recipeJars, classLoader).activateRecipes(run.recipe);

        ExecutionContext ctx = new InMemoryExecutionContext(t ->
                progressBar.intermediateResult(Icons.WARNING + " " + t.getMessage()));
        RecipeRun recipeRun = recipe.run(new ModerneLargeSourceSet(classLoader, lstDir, recipeRunDir, null), ctx);

        // Each table is written to a file named after it, replacing any file of that name already
        // in this run directory.
        for (Map.Entry<DataTable<?>, List<?>> dataTable : recipeRun.getDataTables().entrySet()) {
            StoredDataTable.of(dataTable.getKey(), dataTable.getValue()).store(recipeRunDir);
        }

        List<Result> results = recipeRun.getChangeset().getAllResults();
        StringBuilder patch = new StringBuilder();
        for (Result result : results) {
            // Each diff is taken relative to an empty path, and the diffs are joined in result
            // order into one patch; with no results, run.patch is written empty.
            patch.append(result.diff(Paths.get("")));
        }
        Files.writeString(recipeRunDir.resolve("run.patch"), patch);
        // The count is the number of results, for example "✓ 3 files changed".
        progressBar.intermediateResult(Icons.SUCCESS + " " + results.size() + " files changed");
    }
}
