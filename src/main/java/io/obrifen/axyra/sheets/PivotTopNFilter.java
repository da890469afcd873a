package io.obrifen.axyra.sheets;

/**
 * A top-N / top-% value filter on a row/column pivot field;
 * returned by {@link PivotTableView#topNFilter(String)}.
 */
public record PivotTopNFilter(int dataField, double value, boolean byPercent, boolean bottom) {
}
