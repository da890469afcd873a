package io.obrifen.axyra.sheets.content;

/**
 * A read-only view of a table's style: the style name plus its emphasis and banding flags.
 *
 * @param styleName         the style name (e.g. {@code "TableStyleMedium2"})
 * @param showFirstColumn   whether the first column is emphasized
 * @param showLastColumn    whether the last column is emphasized
 * @param showRowStripes    whether row banding is shown
 * @param showColumnStripes whether column banding is shown
 */
public record TableStyleInfo(
        String styleName,
        boolean showFirstColumn,
        boolean showLastColumn,
        boolean showRowStripes,
        boolean showColumnStripes) {

    /** The default style info: {@code "TableStyleMedium2"} with only row stripes on. */
    public static TableStyleInfo defaults() {
        // Same result as of("TableStyleMedium2"). A decoded table with no style map has row
        // stripes off instead.
        return new TableStyleInfo("TableStyleMedium2", false, false, true, false);
    }

    /** A style info carrying just the given style name, with only row stripes on. */
    public static TableStyleInfo of(String styleName) {
        // The flags are fixed. Any other combination needs the canonical constructor.
        return new TableStyleInfo(styleName, false, false, true, false);
    }
}
