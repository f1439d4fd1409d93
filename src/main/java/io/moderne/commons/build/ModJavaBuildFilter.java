package io.moderne.commons.build;

import java.nio.file.Path;
import java.util.List;

import org.openrewrite.polyglot.OmniParser;

/**
 * Chooses the files under a root directory that a build parses.
 */
public class ModJavaBuildFilter {
    /**
     * The files that one of the parser's languages accepts, less its exclusions and the ignored
     * directories.
     */
    public List<Path> accepted(OmniParser parser, Path rootDir) {
        return parser.acceptedPaths(rootDir);
    }
}
