package io.obrifen.axyra.sheets;

/**
 * XLSX grid bounds — the worksheet caps enforced at the public API edge so callers
 * fail fast with a clear, named error.
 *
 * <p>1,048,576 rows and 16,384 columns (A..XFD).
 */
final class Grid {
  private Grid() {}

  /** Maximum row count of one XLSX worksheet. */
  static final int MAX_ROWS = 1_048_576;
  /** Maximum column count of one XLSX worksheet (column XFD). */
  static final int MAX_COLUMNS = 16_384;

  /**
   * Fails with {@link IndexOutOfBoundsException} unless {@code row} is a valid
   * 0-based worksheet row.
   */
  static void checkRow(int row, String what) {
    // The valid range is 0 to 1,048,575.
    if (row < 0) throw new IndexOutOfBoundsException(what + " must not be negative: " + row);
    if (row >= MAX_ROWS) {
      throw new IndexOutOfBoundsException(what + " " + row
          + " is past the last row of a worksheet (" + (MAX_ROWS - 1) + ")");
    }
  }

  /**
   * Fails with {@link IndexOutOfBoundsException} unless {@code col} is a valid
   * 0-based worksheet column.
   */
  static void checkColumn(int col, String what) {
    if (col < 0) throw new IndexOutOfBoundsException(what + " must not be negative: " + col);
    // The valid range is 0 to 16,383, so 16,384 fails.
    if (col >= MAX_COLUMNS) {
      throw new IndexOutOfBoundsException(what + " " + col
          + " is past the last column of a worksheet (" + (MAX_COLUMNS - 1) + ", XFD)");
    }
  }
}
