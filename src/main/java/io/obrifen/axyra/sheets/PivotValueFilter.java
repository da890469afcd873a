package io.obrifen.axyra.sheets;

/**
 * A value filter on a row/column pivot field; returned by {@link PivotTableView#valueFilter(String)}.
 * For {@link PivotValueFilterType#BETWEEN BETWEEN}, {@link #value1()} is the low bound and
 * {@link #value2()} the high bound; for all other ops {@link #value2()} is unused.
 */
public record PivotValueFilter(int dataField, PivotValueFilterType type, double value1, double value2) {
}
