package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

/**
 * An edit in a large source set is a data object that represents a change to a source file.
 * They are serialized into a .map file that accompanies a .lst file.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
public abstract class ModerneLargeSourceSet$Edit {

    /**
     * Set while the edit is held by a page. It is not part of what gets written to the .map file.
     */
    transient EditPage page;

    /**
     * Used by Jackson to capture the type of objects
     */
    @JsonProperty("@c")
    public String getJacksonPolymorphicTypeTag() {
        // The fully qualified class name is stored under "@c", so renaming or moving a subclass
        // breaks reading existing .map files.
        return getClass().getName();
    }

    /**
     * Subclasses with no after file may return themselves unchanged.
     */
    public abstract <E extends ModerneLargeSourceSet$Edit> E withAfterIndex(Integer index);

    @Nullable
    public abstract String getBeforePath();

    @Nullable
    public abstract SourceFile getAfter();

    /**
     * True if the change to the file leaves no visible diff.
     */
    public abstract boolean isInvisible();

    /**
     * Only edits tied to a position in an LST file override this. Calling it on any other edit
     * throws.
     */
    public int getLstIndex() {
        throw new UnsupportedOperationException("LST index not supported.");
    }

    public String getLstGroup() {
        throw new UnsupportedOperationException("LST group not supported.");
    }
}
