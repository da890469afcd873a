/*
 * Pairs each fill pattern with the string token a style stores, and maps a stored token back to
 * the enum through a linear scan of values.
 */
package io.obrifen.axyra.sheets.style;

/** Fill pattern. */
public enum PatternType {

    NONE("none"),
    SOLID("solid"),
    MEDIUM_GRAY("mediumGray"),
    DARK_GRAY("darkGray"),
    LIGHT_GRAY("lightGray"),
    DARK_HORIZONTAL("darkHorizontal"),
    DARK_VERTICAL("darkVertical"),
    DARK_DOWN("darkDown"),
    DARK_UP("darkUp"),
    DARK_GRID("darkGrid"),
    DARK_TRELLIS("darkTrellis"),
    LIGHT_HORIZONTAL("lightHorizontal"),
    LIGHT_VERTICAL("lightVertical"),
    LIGHT_DOWN("lightDown"),
    LIGHT_UP("lightUp"),
    LIGHT_GRID("lightGrid"),
    LIGHT_TRELLIS("lightTrellis"),
    GRAY_125("gray125"),
    GRAY_0625("gray0625");

    private final String token;

    PatternType(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }

    public static PatternType from(String token) {
        for (PatternType v : values()) {
            if (v.token.equals(token)) {
                return v;
            }
        }
        // Unmatched tokens, such as the empty string for an unset fill, give NONE; matching is
        // case-sensitive, so "Solid" also yields NONE.
        return NONE;
    }
}
