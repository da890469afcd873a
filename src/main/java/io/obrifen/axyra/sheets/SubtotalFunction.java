package io.obrifen.axyra.sheets;

/**
 * The function a subtotal row applies to each group, as Excel's SUBTOTAL function numbers it.
 */
public enum SubtotalFunction {
    /**
     * Codes are explicit, so reordering or inserting constants never shifts the numbers the engine
     * receives.
     */
    AVERAGE(1),
    COUNT(2),
    COUNT_A(3),
    MAX(4),
    MIN(5),
    PRODUCT(6),
    STDEV(7),
    STDEV_P(8),
    SUM(9),
    VAR(10),
    VAR_P(11);

    private final int code;

    SubtotalFunction(int code) {
        this.code = code;
    }

    /** The SUBTOTAL function number passed to the engine: 1=average … 11=varP. */
    int code() {
        return code;
    }
}
