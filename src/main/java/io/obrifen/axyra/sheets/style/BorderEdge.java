package io.obrifen.axyra.sheets.style;

/**
 * Border of one side: its line style and color.
 *
 * <p>{@code style()} is {@link BorderStyle#NONE} and {@code color()} is {@code null} when no border is set.
 */
public record BorderEdge(BorderStyle style, Color color) {

    /** {@code true} if this edge draws a line. */
    public boolean isPresent() {
        // Only the line style decides presence; an edge with a real style and a null color still
        // counts as present.
        return style != BorderStyle.NONE;
    }
}
