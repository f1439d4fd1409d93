/*
 * Tests ModerneLargeSourceSet on a temporary tree: before each test three plain-text sources are
 * serialized into the group directory lst/0 and an empty run directory is created, and then
 * recipes or direct edit calls run over a source set built on them. Results are compared as maps
 * from path to "before -> after" text, and the run directory is checked for files the set writes
 * there, such as edit counts and error pages. Edits kept in the run directory carry over to a
 * later source set built on the same directories. The last test covers the static extract of jars
 * into group directories.
 */
package io.moderne.serialization;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.DeleteSourceFiles;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.RecipeRun;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.config.CompositeRecipe;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.marker.RecipesThatMadeChanges;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.text.CreateTextFile;
import org.openrewrite.text.PlainText;
import org.openrewrite.text.PlainTextVisitor;
import org.openrewrite.text.PlainTextParser;
import org.openrewrite.text.FindAndReplace;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModerneLargeSourceSetTest {
    @TempDir
    Path dir;

    Path lstDir;
    Path runDir;

    @BeforeEach
    void lsts() throws Exception {
        lstDir = dir.resolve("lst");
        runDir = Files.createDirectories(dir.resolve("run"));
        // All three sources go into group "0", so a.txt, b.txt and sub/c.txt are visited in that
        // order.
        TreeSerializer.builder().build().write(Stream.of(text("a.txt"), text("b.txt"), text("sub/c.txt")),
                lstDir.resolve("0"));
    }

    static SourceFile text(String path) {
        // Each text is "Hello " plus its path, for example "Hello sub/c.txt", so the expected
        // strings show which file changed.
        return new PlainTextParser().parse("Hello " + path).findFirst().orElseThrow().withSourcePath(Paths.get(path));
    }

    ModerneLargeSourceSet lss(@Nullable List<String> excludedFiles) {
        return new ModerneLargeSourceSet(null, lstDir, runDir, excludedFiles);
    }

    /**
     * Asks for another cycle, so each cycle adds one "!": two cycles turn "Hello a.txt" into
     * "Hello!! a.txt".
     */
    public static class Exclaim extends Recipe {
        public String getDisplayName() {
            return "Exclaim";
        }

        public String getDescription() {
            return "Adds an exclamation mark to each Hello, once a cycle.";
        }

        public boolean causesAnotherCycle() {
            return true;
        }

        public TreeVisitor<?, ExecutionContext> getVisitor() {
            return new PlainTextVisitor<ExecutionContext>() {
                public PlainText visitText(PlainText text, ExecutionContext ctx) {
                    return text.withText(text.getText().replace("Hello", "Hello!"));
                }
            };
        }
    }

    public static class FailOnB extends Recipe {
        public String getDisplayName() {
            return "Fail on b.txt";
        }

        public String getDescription() {
            return "Throws on b.txt.";
        }

        public TreeVisitor<?, ExecutionContext> getVisitor() {
            return new TreeVisitor<Tree, ExecutionContext>() {
                public Tree preVisit(Tree tree, ExecutionContext ctx) {
                    // Only b.txt throws, which lets a test check that the other files still
                    // receive the edits of later recipes.
                    if (tree instanceof SourceFile && ((SourceFile) tree).getSourcePath().toString().equals("b.txt")) {
                        throw new IllegalStateException("boom");
                    }
                    return tree;
                }
            };
        }
    }

    /**
     * Each result as its before and after text, by path.
     */
    static Map<String, String> changes(RecipeRun run) {
        Map<String, String> changes = new TreeMap<>();
        for (Result result : run.getChangeset().getAllResults()) {
            // A deleted file has no after and a generated file has no before, so the path comes
            // from whichever side exists, and a missing side prints as "null".
            SourceFile any = result.getAfter() == null ? result.getBefore() : result.getAfter();
            changes.put(any.getSourcePath().toString(), (result.getBefore() == null ? null : result.getBefore().printAll()) +
                                                        " -> " + (result.getAfter() == null ? null : result.getAfter().printAll()));
        }
        return changes;
    }

    static ExecutionContext ctx() {
        return new InMemoryExecutionContext();
    }

    @Test
    void pendingEditsAreAppliedOnTheNextCycleAndByALaterRun() {
        // Two cycles in one run give two exclamation marks per file.
        assertEquals(Map.of("a.txt", "Hello a.txt -> Hello!! a.txt", "b.txt", "Hello b.txt -> Hello!! b.txt",
                "sub/c.txt", "Hello sub/c.txt -> Hello!! sub/c.txt"), changes(new Exclaim().run(lss(null), ctx(), 2)));

        // A new source set on the same run directory starts from the two marks left by the run
        // above, so one more cycle gives three, while the before text is still the original.
        assertEquals(Map.of("a.txt", "Hello a.txt -> Hello!!! a.txt", "b.txt", "Hello b.txt -> Hello!!! b.txt",
                "sub/c.txt", "Hello sub/c.txt -> Hello!!! sub/c.txt"), changes(new Exclaim().run(lss(null), ctx(), 1)));
    }

    @Test
    void aFileRevertedByALaterRunLeavesTheOtherPendingEdits() {
        new Exclaim().run(lss(null), ctx(), 1);

        // Removing "!" from a.txt only brings it back to its original text, so a.txt has no
        // result, but b.txt and sub/c.txt still report the edit pending from the first run.
        assertEquals(Map.of("b.txt", "Hello b.txt -> Hello! b.txt", "sub/c.txt", "Hello sub/c.txt -> Hello! sub/c.txt"),
                changes(new FindAndReplace("!", "", null, null, null, null, "a.txt").run(lss(null), ctx())));
    }

    @Test
    void theEditCountIncludesALastPageThatFilledUp() throws Exception {
        // Edits all three sources of group "0" directly, each marked as changed by Exclaim.
        new ModerneLargeSourceSet(null, lstDir, runDir, 0, null, 3, null)
                .edit(sf -> ((PlainText) sf).withText("changed").withMarkers(sf.getMarkers().add(
                        new RecipesThatMadeChanges(Tree.randomId(), List.of(List.of(new Exclaim()))))), new AtomicBoolean(), 0);

        // The count file records group "0" with all three edits.
        assertEquals("0=3\n", Files.readString(runDir.resolve("edit.count.map")));
    }

    @Test
    void deletedAndGeneratedFilesAreRecorded() {
        // DRAFT.txt is created and then deleted within the same run, so it must leave no result,
        // while NOTICE.txt is new and a.txt is gone.
        Recipe recipe = new CompositeRecipe(List.of(new DeleteSourceFiles("a.txt"),
                new CreateTextFile("Notice", "NOTICE.txt", null), new CreateTextFile("Draft", "DRAFT.txt", null),
                new DeleteSourceFiles("DRAFT.txt")));

        assertEquals(Map.of("a.txt", "Hello a.txt -> null", "NOTICE.txt", "null -> Notice"),
                changes(recipe.run(lss(null), ctx())));
    }

    @Test
    void excludedFilesAreLeftAlone() {
        assertEquals(Map.of("b.txt", "Hello b.txt -> Hello! b.txt"),
                changes(new Exclaim().run(lss(List.of("./a.txt", "./sub/**")), ctx(), 1)));
    }

    @Test
    void aFileTheRecipeFailedOnGoesToTheErrorPages() throws Exception {
        // FailOnB runs before Exclaim in every cycle, so the error on b.txt keeps Exclaim from
        // changing it.
        RecipeRun run = new CompositeRecipe(List.of(new FailOnB(), new Exclaim())).run(lss(null), ctx(), 1);

        assertEquals(Map.of("a.txt", "Hello a.txt -> Hello! a.txt", "sub/c.txt", "Hello sub/c.txt -> Hello! sub/c.txt"),
                changes(run));
        try (Stream<Path> files = Files.list(runDir)) {
            // The error page for group 0 is named errors-<number>-0.map.
            assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("errors-\\d+-0\\.map")));
        }
    }

    @Test
    void editStopsAtTheYieldLimitAndResumesAfterTheLastYieldedSource() {
        // With this configuration each edit call maps one source and then sets the yield flag.
        ModerneLargeSourceSet lss = new ModerneLargeSourceSet(null, lstDir, runDir, 0, null, 200, 1);
        AtomicBoolean yieldFlag = new AtomicBoolean();
        List<String> mapped = new ArrayList<>();

        lss.edit(sf -> {
            mapped.add(sf.getSourcePath().toString());
            return sf;
        }, yieldFlag, 0);
        // The first call stops after a.txt and signals the caller through the flag.
        assertEquals(List.of("a.txt"), mapped);
        assertTrue(yieldFlag.get());

        // The next cycle has to be started before edit resumes, and the flag is cleared so the
        // second call can run.
        lss.beforeCycle();
        yieldFlag.set(false);
        lss.edit(sf -> {
            mapped.add(sf.getSourcePath().toString());
            return sf;
        }, yieldFlag, 1);
        // The second call continues with b.txt instead of starting over at a.txt.
        assertEquals(List.of("a.txt", "b.txt"), mapped);
    }

    @Test
    void stylesOfAGroupApplyToItsLstsOnly() throws Exception {
        TreeSerializer serializer = TreeSerializer.builder().build();
        serializer.write(Stream.of(text("other.txt")), lstDir.resolve("1"));
        // The styles file is placed only in group "0", next to its LSTs, while other.txt sits in
        // group "1".
        serializer.getMapper().writeValue(lstDir.resolve("0/team.styles").toFile(), new NamedStyles[]{
                new NamedStyles(Tree.randomId(), "com.example.Team", "Team", null, Set.of(), List.of())});
        List<String> styled = new ArrayList<>();

        lss(null).edit(sf -> {
            styled.add(sf.getSourcePath() + ":" + sf.getMarkers().findFirst(NamedStyles.class).map(NamedStyles::getName).orElse(""));
            return sf;
        });

        // The three sources of group "0" carry the Team style marker, and other.txt has none, so
        // it gets an empty name.
        assertEquals(List.of("a.txt:com.example.Team", "b.txt:com.example.Team", "sub/c.txt:com.example.Team", "other.txt:"),
                styled);
    }

    /**
     * Writes a jar whose entries each hold their own name as content, so extracted x.lst reads
     * "x.lst".
     */
    static File jar(Path jar, String... entries) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return jar.toFile();
    }

    @Test
    void extractHonoursItsOptionsAndRejectsEntriesThatClimbOut() throws Exception {
        List<File> jars = singletonList(jar(dir.resolve("a.jar"), "x.lst", "m/y.styles", "scm.properties", "README.md"));
        File target = dir.resolve("extracted").toFile();

        // The .lst and .styles entries of the first jar land under 0/, scm.properties lands at the
        // target root, and README.md is skipped.
        ModerneLargeSourceSet.extract(jars, target, null);
        assertEquals("x.lst", Files.readString(target.toPath().resolve("0/x.lst")));
        assertTrue(Files.exists(target.toPath().resolve("0/m/y.styles")));
        assertTrue(Files.exists(target.toPath().resolve("scm.properties")));
        assertFalse(Files.exists(target.toPath().resolve("0/README.md")));

        Files.delete(target.toPath().resolve("0/x.lst"));
        // With default options a second extract into the existing target does not restore the
        // deleted x.lst.
        ModerneLargeSourceSet.extract(jars, target, null);
        assertFalse(Files.exists(target.toPath().resolve("0/x.lst")));
        // CREATE_NEW fails with IllegalStateException because extracted files already exist, while
        // TRUNCATE_EXISTING writes the entries again and restores x.lst.
        assertThrows(IllegalStateException.class,
                () -> ModerneLargeSourceSet.extract(jars, target, null, StandardOpenOption.CREATE_NEW));
        ModerneLargeSourceSet.extract(jars, target, null, StandardOpenOption.TRUNCATE_EXISTING);
        assertTrue(Files.exists(target.toPath().resolve("0/x.lst")));

        // An entry path with "../" segments that would resolve outside the target is rejected with
        // "Bad zip entry", and no file is written above the target directory.
        IOException climbing = assertThrows(IOException.class, () -> ModerneLargeSourceSet.extract(
                singletonList(jar(dir.resolve("b.jar"), "../../evil.lst")), dir.resolve("other").toFile(), null));
        assertEquals("Bad zip entry", climbing.getMessage());
        assertFalse(Files.exists(dir.resolve("evil.lst")));
    }
}
