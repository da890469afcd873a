package io.obrifen.axyra.sheets;

/**
 * Aggregate function. {@link #ooxml()} is its OOXML token.
 */
public enum AggregateFunction {
    /** Sum of values. */
    SUM("sum"),
    /** Count of non-empty cells. */
    COUNT("count"),
    /** Arithmetic mean. */
    AVERAGE("average"),
    /** Maximum value. */
    MAX("max"),
    /** Minimum value. */
    MIN("min"),
    /** Product of values. */
    PRODUCT("product"),
    /** Count of numeric cells. */
    COUNT_NUMS("countNums"),
    /** Sample standard deviation. */
    STD_DEV("stdDev"),
    /** Population standard deviation. */
    STD_DEVP("stdDevp"),
    /** Sample variance. */
    VAR("var"),
    /** Population variance. */
    VARP("varp");

    private final String ooxml;

    AggregateFunction(String ooxml) {
        this.ooxml = ooxml;
    }

    /** The OOXML token for this function. */
    public String ooxml() {
        return ooxml;
    }

    /**
     * Parse an OOXML token (case-insensitive).
     *
     * @param value the token
     * @return the matching function
     * @throws IllegalArgumentException for an unknown token
     */
    public static AggregateFunction fromOoxml(String value) {
        // This is a linear scan with a case-insensitive match, so "SUM" and "sum" both give SUM. A
        // null token matches nothing and throws.
        for (AggregateFunction f : values()) {
            if (f.ooxml.equalsIgnoreCase(value)) {
                return f;
            }
        }
        throw new IllegalArgumentException("unknown aggregate function: " + value);
    }
}
