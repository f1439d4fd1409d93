/*
 * Records a file that a recipe generated, with only its path and its after index, so it reports no
 * before path and is never invisible.
 */
package io.moderne.serialization;

import org.openrewrite.internal.lang.Nullable;

/**
 * A file that a recipe generated: it has no before in the LSTs.
 */
public final class PathEdit extends AfterFileEdit {
    private final String path;

    public PathEdit(String path, int afterIndex) {
        super(afterIndex);
        this.path = path;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PathEdit withAfterIndex(Integer afterIndex) {
        // The copy keeps the path; EditPage uses this to set the after index.
        return new PathEdit(path, afterIndex);
    }

    @Override
    @Nullable
    public String getBeforePath() {
        return null;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public String toString() {
        // Shows the path and after index only.
        return "PathEdit(path=" + path + ", afterIndex=" + afterIndex + ")";
    }
}
