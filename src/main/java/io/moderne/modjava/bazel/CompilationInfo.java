/*
 * Holds one compilation_info.json as read by Jackson. Snake-case naming maps source_paths,
 * generated_source_paths, javac_options and rule_kind onto these fields, and unknown keys are
 * ignored. Missing lists become empty, paths under external/ are dropped, and a javac option's
 * value is the token that follows its flag.
 */
package io.moderne.modjava.bazel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.openrewrite.internal.lang.Nullable;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
class CompilationInfo {
    /**
     * Field visibility ANY lets Jackson fill the private fields directly, without setters.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private List<Path> sourcePaths;
    private List<Path> generatedSourcePaths;

    List<Path> classpath;
    private List<String> javacOptions;

    /**
     * The Bazel target name.
     */
    String target;

    /**
     * The full Bazel rule type name.
     */
    String ruleKind;

    public static CompilationInfo load(Path path) {
        try {
            return mapper.readValue(path.toFile(), CompilationInfo.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * java_library gives true and kt_jvm_library gives false. It needs rule_kind in the JSON,
     * because a null ruleKind throws NullPointerException.
     */
    final boolean isJavaRule() {
        return ruleKind.startsWith("java_");
    }

    public final List<Path> getClasspath() {
        if (classpath == null) {
            return Collections.emptyList();
        }
        return classpath;
    }

    /**
     * Returns a new list without paths beginning with external/, such as external/maven/Foo.java.
     */
    public final List<Path> getSourcePaths() {
        if (sourcePaths == null) {
            return Collections.emptyList();
        }

        // Remove external dependencies
        return sourcePaths.stream()
                .filter(s -> !s.toString().startsWith("external/"))
                .collect(Collectors.toList());
    }

    public final List<Path> getGeneratedSourcePaths() {
        if (generatedSourcePaths == null) {
            return Collections.emptyList();
        }

        // Remove external dependencies
        return generatedSourcePaths.stream()
                .filter(s -> !s.toString().startsWith("external/"))
                .collect(Collectors.toList());
    }

    /**
     * Returns the token after the first occurrence of the flag that has one: with
     * ["-source","11","-target","8"], "-target" gives "8". A flag in last place with nothing after
     * it, or a missing flag, gives null.
     */
    public final @Nullable String getOption(String option) {
        if (javacOptions == null) {
            return null;
        }

        for (int i = 0; i < javacOptions.size(); i++) {
            String opt = javacOptions.get(i);
            if (opt.equals(option)) {
                if (i + 1 < javacOptions.size()) {
                    return javacOptions.get(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * The no-argument constructor lets Jackson create the instance before it fills the fields.
     */
    public CompilationInfo() {
    }
}
