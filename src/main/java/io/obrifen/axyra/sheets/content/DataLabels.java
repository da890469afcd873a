package io.obrifen.axyra.sheets.content;

import io.obrifen.axyra.sheets.style.Color;

/**
 * What is shown for each point of a series. Each boolean controls one "Show ..." toggle;
 * {@code numberFormat} sets the displayed-number format for the value (e.g. {@code "#,##0.00"}).
 *
 * @param showValue        show the value
 * @param showCategoryName show the category name
 * @param showSeriesName   show the series name
 * @param showPercent      show the percentage
 * @param showLegendKey    show the legend key beside the label
 * @param position         the label position token, or {@code null}
 * @param numberFormat     the number format for the value, or {@code null}
 * @param rotation         text rotation in degrees, or {@code null}
 * @param textColor        label font color, or {@code null}
 * @param bold             whether label text is bold, or {@code null}
 * @param fontSize         label font size in points, or {@code null}
 */
public record DataLabels(boolean showValue, boolean showCategoryName, boolean showSeriesName,
                         boolean showPercent, boolean showLegendKey, String position, String numberFormat,
                         Integer rotation, Color textColor, Boolean bold, Double fontSize) {

    /** Creates labels without text styling; use the with-methods for rotation and text formatting. */
    public DataLabels(boolean showValue, boolean showCategoryName, boolean showSeriesName,
                      boolean showPercent, boolean showLegendKey, String position, String numberFormat) {
        // All four styling fields are null, so hasTextStyle() is false for labels made this way.
        this(showValue, showCategoryName, showSeriesName, showPercent, showLegendKey, position,
                numberFormat, null, null, null, null);
    }

    /** Labels showing only the value. */
    public static DataLabels value() {
        // The factories set exactly one show-flag and leave position and numberFormat null.
        return new DataLabels(true, false, false, false, false, null, null);
    }

    /** Labels showing only the category name. */
    public static DataLabels categoryName() {
        return new DataLabels(false, true, false, false, false, null, null);
    }

    /** Labels showing only the series name. */
    public static DataLabels seriesName() {
        return new DataLabels(false, false, true, false, false, null, null);
    }

    /** Labels showing only the percentage. */
    public static DataLabels percent() {
        return new DataLabels(false, false, false, true, false, null, null);
    }

    /** Whether any of the show-flags is set. */
    public boolean isVisible() {
        // Only the five show-flags count. Labels with just a position, a number format or styling
        // still report false.
        return showValue || showCategoryName || showSeriesName || showPercent || showLegendKey;
    }

    /** Whether any text styling property is set. */
    public boolean hasTextStyle() {
        // Null means unset, so an explicit Boolean.FALSE for bold still counts as styling.
        return rotation != null || textColor != null || bold != null || fontSize != null;
    }

    /** A copy toggling the value label. */
    public DataLabels withShowValue(boolean show) {
        // Each with-method returns a new record that differs in one component. The original stays
        // unchanged.
        return new DataLabels(show, showCategoryName, showSeriesName, showPercent, showLegendKey, position,
                numberFormat, rotation, textColor, bold, fontSize);
    }

    /** A copy toggling the category-name label. */
    public DataLabels withShowCategoryName(boolean show) {
        return new DataLabels(showValue, show, showSeriesName, showPercent, showLegendKey, position,
                numberFormat, rotation, textColor, bold, fontSize);
    }

    /** A copy toggling the series-name label. */
    public DataLabels withShowSeriesName(boolean show) {
        return new DataLabels(showValue, showCategoryName, show, showPercent, showLegendKey, position,
                numberFormat, rotation, textColor, bold, fontSize);
    }

    /** A copy toggling the percent label. */
    public DataLabels withShowPercent(boolean show) {
        return new DataLabels(showValue, showCategoryName, showSeriesName, show, showLegendKey, position,
                numberFormat, rotation, textColor, bold, fontSize);
    }

    /** A copy toggling the legend-key label. */
    public DataLabels withShowLegendKey(boolean show) {
        return new DataLabels(showValue, showCategoryName, showSeriesName, showPercent, show, position,
                numberFormat, rotation, textColor, bold, fontSize);
    }

    /** A copy placing labels at the given position token. */
    public DataLabels withPosition(String position) {
        return new DataLabels(showValue, showCategoryName, showSeriesName, showPercent, showLegendKey,
                position, numberFormat, rotation, textColor, bold, fontSize);
    }

    /** A copy showing the value with the given number format. */
    public DataLabels withNumberFormat(String numberFormat) {
        // Only the format changes; showValue is left as it is.
        return new DataLabels(showValue, showCategoryName, showSeriesName, showPercent, showLegendKey,
                position, numberFormat, rotation, textColor, bold, fontSize);
    }

    /** A copy at the given text rotation in degrees. */
    public DataLabels withRotation(Integer degrees) {
        // Passing null clears the rotation, and with no other styling set hasTextStyle() then
        // returns false.
        return new DataLabels(showValue, showCategoryName, showSeriesName, showPercent, showLegendKey,
                position, numberFormat, degrees, textColor, bold, fontSize);
    }

    /** A copy with the given label text color. */
    public DataLabels withTextColor(Color color) {
        return new DataLabels(showValue, showCategoryName, showSeriesName, showPercent, showLegendKey,
                position, numberFormat, rotation, color, bold, fontSize);
    }

    /** A copy setting whether label text is bold. */
    public DataLabels withBold(Boolean bold) {
        return new DataLabels(showValue, showCategoryName, showSeriesName, showPercent, showLegendKey,
                position, numberFormat, rotation, textColor, bold, fontSize);
    }

    /** A copy with the given label font size in points. */
    public DataLabels withFontSize(Double points) {
        return new DataLabels(showValue, showCategoryName, showSeriesName, showPercent, showLegendKey,
                position, numberFormat, rotation, textColor, bold, points);
    }
}
