package io.moderne.serialization;

import java.util.concurrent.atomic.AtomicBoolean;

import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.marker.Markup;

/**
 * Sets the flag when a recipe left an error on any element of the tree.
 */
public class ChangeDetector extends TreeVisitor<Tree, Integer> {
    private final AtomicBoolean hasErrors;

    public ChangeDetector(ModerneLargeSourceSet lss, AtomicBoolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    @Override
    public @Nullable Tree preVisit(Tree tree, Integer p) {
        if (tree.getMarkers().findFirst(Markup.Error.class).isPresent()) {
            hasErrors.set(true);
            stopAfterPreVisit();
        }
        return tree;
    }
}
