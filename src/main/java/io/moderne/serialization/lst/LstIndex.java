package io.moderne.serialization.lst;

import com.fasterxml.jackson.core.StreamReadConstraints;

import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.openrewrite.SourceFile;
import org.openrewrite.style.NamedStyles;

/**
 * The LST files of a directory, by group. Groups are walked in the order of their keys, and the
 * files of a group in the order given, so that every walk meets the source files in one order.
 */
public class LstIndex {
    private final Map<String, List<Path>> lstsByGroup;
    private final Map<String, List<Path>> stylesByGroup;
    private final TreeSerializer serializer;
    private final Map<Path, List<SourceFile>> cache = new ConcurrentHashMap<>();
    private final Map<String, List<NamedStyles>> stylesOfGroup = new ConcurrentHashMap<>();

    public LstIndex(Map<String, List<Path>> lstsByGroup, Map<String, List<Path>> stylesByGroup,
                    StreamReadConstraints streamReadConstraints, LstFormatVersion lstFormatVersion, int segmentSize) {
        this.lstsByGroup = new TreeMap<>(lstsByGroup);
        this.stylesByGroup = stylesByGroup;
        this.serializer = TreeSerializer.builder()
                .lstVersion(lstFormatVersion)
                .streamReadConstraints(streamReadConstraints)
                .build();
    }

    /**
     * @param cache keep the source files read in memory for later walks, until {@link #clearCache()}
     */
    public LstIterator iterator(boolean cache) {
        return new LstIterator(this, cache);
    }

    public void clearCache() {
        cache.clear();
    }

    Map<String, List<Path>> getLstsByGroup() {
        return lstsByGroup;
    }

    /**
     * The source files of one LST file, with the styles of its group added as markers.
     */
    List<SourceFile> read(String group, Path lst, boolean keep) {
        List<SourceFile> cached = cache.get(lst);
        if (cached != null) {
            return cached;
        }
        List<SourceFile> sourceFiles = serializer.read(lst);
        for (NamedStyles style : stylesOfGroup.computeIfAbsent(group, this::readStyles)) {
            sourceFiles.replaceAll(sf -> sf.withMarkers(sf.getMarkers().addIfAbsent(style)));
        }
        if (keep) {
            cache.put(lst, sourceFiles);
        }
        return sourceFiles;
    }

    private List<NamedStyles> readStyles(String group) {
        List<NamedStyles> styles = new ArrayList<>();
        for (Path stylesFile : stylesByGroup.getOrDefault(group, Collections.emptyList())) {
            try {
                Collections.addAll(styles, serializer.getMapper().readValue(stylesFile.toFile(), NamedStyles[].class));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return styles;
    }
}
