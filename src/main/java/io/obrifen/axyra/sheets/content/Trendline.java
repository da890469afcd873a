package io.obrifen.axyra.sheets.content;

/**
 * A read-only snapshot of one chart series trendline.
 *
 * <p>{@link #kind()} is {@code "linear"} / {@code "poly"} / {@code "movingAvg"}. Every number is a
 * by-value copy.
 *
 * @param kind         the trendline kind tag: {@code "linear"} / {@code "poly"} / {@code "movingAvg"}
 * @param forward      the forward forecast interval
 * @param backward     the backward forecast interval
 * @param order        the polynomial order (for {@code "poly"}); default {@code 2}
 * @param period       the moving-average period (for {@code "movingAvg"}); default {@code 2}
 * @param showEquation whether the equation is shown on the chart
 * @param showRSquared whether R² is shown on the chart
 */
public record Trendline(
        String kind,
        double forward,
        double backward,
        int order,
        int period,
        boolean showEquation,
        boolean showRSquared) {

    /** A linear trendline with default forecasts and no equation/R² display. */
    public static Trendline linear() {
        // order and period are both 2 even though linear uses neither, which matches the
        // documented defaults.
        return new Trendline("linear", 0.0, 0.0, 2, 2, false, false);
    }

    /** A moving-average trendline over {@code period} points. */
    public static Trendline movingAverage(int period) {
        // period is stored as given. order is the unused default 2.
        return new Trendline("movingAvg", 0.0, 0.0, 2, period,
                false, false);
    }

    /** A polynomial trendline of {@code order}. */
    public static Trendline polynomial(int order) {
        // order is stored as given. period is the unused default 2.
        return new Trendline("poly", 0.0, 0.0, order, 2, false, false);
    }
}
