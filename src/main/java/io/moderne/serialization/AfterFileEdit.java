package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

/**
 * An edit that leaves a file, found at its after index in the page's .lst file.
 */
abstract class AfterFileEdit extends ModerneLargeSourceSet.Edit {
    final int afterIndex;

    AfterFileEdit(int afterIndex) {
        this.afterIndex = afterIndex;
    }

    @Override
    @JsonIgnore
    @Nullable
    public SourceFile getAfter() {
        return page == null || afterIndex < 0 ? null : page.getAfter(afterIndex);
    }
}
