package io.obrifen.axyra.sheets;

/**
 * One dimension in a pivot table — the source column, the aggregation function
 * (value areas only), and its naming / subtotal settings.
 *
 * @param name           the field name.
 * @param sourceIndex    0-based column index in the data range.
 * @param aggregation    aggregation function for value fields.
 * @param customName     the custom caption, if any.
 * @param displayName    the label shown in the rendered pivot.
 * @param showSubtotals  whether subtotals are shown for this field.
 */
public record PivotField(String name, int sourceIndex, AggregateFunction aggregation,
                         String customName, String displayName, boolean showSubtotals) {}
