package io.obrifen.axyra.sheets.content;

/**
 * A series' error-bar construct.
 *
 * @param direction the error-bar direction
 * @param barType   the error-bar style
 * @param valueType the error-bar magnitude method
 * @param value     the fixed amount or percentage
 * @param endCap    whether the end caps are drawn
 */
public record ErrorBars(String direction, String barType, String valueType, Double value, boolean endCap) {

    /** Error bars of a fixed magnitude above and below each point. */
    public static ErrorBars fixed(double magnitude) {
        // Both factories use direction "y", bar type "both" and end caps on. Only valueType and
        // value differ between them.
        return new ErrorBars("y", "both", "fixedVal", magnitude, true);
    }

    /** Error bars of a percentage of each point's value. */
    public static ErrorBars percentage(double percent) {
        return new ErrorBars("y", "both", "percentage", percent, true);
    }
}
