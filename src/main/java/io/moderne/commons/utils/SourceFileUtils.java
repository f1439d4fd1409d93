package io.moderne.commons.utils;

import org.openrewrite.SourceFile;

public final class SourceFileUtils {
    private SourceFileUtils() {
    }

    /**
     * The LST type's name, for example org.openrewrite.python.tree.Py$CompilationUnit.
     */
    public static String getTypeName(Class<? extends SourceFile> sourceFileType) {
        return sourceFileType.getName();
    }
}
