package io.moderne.commons;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.openrewrite.SourceFile;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.marker.Markers;
import org.openrewrite.marker.OperatingSystemProvenance;

/**
 * The markers that every LST of one build shares.
 */
public final class CommonMarkers {
    /**
     * Reading the git repository is costly, so it is done once a root directory.
     */
    private static final Map<Path, Optional<GitProvenance>> gitProvenance = new ConcurrentHashMap<>();

    private CommonMarkers() {
    }

    public static <S extends SourceFile> S addMarkers(Path rootDir, S sourceFile) {
        Markers markers = sourceFile.getMarkers().addIfAbsent(OperatingSystemProvenance.current());
        Optional<GitProvenance> git = gitProvenance.computeIfAbsent(rootDir.toAbsolutePath().normalize(),
                dir -> Optional.ofNullable(GitProvenance.fromProjectDirectory(dir, null)));
        if (git.isPresent()) {
            markers = markers.addIfAbsent(git.get());
        }
        return sourceFile.withMarkers(markers);
    }
}
