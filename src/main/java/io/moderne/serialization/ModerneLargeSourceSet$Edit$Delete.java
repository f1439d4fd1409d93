/*
 * Immutable record of a source file that a recipe removed: it holds the removed file's id and
 * path, the LST group and index it was read from, and the recipe stacks that made changes. It has
 * no after state. getAfter yields null and withAfterIndex returns the same instance, so a delete
 * never points at an after file in a written page. Equality and hashing cover all five fields.
 * Each with-method returns a new copy only when the new value is a different reference (or a
 * different int) from the current one.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

/**
 * An edit that deletes a source file.
 */
public final class ModerneLargeSourceSet$Edit$Delete extends ModerneLargeSourceSet.Edit {
    /**
     * Id of the removed file; edit() copies it from the LST source file that the recipe mapped to
     * null.
     */
    private final UUID beforeId;
    private final String beforePath;
    /**
     * Group and index locate the LST the file was read from, as reported by the LST iterator at
     * the moment the file was removed.
     */
    private final String lstGroup;
    private final int lstIndex;
    /**
     * edit() fills this with a singleton list holding the recipe stack of the current run.
     */
    private final Collection<List<Recipe>> recipesThatMadeChanges;

    /**
     * A delete has no after file in the page, so the given index is ignored and this instance is
     * returned unchanged.
     */
    @Override
    public final ModerneLargeSourceSet$Edit$Delete withAfterIndex(Integer afterIndex) {
        return this;
    }

    /**
     * No after state exists; JsonIgnore keeps this always-null property out of the serialized edit
     * entry.
     */
    @Override
    @JsonIgnore
    @Nullable
    public final SourceFile getAfter() {
        return null;
    }

    /**
     * A removal is reported as a visible change in every case.
     */
    @Override
    public final boolean isInvisible() {
        return false;
    }

    public ModerneLargeSourceSet$Edit$Delete(final UUID beforeId, final String beforePath, final String lstGroup,
            final int lstIndex, final Collection<List<Recipe>> recipesThatMadeChanges) {
        this.beforeId = beforeId;
        this.beforePath = beforePath;
        this.lstGroup = lstGroup;
        this.lstIndex = lstIndex;
        this.recipesThatMadeChanges = recipesThatMadeChanges;
    }

    public final UUID getBeforeId() {
        return beforeId;
    }

    @Override
    public final String getBeforePath() {
        return beforePath;
    }

    @Override
    public final String getLstGroup() {
        return lstGroup;
    }

    @Override
    public final int getLstIndex() {
        return lstIndex;
    }

    public final Collection<List<Recipe>> getRecipesThatMadeChanges() {
        return recipesThatMadeChanges;
    }

    @Override
    public final String toString() {
        return "ModerneLargeSourceSet.Edit.Delete(beforeId=" + getBeforeId()
                + ", beforePath=" + getBeforePath()
                + ", lstGroup=" + getLstGroup()
                + ", lstIndex=" + getLstIndex()
                + ", recipesThatMadeChanges=" + getRecipesThatMadeChanges() + ")";
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ModerneLargeSourceSet$Edit$Delete)) {
            return false;
        }
        ModerneLargeSourceSet$Edit$Delete other = (ModerneLargeSourceSet$Edit$Delete) o;
        // The class is final, so any object that passed the instanceof check above also passes
        // this one.
        if (!other.canEqual(this)) {
            return false;
        }
        // The primitive index is compared first, before the null-aware comparisons of the
        // reference fields.
        if (getLstIndex() != other.getLstIndex()) {
            return false;
        }
        UUID thisBeforeId = getBeforeId();
        UUID otherBeforeId = other.getBeforeId();
        if (thisBeforeId == null ? otherBeforeId != null : !thisBeforeId.equals(otherBeforeId)) {
            return false;
        }
        String thisBeforePath = getBeforePath();
        String otherBeforePath = other.getBeforePath();
        if (thisBeforePath == null ? otherBeforePath != null : !thisBeforePath.equals(otherBeforePath)) {
            return false;
        }
        String thisLstGroup = getLstGroup();
        String otherLstGroup = other.getLstGroup();
        if (thisLstGroup == null ? otherLstGroup != null : !thisLstGroup.equals(otherLstGroup)) {
            return false;
        }
        Collection<List<Recipe>> thisRecipes = getRecipesThatMadeChanges();
        Collection<List<Recipe>> otherRecipes = other.getRecipesThatMadeChanges();
        if (thisRecipes == null ? otherRecipes != null : !thisRecipes.equals(otherRecipes)) {
            return false;
        }
        return true;
    }

    protected final boolean canEqual(final Object other) {
        return other instanceof ModerneLargeSourceSet$Edit$Delete;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with multiplier 59, and a null field contributes 43. These are
        // the same fields equals compares, so equal deletes hash alike.
        final int prime = 59;
        int result = 1;
        result = result * prime + getLstIndex();
        UUID thisBeforeId = getBeforeId();
        result = result * prime + (thisBeforeId == null ? 43 : thisBeforeId.hashCode());
        String thisBeforePath = getBeforePath();
        result = result * prime + (thisBeforePath == null ? 43 : thisBeforePath.hashCode());
        String thisLstGroup = getLstGroup();
        result = result * prime + (thisLstGroup == null ? 43 : thisLstGroup.hashCode());
        Collection<List<Recipe>> thisRecipes = getRecipesThatMadeChanges();
        result = result * prime + (thisRecipes == null ? 43 : thisRecipes.hashCode());
        return result;
    }

    /**
     * This is a reference check, so an equal but distinct UUID still produces a new copy; the
     * string and collection withers below behave the same way.
     */
    public final ModerneLargeSourceSet$Edit$Delete withBeforeId(final UUID beforeId) {
        if (this.beforeId == beforeId) {
            return this;
        }
        return new ModerneLargeSourceSet$Edit$Delete(beforeId, beforePath, lstGroup, lstIndex, recipesThatMadeChanges);
    }

    public final ModerneLargeSourceSet$Edit$Delete withBeforePath(final String beforePath) {
        if (this.beforePath == beforePath) {
            return this;
        }
        return new ModerneLargeSourceSet$Edit$Delete(beforeId, beforePath, lstGroup, lstIndex, recipesThatMadeChanges);
    }

    public final ModerneLargeSourceSet$Edit$Delete withLstGroup(final String lstGroup) {
        if (this.lstGroup == lstGroup) {
            return this;
        }
        return new ModerneLargeSourceSet$Edit$Delete(beforeId, beforePath, lstGroup, lstIndex, recipesThatMadeChanges);
    }

    /**
     * The int is compared by value, so passing the current index returns this instance.
     */
    public final ModerneLargeSourceSet$Edit$Delete withLstIndex(final int lstIndex) {
        if (this.lstIndex == lstIndex) {
            return this;
        }
        return new ModerneLargeSourceSet$Edit$Delete(beforeId, beforePath, lstGroup, lstIndex, recipesThatMadeChanges);
    }

    public final ModerneLargeSourceSet$Edit$Delete withRecipesThatMadeChanges(final Collection<List<Recipe>> recipesThatMadeChanges) {
        if (this.recipesThatMadeChanges == recipesThatMadeChanges) {
            return this;
        }
        return new ModerneLargeSourceSet$Edit$Delete(beforeId, beforePath, lstGroup, lstIndex, recipesThatMadeChanges);
    }
}
