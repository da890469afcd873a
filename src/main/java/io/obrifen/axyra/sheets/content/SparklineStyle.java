package io.obrifen.axyra.sheets.content;

/**
 * One sparkline group's whole styling facet as a single by-value lens.
 *
 * <p>Field names and semantics mirror {@link SparklineGroup}; build from
 * {@link SparklineGroup#style()} (or the null defaults from {@link #defaults()}) and edit with the
 * {@code with…} lenses. Axis types are raw strings such as {@code "group"} or {@code "custom"}.
 *
 * @param seriesColor   main series color, or {@code null}
 * @param negativeColor color of negative points/bars, or {@code null}
 * @param axisColor     horizontal-axis color, or {@code null}
 * @param markersColor  data-point marker color, or {@code null}
 * @param firstColor    first-point accent color, or {@code null}
 * @param lastColor     last-point accent color, or {@code null}
 * @param highColor     highest-point accent color, or {@code null}
 * @param lowColor      lowest-point accent color, or {@code null}
 * @param showMarkers   markers on every data point (line sparklines)
 * @param showHigh      marker on the highest point
 * @param showLow       marker on the lowest point
 * @param showFirst     marker on the first point
 * @param showLast      marker on the last point
 * @param showNegative  markers on negative points
 * @param minAxisType   vertical-axis minimum scaling, or {@code null}
 * @param maxAxisType   vertical-axis maximum scaling, or {@code null}
 * @param manualMin     value used when {@code minAxisType} is custom
 * @param manualMax     value used when {@code maxAxisType} is custom
 * @param dateAxisRange range reference providing date-axis values, or {@code null}
 */
public record SparklineStyle(
        String seriesColor, String negativeColor, String axisColor, String markersColor,
        String firstColor, String lastColor, String highColor, String lowColor,
        boolean showMarkers, boolean showHigh, boolean showLow, boolean showFirst, boolean showLast, boolean showNegative,
        String minAxisType, String maxAxisType, Double manualMin, Double manualMax,
        String dateAxisRange) {

    /** The empty styling facet — all colors {@code null}, all marker flags off, all axes default. */
    public static SparklineStyle defaults() {
        // Every lens below copies all 19 components positionally. A new component must be threaded
        // through each lens, this factory and SparklineGroup.style().
        return new SparklineStyle(null, null, null, null, null, null, null, null,
                false, false, false, false, false, false,
                null, null, null, null, null);
    }

    /**
     * Unlike the accent-color lenses, this one leaves every show flag unchanged.
     */
    public SparklineStyle withSeriesColor(String color) {
        return new SparklineStyle(color, negativeColor, axisColor, markersColor, firstColor, lastColor,
                highColor, lowColor, showMarkers, showHigh, showLow, showFirst, showLast, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /** Sets the negative-points color and turns the negative-marker flag on. */
    public SparklineStyle withNegativeColor(String color) {
        // Always forces showNegative on, even when color is null. No lens turns it off again.
        return new SparklineStyle(seriesColor, color, axisColor, markersColor, firstColor, lastColor,
                highColor, lowColor, showMarkers, showHigh, showLow, showFirst, showLast, true,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /**
     * The axis color has no paired flag, so only the color changes.
     */
    public SparklineStyle withAxisColor(String color) {
        return new SparklineStyle(seriesColor, negativeColor, color, markersColor, firstColor, lastColor,
                highColor, lowColor, showMarkers, showHigh, showLow, showFirst, showLast, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /** Sets the markers color and turns "markers on every data point" on. */
    public SparklineStyle withMarkersColor(String color) {
        // Forces showMarkers on. Call withShowMarkers(false) afterwards to keep the color with the
        // markers hidden.
        return new SparklineStyle(seriesColor, negativeColor, axisColor, color, firstColor, lastColor,
                highColor, lowColor, true, showHigh, showLow, showFirst, showLast, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /** Sets the first-point color and turns the first-marker flag on. */
    public SparklineStyle withFirstColor(String color) {
        // Forces showFirst on. No lens clears showFirst, showLast, showHigh or showLow; only the
        // canonical constructor can.
        return new SparklineStyle(seriesColor, negativeColor, axisColor, markersColor, color, lastColor,
                highColor, lowColor, showMarkers, showHigh, showLow, true, showLast, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /** Sets the last-point color and turns the last-marker flag on. */
    public SparklineStyle withLastColor(String color) {
        return new SparklineStyle(seriesColor, negativeColor, axisColor, markersColor, firstColor, color,
                highColor, lowColor, showMarkers, showHigh, showLow, showFirst, true, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /** Sets the highest-point color and turns the high-marker flag on. */
    public SparklineStyle withHighColor(String color) {
        return new SparklineStyle(seriesColor, negativeColor, axisColor, markersColor, firstColor, lastColor,
                color, lowColor, showMarkers, true, showLow, showFirst, showLast, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /** Sets the lowest-point color and turns the low-marker flag on. */
    public SparklineStyle withLowColor(String color) {
        return new SparklineStyle(seriesColor, negativeColor, axisColor, markersColor, firstColor, lastColor,
                highColor, color, showMarkers, showHigh, true, showFirst, showLast, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /**
     * The only flag with its own setter. It leaves markersColor untouched.
     */
    public SparklineStyle withShowMarkers(boolean show) {
        return new SparklineStyle(seriesColor, negativeColor, axisColor, markersColor, firstColor, lastColor,
                highColor, lowColor, show, showHigh, showLow, showFirst, showLast, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /** Sets a custom vertical-axis scale: both axis types become {@code "custom"} with the given values. */
    public SparklineStyle withCustomAxis(double min, double max) {
        // Both axis types switch to "custom" together. For example, withCustomAxis(0, 100) gives
        // "custom", "custom", 0.0, 100.0.
        return new SparklineStyle(seriesColor, negativeColor, axisColor, markersColor, firstColor, lastColor,
                highColor, lowColor, showMarkers, showHigh, showLow, showFirst, showLast, showNegative,
                "custom", "custom", min, max, dateAxisRange);
    }

    /** Scales the vertical axes per-group ({@code "group"}) and clears any manual values. */
    public SparklineStyle withGroupAxis() {
        // Manual bounds are reset to null, so earlier custom values do not survive into group
        // scaling.
        return new SparklineStyle(seriesColor, negativeColor, axisColor, markersColor, firstColor, lastColor,
                highColor, lowColor, showMarkers, showHigh, showLow, showFirst, showLast, showNegative,
                "group", "group", null, null, dateAxisRange);
    }

    /**
     * Passing null clears the date axis.
     */
    public SparklineStyle withDateAxis(String rangeRef) {
        return new SparklineStyle(seriesColor, negativeColor, axisColor, markersColor, firstColor, lastColor,
                highColor, lowColor, showMarkers, showHigh, showLow, showFirst, showLast, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, rangeRef);
    }
}
