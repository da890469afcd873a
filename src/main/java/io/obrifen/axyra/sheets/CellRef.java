package io.obrifen.axyra.sheets;

/**
 * A cell addressed by {@code (sheet index, row, column)}.
 *
 * @param sheetIndex 0-based sheet
 * @param row 0-based row
 * @param column 0-based column
 */
public record CellRef(int sheetIndex, int row, int column) {
    /** Cell reference in A1 notation (e.g. {@code B3}). */
    public String a1() {
        // A1 rows start at 1, so CellRef(0, 2, 1) gives "B3".
        return A1.columnName(column) + (row + 1);
    }
}
