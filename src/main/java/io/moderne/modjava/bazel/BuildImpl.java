/*
 * Parses the workspace's JavaScript, Python, Groovy and Gradle files and leaves out any path
 * listed in the given manifest files. Each parsed tree is serialized to outputDir, and a row for
 * it goes to outputDir/manifest.csv. readManifestPaths runs while the parser is built, so all
 * manifests are read before any parsing starts.
 */
package io.moderne.modjava.bazel;

import io.moderne.commons.CommonMarkers;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.commons.build.ModJavaBuildFilter;
import io.moderne.commons.utils.ProgressUtils;
import io.moderne.commons.utils.SourceFileUtils;
import io.moderne.modjava.commands.Build;
import io.moderne.serialization.TreeSerializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import lombok.Value;
import org.openrewrite.gradle.GradleParser;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.javascript.JavaScriptParser;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.python.PythonParser;

@Value
public class BuildImpl {
    /**
     * Supplies rootDir, outputDir and the manifests to exclude.
     */
    Build build;

    @SneakyThrows
    public void writeManifest(ProgressBar progressBar) {
        TreeSerializer treeSerializer = TreeSerializer.builder().build();
        // onParse passes the number of files to the progress bar as its maximum.
        OmniParser omniParser = OmniParser.builder(JavaScriptParser.builder().build(),
                        PythonParser.builder().build(),
                        GroovyParser.builder().build(),
                        GradleParser.builder().build())
                .exclusions(readManifestPaths())
                .onParse(progressBar::setMax)
                .build();

        // newBufferedWriter with default options creates or truncates manifest.csv. The
        // serializer's write must run inside this block because the peek writes rows while the
        // stream is being consumed.
        try (BufferedWriter manifestWriter = Files.newBufferedWriter(build.outputDir.resolve("manifest.csv"))) {
            // The input files are those under rootDir that ModJavaBuildFilter accepts for this
            // parser.
            treeSerializer.write(
                    omniParser.parse(new ModJavaBuildFilter().accepted(omniParser, build.rootDir), build.rootDir,
                                    ProgressUtils.progressReportingExecutionContext(progressBar))
                            .peek(s -> {
                                try {
                                    // Each row holds the source path, the tree type name, the
                                    // fixed tool name mod-java and the configured version. The row
                                    // is written before markers are added.
                                    manifestWriter.write(String.format("%s,%s,%s,%s\n",
                                            s.getSourcePath(),
                                            SourceFileUtils.getTypeName(s.getClass()),
                                            "mod-java",
                                            GlobalConfiguration.getInstance().getVersion()));
                                } catch (IOException e) {
                                    // The lambda cannot throw a checked exception, so the failure
                                    // is wrapped and ends the serialization.
                                    throw new UncheckedIOException(e);
                                }
                            })
                            .map(s -> CommonMarkers.addMarkers(build.rootDir, s)),
                    build.outputDir
            );
        }
    }

    /**
     * Keeps the text before the first comma of each line, so src/Main.java,x,y gives
     * src/Main.java. A line without a comma, including an empty line, makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private List<Path> readManifestPaths() {
        try {
            List<Path> paths = new ArrayList<>();
            for (Path manifest : build.manifests) {
                Files.readAllLines(manifest).forEach(line -> {
                    // The first column of each manifest line is a source path
                    paths.add(Paths.get(line.substring(0, line.indexOf(','))));
                });
            }
            return paths;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
