package io.obrifen.axyra.sheets.style;

/** The line style of one cell border edge. */
public enum BorderStyle {

    NONE("none"),
    THIN("thin"),
    MEDIUM("medium"),
    DASHED("dashed"),
    DOTTED("dotted"),
    THICK("thick"),
    DOUBLE("double"),
    HAIR("hair"),
    MEDIUM_DASHED("mediumDashed"),
    DASH_DOT("dashDot"),
    MEDIUM_DASH_DOT("mediumDashDot"),
    DASH_DOT_DOT("dashDotDot"),
    MEDIUM_DASH_DOT_DOT("mediumDashDotDot"),
    SLANT_DASH_DOT("slantDashDot");

    private final String token;

    BorderStyle(String token) {
        this.token = token;
    }

    /** The wire token for this border style (e.g. {@code "mediumDashed"}). */
    public String token() {
        return token;
    }

    /**
     * Unknown, empty or null tokens, and the text {@code "null"}, fall back to NONE instead of
     * throwing.
     */
    public static BorderStyle from(String token) {
        for (BorderStyle v : values()) {
            if (v.token.equals(token)) {
                return v;
            }
        }
        return NONE;
    }
}
