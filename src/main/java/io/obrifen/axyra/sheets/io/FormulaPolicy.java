package io.obrifen.axyra.sheets.io;

/** How the writer emits formulas. */
public enum FormulaPolicy {
    /** Keep formulas. */
    KEEP(0),
    /** Formulas present with no cached result. */
    BLANK(1),
    /** Replace every formula with its cached value (a snapshot). */
    VALUES_ONLY(2);

    /**
     * The native bridge receives this explicit code, not ordinal(). Existing codes must keep their
     * values even if constants are reordered.
     */
    private final int code;

    FormulaPolicy(int code) {
        this.code = code;
    }

    /** The numeric code the native bridge expects. */
    public int code() {
        return code;
    }
}
