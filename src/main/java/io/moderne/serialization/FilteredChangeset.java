/*
 * Presents the edits that match one filter as a Changeset of Results, built on first use and then
 * kept. The build walks all recorded edit pages once to gather matching edits and their before
 * paths, walks the LSTs once to fetch those befores, and then pairs each edit with its before.
 * size and getPage both read the same cached list.
 */
package io.moderne.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrewrite.Changeset;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;
import io.moderne.serialization.lst.LstIterator;

/**
 * The recorded edits that a filter lets through, as results of their before (read back from the
 * LSTs) and after files.
 */
public class FilteredChangeset implements Changeset {
    private final ModerneLargeSourceSet lss;
    private final ChangesetFilter filter;

    /**
     * Null until first built; the synchronized getter makes sure that concurrent first calls build
     * it only once.
     */
    @Nullable
    private List<Result> results;

    public FilteredChangeset(ModerneLargeSourceSet lss, ChangesetFilter filter) {
        this.lss = lss;
        this.filter = filter;
    }

    @Override
    public int size() {
        return getResults().size();
    }

    @Override
    public List<Result> getPage(int start, int count) {
        List<Result> all = getResults();
        // Both bounds are clamped to the size, so a page past the end is empty: with 10 results,
        // getPage(8, 5) returns items 8 and 9, and getPage(12, 5) returns none.
        return all.subList(Math.min(start, all.size()), Math.min(all.size(), start + count));
    }

    private synchronized List<Result> getResults() {
        if (results == null) {
            List<ModerneLargeSourceSet.Edit> edits = new ArrayList<>();
            Set<String> beforePaths = new HashSet<>();
            EditIterator it = new EditIterator(lss, lss.editFiles);
            while (it.hasNext()) {
                ModerneLargeSourceSet.Edit edit = it.nextEdit();
                if (filter.matches(edit)) {
                    edits.add(edit);
                    // Generated files report no before path and so need no lookup.
                    if (edit.getBeforePath() != null) {
                        beforePaths.add(edit.getBeforePath());
                    }
                }
            }
            // One walk of the LSTs finds every before: the first file of a path, which the edits were made on.
            Map<String, SourceFile> befores = new HashMap<>();
            LstIterator lsti = lss.index.iterator(false);
            while (lsti.hasNext()) {
                SourceFile sf = lsti.nextSourceFile();
                // Null entries from the iterator are skipped.
                if (sf != null && beforePaths.contains(sf.getSourcePath().toString())) {
                    befores.putIfAbsent(sf.getSourcePath().toString(), sf);
                }
            }
            results = new ArrayList<>(edits.size());
            for (ModerneLargeSourceSet.Edit edit : edits) {
                // A before path that no LST file has leaves the before null.
                SourceFile before = edit.getBeforePath() == null ? null : befores.get(edit.getBeforePath());
                // A deletion's result has no after and carries the deletion's own list of recipes
                // that made changes.
                if (edit instanceof ModerneLargeSourceSet$Edit$Delete) {
                    results.add(new Result(before, null, ((ModerneLargeSourceSet$Edit$Delete) edit).getRecipesThatMadeChanges()));
                } else {
                    // For every other edit, the after comes from the page it was loaded with.
                    results.add(new Result(before, edit.getAfter()));
                }
            }
        }
        return results;
    }
}
