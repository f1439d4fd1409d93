package io.moderne.serialization;

import java.util.function.UnaryOperator;

import org.openrewrite.Cursor;
import org.openrewrite.PrintOutputCapture;
import org.openrewrite.marker.Marker;

/**
 * Prints markers as a diff shows them to a reader, so a file that a recipe only marked (a search
 * result) still has a diff.
 */
public class DiffOptions implements PrintOutputCapture.MarkerPrinter {
    @Override
    public String beforeSyntax(Marker marker, Cursor cursor, UnaryOperator<String> commentWrapper) {
        return PrintOutputCapture.MarkerPrinter.DEFAULT.beforeSyntax(marker, cursor, commentWrapper);
    }
}
