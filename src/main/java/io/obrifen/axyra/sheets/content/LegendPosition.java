package io.obrifen.axyra.sheets.content;

/**
 * Where a chart's legend is placed. {@link #token()} is the position's wire value.
 */
public enum LegendPosition {

    BOTTOM("bottom"),
    TOP("top"),
    LEFT("left"),
    RIGHT("right"),
    TOP_RIGHT("topRight"),
    NONE("none");

    private final String token;

    LegendPosition(String token) {
        this.token = token;
    }

    /** The wire token for this position (e.g. {@code "topRight"}). */
    public String token() {
        return token;
    }

    /** Resolves a wire token back to its position; unknown tokens fall back to {@link #RIGHT}. */
    public static LegendPosition from(String token) {
        for (LegendPosition p : values()) {
            // Matching is exact and case-sensitive, so "TopRight" does not match "topRight".
            if (p.token.equals(token)) {
                return p;
            }
        }
        // Unknown and null tokens resolve to RIGHT and never throw.
        return RIGHT;
    }
}
