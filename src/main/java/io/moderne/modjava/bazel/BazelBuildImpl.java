/*
 * Runs a Bazel build of one rule with an aspect attached, then turns the compilation_info.json
 * files that the aspect leaves under bazel-out into serialized source trees. The aspect file is
 * copied into the workspace before the build and deleted right after it. For each target whose
 * rule kind is Java or Kotlin JVM, a parser built on that target's classpath reads the sources and
 * the generated sources, and markers are added. Every target then also gets a resource-only pass
 * over the whole workspace that skips the sources already parsed. Both passes write to outputDir
 * resolved by the target name.
 */
package io.moderne.modjava.bazel;

import io.moderne.commons.CommonMarkers;
import io.moderne.commons.ExecShell;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.commons.utils.ProgressUtils;
import io.moderne.modjava.commands.BuildBazel;
import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.Value;
import org.openrewrite.ExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.internal.JavaTypeCache;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.marker.JavaVersion;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.marker.BuildTool;
import org.openrewrite.marker.Markers;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;

@Value
public class BazelBuildImpl {
    /**
     * Supplies rootDir, rule, logFile and outputDir.
     */
    BuildBazel buildBazel;

    /**
     * SneakyThrows lets the IOException from Files.walk leave this method without being declared.
     */
    @SneakyThrows
    public void writeBazelTrees(ProgressBar progressBar) {
        Path aspectsFile = GlobalConfiguration.getInstance().getResource("aspects.bzl");
        // The aspect label below is //:.moderne/aspects.bzl, so the file must sit at this path
        // under the workspace root.
        Path inputAspectsFile = buildBazel.rootDir.resolve(".moderne/aspects.bzl");

        try {
            Files.createDirectories(inputAspectsFile.getParent());
            Files.copy(aspectsFile, inputAspectsFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to copy the Bazel aspects file to disk.", e);
        }

        // A bazelisk file in rootDir is run as ./bazelisk; otherwise bazel is taken from the PATH.
        // The text after % names info_aspect inside the copied file, and the +jsons and +protos
        // groups make Bazel build the aspect's outputs along with the default ones.
        ExecShell command = new ExecShell(Files.exists(buildBazel.rootDir.resolve("bazelisk")) ? "./bazelisk" : "bazel", buildBazel.rootDir)
                .params("build", buildBazel.rule)
                .arg("--aspects", "//:.moderne/aspects.bzl%info_aspect")
                .arg("--experimental_show_artifacts")
                .arg("--experimental_check_output_files")
                .arg("--output_groups", "+default,+jsons,+protos");
        int exitCode = command.runAndLog(buildBazel.logFile);

        // The delete comes before the exit-code check, so the copied aspect file is removed after
        // a failed build too. If the delete fails, this error is thrown instead of the exit-code
        // error.
        if (!inputAspectsFile.toFile().delete()) {
            throw new RuntimeException("Unable to delete the Bazel aspects file.");
        }

        if (exitCode != 0) {
            throw new RuntimeException("Bazel process (" + command + ") in " + buildBazel.rootDir + " returned exit code " + exitCode);
        }

        // Bazel's convenience link is named after the workspace directory, so rootDir /src/app
        // gives /src/app/bazel-app/bazel-out. FOLLOW_LINKS lets the walk descend through that
        // link.
        // The paths that the aspect writes are relative to that execution root; sources are found
        // in the workspace, so that their source paths come out relative to rootDir.
        Path execRoot = buildBazel.rootDir.resolve("bazel-" + buildBazel.rootDir.toFile().getName());
        Path bazelOut = execRoot.resolve("bazel-out");
        // Try-with-resources closes the directory walk, which holds open directory handles.
        try (Stream<Path> paths = Files.walk(bazelOut, FileVisitOption.FOLLOW_LINKS)) {
            // All info files are loaded before any parsing starts, and one unreadable file throws
            // UncheckedIOException and stops the whole run.
            List<CompilationInfo> info = paths
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith("compilation_info.json"))
                    .map(CompilationInfo::load)
                    .collect(Collectors.toList());
            for (CompilationInfo compilationInfo : info) {
                // Each target gets its own serializer.
                TreeSerializer treeSerializer = TreeSerializer.builder().build();

                // For example, a target named lib is written under outputDir/lib.
                Path path = buildBazel.outputDir.resolve(compilationInfo.target);
                // This list is filled by peek while the first write consumes its stream, so it is
                // complete before the resource pass below reads it as exclusions.
                List<Path> sourcePathsProcessed = new ArrayList<>();
                // Only java_ and kt_jvm_ rule kinds get the compiler-backed parse; targets of any
                // other kind get only the resource pass.
                if (compilationInfo.isJavaRule() || compilationInfo.ruleKind.startsWith("kt_jvm_")) {
                    // The same cache goes to the Java parser and to the JavaSourceSet marker, so
                    // both build their types from one cache.
                    JavaTypeCache typeCache = new JavaTypeCache();
                    // Classpath entries are resolved against execRoot because the aspect writes
                    // them relative to the execution root.
                    OmniParser parser = OmniParser.builder(OmniParser.defaultResourceParsers(),
                                    JavaParser.fromJavaVersion()
                                            .classpath(resolve(execRoot, compilationInfo.getClasspath()))
                                            .typeCache(typeCache)
                                            .build(),
                                    KotlinParser.builder()
                                            .classpath(resolve(execRoot, compilationInfo.getClasspath()))
                                            .build())
                            .onParse(progressBar::setMax)
                            .build();
                    ExecutionContext ctx = ProgressUtils.progressReportingExecutionContext(progressBar);
                    treeSerializer.write(Stream.concat(
                                            parser.parse(resolve(buildBazel.rootDir, compilationInfo.getSourcePaths()), buildBazel.rootDir, ctx),
                                            parser.parse(resolve(buildBazel.rootDir, compilationInfo.getGeneratedSourcePaths()), buildBazel.rootDir, ctx))
                                    .map(s -> {
                                        // These two values describe the JVM that runs this tool,
                                        // not the javac that Bazel used.
                                        String specVersion = System.getProperty("java.specification.version", "");
                                        String vendor = System.getProperty("java.vm.vendor", "");

                                        // Comes from the javac options. It falls back to "17" when
                                        // the flag is missing or is the last option with no value
                                        // after it.
                                        String source = Optional.ofNullable(compilationInfo.getOption("-source")).orElse("17");
                                        String target = Optional.ofNullable(compilationInfo.getOption("-target")).orElse("17");
                                        // addIfAbsent keeps any marker of the same type that the
                                        // parser or an earlier step already attached.
                                        Markers markers = s.getMarkers()
                                                .addIfAbsent(new JavaVersion(Tree.randomId(), specVersion, vendor, source, target))
                                                .addIfAbsent(new BuildTool(Tree.randomId(), BuildTool.Type.Bazel, "unknown"))
                                                .addIfAbsent(new JavaProject(Tree.randomId(), compilationInfo.target, null));
                                        // Only Java rules get a source set marker
                                        if (compilationInfo.isJavaRule()) {
                                            // The source set is named after the rule kind, for
                                            // example java_library.
                                            markers = markers.addIfAbsent(JavaSourceSet.build(compilationInfo.ruleKind, resolve(execRoot, compilationInfo.getClasspath()), typeCache, false));
                                        }
                                        return (SourceFile) s.withMarkers(markers);
                                    }).map(sf -> CommonMarkers.addMarkers(buildBazel.rootDir, sf))
                                    .peek(sf -> sourcePathsProcessed.add(sf.getSourcePath())), path);
                }

                // Runs for every target, including non-JVM ones. It parses all of rootDir with the
                // default resource parsers and leaves out the paths that the JVM pass recorded.
                treeSerializer.write(OmniParser.builder(OmniParser.defaultResourceParsers()).exclusions(sourcePathsProcessed).build()
                                .parseAll(buildBazel.rootDir)
                                .map(sf -> CommonMarkers.addMarkers(buildBazel.rootDir, sf)),
                        path
                );
            }
        }
    }

    /**
     * Resolves each path against dir. For example, /src/app with lib/A.java gives
     * /src/app/lib/A.java, while an absolute entry stays unchanged.
     */
    private static List<Path> resolve(Path dir, List<Path> paths) {
        return paths.stream().map(dir::resolve).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "BuildBazelImpl(buildBazel=" + buildBazel + ")";
    }
}
