/*
 * Copies recipe jars into recipesDir, either from local paths or from a URL listing, and after
 * each copy loads that jar on its own to report the names of its recipes. RunImpl also uses
 * classLoader and environment directly to find recipes across many jars. Checked exceptions pass
 * out unwrapped through SneakyThrows.
 */
package io.moderne.modjava.bazel;

import io.moderne.commons.Icons;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.Value;

import org.openrewrite.Recipe;
import org.openrewrite.config.Environment;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Puts recipe jars into the recipes directory, from disk or from a recipe server, and reports the
 * recipes that each offers.
 */
@Value
public class RecipeInstaller {
    Path recipesDir;

    @SneakyThrows
    public void install(List<Path> recipeJars, ProgressBar progressBar) {
        // Creating the directory first lets a fresh recipesDir work; nothing changes if it already
        // exists.
        Files.createDirectories(recipesDir);
        for (Path recipeJar : recipeJars) {
            // Only the file name is kept, so jars with the same name from different folders
            // overwrite each other and the last one wins.
            Path installed = recipesDir.resolve(recipeJar.getFileName().toString());
            Files.copy(recipeJar, installed, StandardCopyOption.REPLACE_EXISTING);
            report(installed, progressBar);
        }
    }

    @SneakyThrows
    public void sync(URI url, ProgressBar progressBar) {
        Files.createDirectories(recipesDir);
        List<String> listing;
        // The listing is read whole as UTF-8, with each line trimmed and blank lines dropped, so "
        // a.jar \n\n" yields ["a.jar"].
        try (InputStream is = url.toURL().openStream()) {
            listing = new String(is.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty())
                    .collect(Collectors.toList());
        }
        for (String jarName : listing) {
            Path installed = recipesDir.resolve(Path.of(jarName).getFileName().toString());
            try (InputStream is = url.resolve(jarName).toURL().openStream()) {
                Files.copy(is, installed, StandardCopyOption.REPLACE_EXISTING);
            }
            report(installed, progressBar);
        }
    }

    /**
     * A class loader over the recipe jars, whose parent is mod-java's own, so that their recipes
     * may use those of mod-java's libraries.
     */
    @SneakyThrows
    public static ClassLoader classLoader(List<Path> recipeJars) {
        List<URL> urls = new ArrayList<>();
        for (Path recipeJar : recipeJars) {
            urls.add(recipeJar.toUri().toURL());
        }
        // The URLs keep the order of recipeJars, so after the parent loader, a class found in an
        // earlier jar is the one used.
        return new URLClassLoader(urls.toArray(new URL[0]), RecipeInstaller.class.getClassLoader());
    }

    public static Environment environment(List<Path> recipeJars, ClassLoader classLoader) {
        Environment.Builder env = Environment.builder();
        for (Path recipeJar : recipeJars) {
            // Each jar is scanned with no extra dependency jars; its classes resolve through the
            // given loader, so a single loader over all the jars lets one jar's recipes reach
            // another's classes.
            env.scanJar(recipeJar, Collections.emptyList(), classLoader);
        }
        return env.build();
    }

    /**
     * Builds a separate loader and environment for this one jar, so the report lists only the
     * recipes that it declares.
     */
    private static void report(Path recipeJar, ProgressBar progressBar) {
        List<Recipe> recipes = environment(Collections.singletonList(recipeJar),
                classLoader(Collections.singletonList(recipeJar))).listRecipes();
        // Produces a line such as "✓ a.jar offers 2 recipes: x.A, x.B".
        progressBar.intermediateResult(Icons.SUCCESS + " " + recipeJar.getFileName() + " offers " + recipes.size() +
                                       " recipes: " + recipes.stream().map(Recipe::getName).collect(Collectors.joining(", ")));
    }
}
