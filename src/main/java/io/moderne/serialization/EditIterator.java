/*
 * Walks the given .map files one after another, loading each into an EditPage only once the
 * current page's edits are used up. loadPage reads the edit list as JSON, reads the .lst file with
 * the same base name, and hands the after files to their edits in order. Call hasNext before
 * nextEdit: once all files are spent, nextEdit fails the way an exhausted iterator does.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.type.TypeReference;

import io.micrometer.core.instrument.Timer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

/**
 * The edits of .map files in order, each with its after file read back from the paired .lst file.
 */
public class EditIterator {
    private final ModerneLargeSourceSet lss;
    private final Iterator<File> editFiles;
    /**
     * Starts empty so that the first hasNext loads the first page.
     */
    private Iterator<ModerneLargeSourceSet.Edit> edits = Collections.emptyIterator();

    public EditIterator(ModerneLargeSourceSet lss, @Nullable List<File> editFiles) {
        this.lss = lss;
        // A null file list behaves like an empty one.
        this.editFiles = editFiles == null ? Collections.emptyIterator() : editFiles.iterator();
    }

    public boolean hasNext() {
        // Loops instead of loading just once, so a page with no edits is skipped and the next file
        // is tried.
        while (!edits.hasNext() && editFiles.hasNext()) {
            edits = loadPage(editFiles.next()).getEdits().iterator();
        }
        return edits.hasNext();
    }

    public ModerneLargeSourceSet.Edit nextEdit() {
        hasNext();
        return edits.next();
    }

    private EditPage loadPage(File editFile) {
        Timer.Sample sample = Timer.start();
        try {
            List<ModerneLargeSourceSet.Edit> pageEdits = lss.serializer.getMapper().readValue(editFile,
                    new TypeReference<List<ModerneLargeSourceSet.Edit>>() {
                    });
            List<SourceFile> afters = lss.serializer.read(
                    editFile.toPath().resolveSibling(editFile.getName().replace(".map", ".lst")));
            EditPage page = new EditPage();
            for (ModerneLargeSourceSet.Edit edit : pageEdits) {
                if (edit instanceof AfterFileEdit) {
                    // The position in the .lst file decides; an after index that disagrees is counted.
                    if (((AfterFileEdit) edit).afterIndex != page.getAfterCount()) {
                        ModerneLargeSourceSet.pageIndexOffCounter.increment();
                    }
                    // After files are taken in order, so the nth edit that has an after gets the
                    // nth file; edits [change, an edit with no after, path] take afters 0 and 1,
                    // and add renumbers their after indexes to 0 and 1.
                    page.add(edit, afters.get(page.getAfterCount()));
                } else {
                    page.add(edit, null);
                }
            }
            return page;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // The time is recorded in the finally block, so a load that fails is timed too.
            sample.stop(ModerneLargeSourceSet.loadEditPageTimer);
        }
    }
}
