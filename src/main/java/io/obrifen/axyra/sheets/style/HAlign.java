/*
 * Pairs each horizontal alignment with its string token; from reads a stored token back, matching
 * case exactly.
 */
package io.obrifen.axyra.sheets.style;

/** Horizontal alignment. */
public enum HAlign {

    GENERAL("general"),
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    FILL("fill"),
    JUSTIFY("justify"),
    CENTER_CONTINUOUS("centerContinuous"),
    DISTRIBUTED("distributed");

    private final String token;

    HAlign(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }

    public static HAlign from(String token) {
        for (HAlign v : values()) {
            if (v.token.equals(token)) {
                return v;
            }
        }
        // Any other token, including the empty string read for an unset style, yields GENERAL.
        return GENERAL;
    }
}
