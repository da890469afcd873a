/*
 * Pairs each font vertical position with the string token a style stores, and turns a stored token
 * back into the enum.
 */
package io.obrifen.axyra.sheets.style;

/** Superscript/subscript/baseline. */
public enum FontVertical {

    BASELINE("baseline"),
    SUPERSCRIPT("superscript"),
    SUBSCRIPT("subscript");

    private final String token;

    FontVertical(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }

    public static FontVertical from(String token) {
        for (FontVertical v : values()) {
            if (v.token.equals(token)) {
                return v;
            }
        }
        // Null, empty or unknown tokens fall back here.
        return BASELINE;
    }
}
