package io.obrifen.axyra.sheets.content;

/**
 * One formatted run of text in a cell comment — a contiguous span sharing the same font.
 * Immutable; the {@code with*} methods return modified copies.
 */
public record CommentRun(
        String text,
        String fontName,
        Double fontSize,
        boolean bold,
        boolean italic,
        boolean underline,
        boolean strikethrough,
        String color) {

    /** A run with only text — no explicit font or formatting. */
    public static CommentRun of(String text) {
        // Null font name, size and color mean the run sets none of them; all style flags start
        // off.
        return new CommentRun(text, null, null, false, false, false, false, null);
    }

    /** @return this run bolded */
    public CommentRun withBold() {
        return new CommentRun(text, fontName, fontSize, true, italic, underline, strikethrough, color);
    }

    /** @return this run italicized */
    public CommentRun withItalic() {
        return new CommentRun(text, fontName, fontSize, bold, true, underline, strikethrough, color);
    }

    /** @return this run underlined */
    public CommentRun withUnderline() {
        return new CommentRun(text, fontName, fontSize, bold, italic, true, strikethrough, color);
    }

    /** @return this run struck through */
    public CommentRun withStrikethrough() {
        return new CommentRun(text, fontName, fontSize, bold, italic, underline, true, color);
    }

    /** @return this run in the given color */
    public CommentRun withColor(String argb) {
        // The color string is stored as given, without checking or normalizing it.
        return new CommentRun(text, fontName, fontSize, bold, italic, underline, strikethrough, argb);
    }

    /** @return this run in the given font name and size, in points */
    public CommentRun withFont(String name, Double sizePt) {
        // Replaces name and size together; passing null for either clears that setting on the
        // copy.
        return new CommentRun(text, name, sizePt, bold, italic, underline, strikethrough, color);
    }
}
