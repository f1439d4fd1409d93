package io.moderne.serialization;

import lombok.Value;

import org.openrewrite.internal.lang.Nullable;

/**
 * Which recorded changes a changeset holds: those of one LST group, visible or not; null matches
 * every value.
 */
@Value
public class ChangesetFilter {
    @Nullable
    String lstGroup;

    @Nullable
    Boolean invisible;

    boolean matches(ModerneLargeSourceSet.Edit edit) {
        return (invisible == null || invisible == edit.isInvisible()) &&
               (lstGroup == null || !(edit instanceof PathEdit) && lstGroup.equals(edit.getLstGroup()));
    }
}
