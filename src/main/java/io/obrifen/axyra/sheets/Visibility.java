package io.obrifen.axyra.sheets;

/** Sheet visibility — from the plain show/hide to "very hidden". */
public enum Visibility {
    /** Shown in the tab bar. */
    VISIBLE,
    /** Hidden, but restorable from Excel's Unhide dialog. */
    HIDDEN,
    /** Hidden and not offered in Excel's Unhide dialog ({@code veryHidden}). */
    VERY_HIDDEN;

    /** Maps the native visibility code (0/1/2). */
    static Visibility fromCode(int code) {
        // Every code other than 1 or 2, including out-of-range values, maps to VISIBLE.
        return switch (code) {
            case 1 -> HIDDEN;
            case 2 -> VERY_HIDDEN;
            default -> VISIBLE;
        };
    }
}
