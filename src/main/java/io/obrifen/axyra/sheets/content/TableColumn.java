package io.obrifen.axyra.sheets.content;

/**
 * One column of a {@link Table} as a plain by-value view row.
 *
 * @param name               the column's display name (the header text)
 * @param totalsRowFunction  the totals-row function code, or {@code null}
 * @param totalsRowLabel     the totals-row label, or {@code null}
 */
public record TableColumn(String name, String totalsRowFunction, String totalsRowLabel) {}
