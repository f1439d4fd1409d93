/*
 * Tests the build command on sources in several languages and on skipping files already listed in
 * given manifests. It also holds two helpers shared by the other tests: write lays out files under
 * a root, and readLsts reads back every source file the command wrote. Each test parses the
 * printed form of the LSTs and the manifest.csv written beside them.
 */
package io.moderne.modjava.bazel;

import io.moderne.modjava.ModJavaRunner;
import io.moderne.serialization.TreeSerializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.SourceFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BuildTest {
    /**
     * One small source per language parser, each expected to print back exactly as written.
     */
    static final Map<String, String> SOURCES = Map.of(
            "app.js", "function greet(name) {\n    return \"Hello, \" + name;\n}\n",
            "util.ts", "export function add(a: number, b: number): number {\n    return a + b;\n}\n",
            "tool.py", "def greet(name):\n    return \"Hello, \" + name\n",
            "Script.groovy", "def greet(String name) {\n    \"Hello, \" + name\n}\n",
            "build.gradle", "plugins {\n    id 'java'\n}\n");

    @TempDir
    Path dir;

    /**
     * Keys are paths relative to the root, and values are file contents.
     */
    static void write(Path root, Map<String, String> files) throws Exception {
        for (Map.Entry<String, String> file : files.entrySet()) {
            // Parents are created for each file, so nested keys such as lib/src/... need no
            // separate setup.
            Files.createDirectories(root.resolve(file.getKey()).getParent());
            Files.writeString(root.resolve(file.getKey()), file.getValue());
        }
    }

    /**
     * A serializer with default settings reads every .lst file directly in the directory, not in
     * subdirectories, and their source files are concatenated. The order depends on Files.list and
     * is unspecified, so callers sort or filter.
     */
    static List<SourceFile> readLsts(Path outputDir) throws Exception {
        TreeSerializer serializer = TreeSerializer.builder().build();
        try (Stream<Path> files = Files.list(outputDir)) {
            return files.filter(p -> p.toString().endsWith(".lst"))
                    .flatMap(p -> serializer.read(p).stream())
                    .collect(Collectors.toList());
        }
    }

    @Test
    void buildWritesLstsAndManifest() throws Exception {
        Path root = dir.resolve("app");
        write(root, SOURCES);
        Path out = Files.createDirectories(dir.resolve("out"));

        ModJavaRunner runner = ModJavaRunner.run("build", root.toString(), "--output-dir", out.toString());

        assertNull(runner.failure);
        Map<String, String> printed = new TreeMap<>();
        // The class's simple name plus the full print shows both the parser used and that printing
        // round-trips the source.
        for (SourceFile sf : readLsts(out)) {
            printed.put(sf.getSourcePath().toString(), sf.getClass().getSimpleName() + ":" + sf.printAll());
        }
        assertEquals(Map.of(
                "app.js", "CompilationUnit:" + SOURCES.get("app.js"),
                "util.ts", "CompilationUnit:" + SOURCES.get("util.ts"),
                "tool.py", "CompilationUnit:" + SOURCES.get("tool.py"),
                "Script.groovy", "CompilationUnit:" + SOURCES.get("Script.groovy"),
                "build.gradle", "CompilationUnit:" + SOURCES.get("build.gradle")), printed);
        // Each manifest line holds the source path, the tree class, then the tool name and
        // version, and the lines are sorted because the write order is not fixed.
        assertEquals(List.of(
                        "Script.groovy,org.openrewrite.groovy.tree.G$CompilationUnit,mod-java,1.0.0",
                        "app.js,org.openrewrite.javascript.tree.JS$CompilationUnit,mod-java,1.0.0",
                        "build.gradle,org.openrewrite.groovy.tree.G$CompilationUnit,mod-java,1.0.0",
                        "tool.py,org.openrewrite.python.tree.Py$CompilationUnit,mod-java,1.0.0",
                        "util.ts,org.openrewrite.javascript.tree.JS$CompilationUnit,mod-java,1.0.0"),
                Files.readAllLines(out.resolve("manifest.csv")).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void filesListedInGivenManifestsAreNotParsedAgain() throws Exception {
        Path root = dir.resolve("app");
        write(root, Map.of("a.groovy", "def a = 1\n", "b.groovy", "def b = 2\n", "sub/c.py", "c = 3\n"));
        // Two manifests are given as extra arguments, and every file listed in either one is
        // skipped.
        Path earlier = dir.resolve("earlier.csv");
        Files.writeString(earlier, "a.groovy,org.openrewrite.groovy.tree.G$CompilationUnit,mod-java,1.0.0\n");
        Path other = dir.resolve("other.csv");
        // The separator is the platform's, so the manifest path matches the form the command
        // compares.
        Files.writeString(other, "sub" + File.separator + "c.py,org.openrewrite.python.tree.Py$CompilationUnit,mod-java,1.0.0\n");
        Path out = Files.createDirectories(dir.resolve("out"));

        ModJavaRunner runner = ModJavaRunner.run("build", root.toString(), earlier.toString(), other.toString(),
                "--output-dir", out.toString());

        assertNull(runner.failure);
        // Only b.groovy is parsed, since a.groovy and sub/c.py each appear in a given manifest.
        assertEquals(List.of("b.groovy"), readLsts(out).stream()
                .map(sf -> sf.getSourcePath().toString()).collect(Collectors.toList()));
        // The new manifest lists only what this build parsed, not the entries of the manifests it
        // was given.
        assertEquals(1, Files.readAllLines(out.resolve("manifest.csv")).size());
    }
}
