package io.moderne.commons;

/**
 * Symbols put before progress messages.
 */
public final class Icons {
    public static final String WARNING = "⚠";
    public static final String SUCCESS = "✓";

    private Icons() {
    }
}
