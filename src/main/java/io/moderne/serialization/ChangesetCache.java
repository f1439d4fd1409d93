package io.moderne.serialization;

import java.util.HashMap;

/**
 * The changesets of one large source set, by filter.
 */
public class ChangesetCache extends HashMap<ChangesetFilter, FilteredChangeset> {
    public ChangesetCache(ModerneLargeSourceSet lss) {
    }
}
