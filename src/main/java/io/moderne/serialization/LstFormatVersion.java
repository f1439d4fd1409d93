package io.moderne.serialization;

/**
 * The format of the LST files, as scm.properties names it by number.
 */
public enum LstFormatVersion {
    V1;

    /**
     * @throws NumberFormatException when the value is not a number
     * @throws IllegalArgumentException when no format has that number
     */
    public static LstFormatVersion fromString(String version) {
        return valueOf("V" + Integer.parseInt(version));
    }
}
