package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;

import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Writes LSTs as a Smile stream of source files, one .lst file a write, and reads them back.
 */
public class TreeSerializer {
    @Getter
    private final ObjectMapper mapper;

    @Builder
    private TreeSerializer(@Nullable ClassLoader classLoader, @Nullable LstFormatVersion lstVersion,
                           @Nullable StreamReadConstraints streamReadConstraints) {
        SmileFactory factory = new SmileFactory();
        if (streamReadConstraints != null) {
            factory.setStreamReadConstraints(streamReadConstraints);
        }
        // V1, the only format, is plain Smile on the trees' own Jackson annotations.
        mapper = new ObjectMapper(factory)
                .registerModule(new ParameterNamesModule())
                .registerModule(new JavaTimeModule())
                // Source paths stay relative: Jackson's own form of a Path is an absolute URI.
                .registerModule(new SimpleModule()
                        .addSerializer(Path.class, new ToStringSerializer(Path.class))
                        .addDeserializer(Path.class, new FromStringDeserializer<Path>(Path.class) {
                            @Override
                            protected Path _deserialize(String value, DeserializationContext ctxt) {
                                return Paths.get(value);
                            }
                        }))
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                // Single-argument constructors, such as a marker's of its id, take named properties.
                .setConstructorDetector(ConstructorDetector.USE_PROPERTIES_BASED);
        if (classLoader != null) {
            mapper.setTypeFactory(TypeFactory.defaultInstance().withClassLoader(classLoader));
        }
    }

    /**
     * Writes the source files into a new .lst file in the directory, beside any written before.
     */
    public void write(Stream<SourceFile> sourceFiles, Path dir) throws IOException {
        Files.createDirectories(dir);
        Path lst = Files.createTempFile(dir, "", ".lst");
        Iterator<SourceFile> it = sourceFiles.iterator();
        try (JsonGenerator generator = mapper.createGenerator(lst.toFile(), JsonEncoding.UTF8)) {
            while (it.hasNext()) {
                mapper.writeValue(generator, it.next());
            }
        }
    }

    /**
     * Writes the source files, skipping the nulls that stand for deletions, into the file.
     */
    public void write(List<SourceFile> sourceFiles, @Nullable ProgressBar progressBar, File lst) throws IOException {
        try (JsonGenerator generator = mapper.createGenerator(lst, JsonEncoding.UTF8)) {
            for (SourceFile sourceFile : sourceFiles) {
                if (sourceFile != null) {
                    mapper.writeValue(generator, sourceFile);
                    if (progressBar != null) {
                        progressBar.step();
                    }
                }
            }
        }
    }

    public List<SourceFile> read(Path lst) {
        // Each source file is read on its own, as it was written: object ids are scoped to one.
        try (JsonParser parser = mapper.createParser(lst.toFile())) {
            List<SourceFile> sourceFiles = new ArrayList<>();
            while (parser.nextToken() != null) {
                sourceFiles.add(mapper.readValue(parser, SourceFile.class));
            }
            return sourceFiles;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
