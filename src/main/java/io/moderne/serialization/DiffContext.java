package io.moderne.serialization;

import org.openrewrite.PrintOutputCapture;

/**
 * Prints no markers, so a diff under it shows only the changes to the text: an empty one means
 * the change is invisible.
 */
public class DiffContext implements PrintOutputCapture.MarkerPrinter {

    public DiffContext(ModerneLargeSourceSet lss) {
    }
}
