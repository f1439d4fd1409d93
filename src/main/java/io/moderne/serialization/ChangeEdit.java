/*
 * Records one changed LST file: its before id and path, its after path, where its after file sits
 * in its page, and the LST group and index it came from. Every field is final; withAfterIndex
 * returns a copy that differs only in the after index.
 */
package io.moderne.serialization;

import java.util.UUID;

/**
 * A change to a file of the LSTs, at its place in an LST group.
 */
public final class ChangeEdit extends AfterFileEdit {
    private final UUID beforeId;
    private final String beforePath;
    private final String afterPath;
    private final String lstGroup;
    private final int lstIndex;
    /**
     * ChangesetFilter selects or drops edits by this flag when its own invisible value is set.
     */
    private final boolean invisible;

    public ChangeEdit(UUID beforeId, String beforePath, String afterPath, int afterIndex, String lstGroup,
                      int lstIndex, boolean invisible) {
        super(afterIndex);
        this.beforeId = beforeId;
        this.beforePath = beforePath;
        this.afterPath = afterPath;
        this.lstGroup = lstGroup;
        this.lstIndex = lstIndex;
        this.invisible = invisible;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ChangeEdit withAfterIndex(Integer afterIndex) {
        // EditPage calls this to point the edit at its slot in the page's after list; the edit it
        // is called on keeps its old index.
        return new ChangeEdit(beforeId, beforePath, afterPath, afterIndex, lstGroup, lstIndex, invisible);
    }

    @Override
    public String getBeforePath() {
        return beforePath;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public String getLstGroup() {
        return lstGroup;
    }

    @Override
    public int getLstIndex() {
        return lstIndex;
    }

    @Override
    public String toString() {
        // beforeId is left out of this text.
        return "ChangeEdit(beforePath=" + beforePath + ", afterPath=" + afterPath + ", afterIndex=" + afterIndex +
               ", lstGroup=" + lstGroup + ", lstIndex=" + lstIndex + ", invisible=" + invisible + ")";
    }
}
