package io.obrifen.axyra.sheets;

/** Aggregation of a table Totals-row cell (Excel's {@code totalsRowFunction=}). */
public enum TotalsRowFunction {
    NONE("none"),
    SUM("sum"),
    MIN("min"),
    MAX("max"),
    AVERAGE("average"),
    COUNT("count"),
    COUNT_NUMS("countNums"),
    STD_DEV("stdDev"),
    VAR("var"),
    /** A per-column formula decides. */
    CUSTOM("custom");

    /**
     * The code is the exact keyword text, which can differ from the constant name. For example,
     * COUNT_NUMS has the code "countNums".
     */
    private final String code;

    TotalsRowFunction(String code) {
        this.code = code;
    }

    /** The OOXML {@code totalsRowFunction} keyword. */
    public String code() {
        return code;
    }
}
