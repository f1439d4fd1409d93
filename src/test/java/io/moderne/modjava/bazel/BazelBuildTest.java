/*
 * Tests the build-bazel command against a small Bazel workspace that is written again before each
 * test. The workspace holds one java_library rule over two Java files, plus a properties file that
 * belongs to no rule. The tests read the LSTs written by the command back through
 * BuildTest.readLsts. They check the markers the command adds, the default Java version, the
 * failure message from a failed Bazel build, and that a workspace bazelisk is run instead of
 * bazel.
 */
package io.moderne.modjava.bazel;

import io.moderne.modjava.ModJavaRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.SourceFile;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.marker.JavaVersion;
import org.openrewrite.java.tree.J;
import org.openrewrite.marker.BuildTool;
import org.openrewrite.properties.tree.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BazelBuildTest {
    @TempDir
    Path dir;

    Path workspace;

    @BeforeEach
    void workspace() throws Exception {
        // The workspace sits in its own subdirectory, so the output directory created beside it is
        // outside the workspace.
        workspace = dir.resolve("ws");
        // An empty WORKSPACE file marks the workspace root, and the javacopts set source and
        // target to 11, which the version markers must reflect.
        BuildTest.write(workspace, Map.of(
                "WORKSPACE", "",
                "lib/BUILD", "java_library(\n    name = \"greeter\",\n    srcs = glob([\"src/**/*.java\"]),\n" +
                             "    javacopts = [\"-source\", \"11\", \"-target\", \"11\"],\n)\n",
                "lib/src/com/example/Greeter.java", "package com.example;\n\npublic class Greeter {\n" +
                                                    "    String greet() {\n        return new Names().format();\n    }\n}\n",
                "lib/src/com/example/Names.java", "package com.example;\n\npublic class Names {\n" +
                                                  "    String format() {\n        return \"Hello\";\n    }\n}\n",
                "config/app.properties", "greeting=Hello\n"));
    }

    @Test
    void buildsTheRulesSourcesWithTheirMarkersThenTheRest() throws Exception {
        Path out = dir.resolve("out");

        // Output is read from out/greeter, a subdirectory named after the rule's name.
        ModJavaRunner runner = ModJavaRunner.run("build-bazel", workspace.toString(), "//lib:greeter",
                "--output-dir", out.toString());

        assertNull(runner.failure);
        // A TreeMap sorts by source path, so the key comparison does not depend on the order in
        // which the LSTs were written or listed.
        Map<String, SourceFile> lsts = new TreeMap<>();
        for (SourceFile sf : BuildTest.readLsts(out.resolve("greeter"))) {
            lsts.put(sf.getSourcePath().toString(), sf);
        }
        // The properties file outside the rule is still built, and every source path is relative
        // to the workspace root.
        assertEquals(List.of("config/app.properties", "lib/src/com/example/Greeter.java",
                "lib/src/com/example/Names.java"), List.copyOf(lsts.keySet()));
        assertInstanceOf(Properties.File.class, lsts.get("config/app.properties"));
        J.CompilationUnit greeter = (J.CompilationUnit) lsts.get("lib/src/com/example/Greeter.java");
        JavaVersion version = greeter.getMarkers().findFirst(JavaVersion.class).orElseThrow();
        assertEquals("11", version.getSourceCompatibility());
        assertEquals("11", version.getTargetCompatibility());
        // The source-set marker carries the rule kind, while the project marker carries the rule
        // name.
        assertEquals("java_library", greeter.getMarkers().findFirst(JavaSourceSet.class).orElseThrow().getName());
        assertEquals("greeter", greeter.getMarkers().findFirst(JavaProject.class).orElseThrow().getProjectName());
        assertEquals(BuildTool.Type.Bazel, greeter.getMarkers().findFirst(BuildTool.class).orElseThrow().getType());
        // The generated aspects file must already be removed once a successful build ends.
        assertFalse(Files.exists(workspace.resolve(".moderne/aspects.bzl")));
    }

    @Test
    void javaVersionDefaultsTo17WithoutJavacopts() throws Exception {
        // BUILD is rewritten with neither javacopts nor srcs, so no Java version comes from the
        // rule.
        Files.writeString(workspace.resolve("lib/BUILD"), "java_library(\n    name = \"greeter\",\n)\n");
        Path out = dir.resolve("out");

        // The result is not checked here; the test only inspects the Java file it reads back.
        ModJavaRunner.run("build-bazel", workspace.toString(), "//lib:greeter", "--output-dir", out.toString());

        SourceFile java = BuildTest.readLsts(out.resolve("greeter")).stream()
                .filter(J.CompilationUnit.class::isInstance).findFirst().orElseThrow();
        JavaVersion version = java.getMarkers().findFirst(JavaVersion.class).orElseThrow();
        assertEquals("17", version.getSourceCompatibility());
        assertEquals("17", version.getTargetCompatibility());
    }

    @Test
    void failedBazelBuildIsReportedAndTheAspectsFileRemoved() throws Exception {
        ModJavaRunner runner = ModJavaRunner.run("build-bazel", workspace.toString(), "//lib:missing",
                "--output-dir", dir.resolve("out").toString());

        // The message names the full Bazel command, including its --aspects argument, then the
        // workspace and exit code 1 for the unknown target.
        assertTrue(runner.failure.startsWith("Bazel process (bazel build //lib:missing --aspects="), runner.failure);
        assertTrue(runner.failure.endsWith(" in " + workspace + " returned exit code 1"), runner.failure);
        assertFalse(Files.exists(workspace.resolve(".moderne/aspects.bzl")));
    }

    @Test
    void bazeliskInTheWorkspaceRunsInsteadOfBazel() throws Exception {
        // The script exits with 3, a code Bazel would not return here, so the expected message
        // proves that the script ran and not bazel.
        Path bazelisk = workspace.resolve("bazelisk");
        Files.writeString(bazelisk, "#!/bin/sh\nexit 3\n");
        assertTrue(bazelisk.toFile().setExecutable(true));

        ModJavaRunner runner = ModJavaRunner.run("build-bazel", workspace.toString(), "//lib:greeter",
                "--output-dir", dir.resolve("out").toString());

        // The command appears as ./bazelisk, resolved within the workspace.
        assertTrue(runner.failure.startsWith("Bazel process (./bazelisk build //lib:greeter "), runner.failure);
        assertTrue(runner.failure.endsWith("returned exit code 3"), runner.failure);
    }
}
