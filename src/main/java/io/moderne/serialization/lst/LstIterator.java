package io.moderne.serialization.lst;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

/**
 * Walks the source files of an index, reading one LST file at a time.
 */
public class LstIterator {
    private final LstIndex index;
    private final boolean cache;
    private final Iterator<Map.Entry<String, List<Path>>> groups;
    private Iterator<Path> lsts = Collections.emptyIterator();
    private Iterator<SourceFile> sourceFiles = Collections.emptyIterator();
    private String lstGroup = "";
    private int lstIndex = -1;

    LstIterator(LstIndex index, boolean cache) {
        this.index = index;
        this.cache = cache;
        this.groups = index.getLstsByGroup().entrySet().iterator();
    }

    public boolean hasNext() {
        while (!sourceFiles.hasNext()) {
            if (lsts.hasNext()) {
                sourceFiles = index.read(lstGroup, lsts.next(), cache).iterator();
            } else if (groups.hasNext()) {
                Map.Entry<String, List<Path>> group = groups.next();
                lstGroup = group.getKey();
                lsts = group.getValue().iterator();
                lstIndex = -1;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the next source file, or null when none is left
     */
    @Nullable
    public SourceFile nextSourceFile() {
        if (!hasNext()) {
            return null;
        }
        lstIndex++;
        return sourceFiles.next();
    }

    /**
     * The group of the source file last returned.
     */
    public String getLstGroup() {
        return lstGroup;
    }

    /**
     * The position of the source file last returned within its group.
     */
    public int getLstIndex() {
        return lstIndex;
    }
}
