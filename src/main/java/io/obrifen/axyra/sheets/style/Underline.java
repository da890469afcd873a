package io.obrifen.axyra.sheets.style;

/** Font underline style. */
public enum Underline {

    NONE("none"),
    SINGLE("single"),
    DOUBLE("double"),
    SINGLE_ACCOUNTING("singleAccounting"),
    DOUBLE_ACCOUNTING("doubleAccounting");

    private final String token;

    Underline(String token) {
        this.token = token;
    }

    /** The wire token for this underline (e.g. {@code "singleAccounting"}). */
    public String token() {
        return token;
    }

    /**
     * Unknown, empty or null tokens fall back to NONE instead of throwing.
     */
    public static Underline from(String token) {
        for (Underline v : values()) {
            if (v.token.equals(token)) {
                return v;
            }
        }
        return NONE;
    }
}
