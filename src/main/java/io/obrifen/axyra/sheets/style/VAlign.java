package io.obrifen.axyra.sheets.style;

/** Vertical alignment. */
public enum VAlign {

    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom"),
    JUSTIFY("justify"),
    DISTRIBUTED("distributed");

    private final String token;

    VAlign(String token) {
        this.token = token;
    }

    /** The wire token for this alignment (e.g. {@code "center"}). */
    public String token() {
        return token;
    }

    /**
     * Unknown, empty or null tokens fall back to BOTTOM instead of throwing.
     */
    public static VAlign from(String token) {
        for (VAlign v : values()) {
            if (v.token.equals(token)) {
                return v;
            }
        }
        return BOTTOM;
    }
}
