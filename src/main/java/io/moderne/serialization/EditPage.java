package io.moderne.serialization;

import java.util.ArrayList;
import java.util.List;

import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

/**
 * Edits and the source files they leave, written together as a .map and a .lst file. A deletion
 * holds a null source file, which the .lst file leaves out.
 */
public class EditPage {
    private final List<ModerneLargeSourceSet.Edit> edits = new ArrayList<>();
    private final List<SourceFile> sourceFiles = new ArrayList<>();
    private final List<SourceFile> afters = new ArrayList<>();

    /**
     * Holds the edit, pointing its after index at the source file's place in the .lst file.
     */
    public void add(ModerneLargeSourceSet.Edit edit, @Nullable SourceFile sourceFile) {
        ModerneLargeSourceSet.Edit added = sourceFile == null ? edit : edit.withAfterIndex(afters.size());
        added.page = this;
        edits.add(added);
        sourceFiles.add(sourceFile);
        if (sourceFile != null) {
            afters.add(sourceFile);
        }
    }

    public List<ModerneLargeSourceSet.Edit> getEdits() {
        return edits;
    }

    public List<SourceFile> getSourceFiles() {
        return sourceFiles;
    }

    SourceFile getAfter(int afterIndex) {
        return afters.get(afterIndex);
    }

    int getAfterCount() {
        return afters.size();
    }

    public void clear() {
        edits.clear();
        sourceFiles.clear();
        afters.clear();
    }
}
