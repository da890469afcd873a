/*
 * Pairs each workbook calculation mode with an integer code, and looks a mode up again by that
 * code.
 */
package io.obrifen.axyra.sheets.calc;

/** Workbook calculation mode. */
public enum CalcMode {
    AUTOMATIC(0), MANUAL(1), AUTOMATIC_EXCEPT_TABLES(2);

    private final int code;

    CalcMode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public static CalcMode fromCode(int code) {
        for (CalcMode m : values()) {
            if (m.code == code) return m;
        }
        // An unmatched code, such as 7 or -1, falls back to AUTOMATIC instead of raising an error.
        return AUTOMATIC;
    }
}
