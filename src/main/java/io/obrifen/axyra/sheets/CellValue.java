package io.obrifen.axyra.sheets;

import java.util.Arrays;

/**
 * A cell value: the cached/current value of a cell, or literal input. Sealed so callers can
 * exhaustively {@code switch} over the variants.
 *
 * <p>Arrays (spill) carry a row-major grid of cell values.
 */
public sealed interface CellValue
        permits CellValue.Number,
                CellValue.Text,
                CellValue.Bool,
                CellValue.Error,
                CellValue.Blank,
                CellValue.Array {

    /** A double. */
    record Number(double value) implements CellValue {}

    /** A string. */
    record Text(String value) implements CellValue {}

    /** A boolean. */
    record Bool(boolean value) implements CellValue {}

    /** An Excel error identified by its error code. */
    record Error(int code) implements CellValue {
        /** Rendered error text (e.g. {@code "#N/A"}). */
        public String display() {
            return errorString(code);
        }
    }

    /** An empty cell. */
    record Blank() implements CellValue {}

    /** A dynamic-array (spill) result: {@code rows[r][c]}. */
    record Array(CellValue[][] rows) implements CellValue {
        /** Row count of the grid. */
        public int rowCount() {
            return rows.length;
        }

        /** Column count of the grid (0 when there are no rows). */
        public int colCount() {
            // Only the first row is read, so the grid is treated as rectangular.
            return rows.length == 0 ? 0 : rows[0].length;
        }

        /**
         * Cell at {@code [row][col]}.
         *
         * @param row 0-based row
         * @param col 0-based column
         * @return the cell value
         */
        public CellValue get(int row, int col) {
            // Indices out of range throw ArrayIndexOutOfBoundsException.
            return rows[row][col];
        }

        /**
         * A record's generated equals would compare the array by reference; this compares contents
         * deeply, so two equal grids match. hashCode below stays consistent with it.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Array other && Arrays.deepEquals(rows, other.rows);
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(rows);
        }

        @Override
        public String toString() {
            return "Array" + Arrays.deepToString(rows);
        }
    }

    /** Shared singletons. */
    Blank BLANK = new Blank();

    /**
     * bool() always returns these two instances, so bool(true) == TRUE. A separately built
     * Bool(true) is still equal to it by record equality.
     */
    Bool TRUE = new Bool(true);

    Bool FALSE = new Bool(false);

    /**
     * A number cell.
     *
     * @param value the number
     * @return a number cell
     */
    static CellValue number(double value) {
        // Record equality compares doubles like Double.equals: NaN equals NaN, and 0.0 does not
        // equal -0.0.
        return new Number(value);
    }

    /**
     * A text cell.
     *
     * @param value the text
     * @return a text cell
     */
    static CellValue text(String value) {
        return new Text(value);
    }

    /**
     * A boolean cell.
     *
     * @param value the boolean
     * @return a boolean cell
     */
    static CellValue bool(boolean value) {
        return value ? TRUE : FALSE;
    }

    /**
     * An error cell.
     *
     * @param code the error code
     * @return an error cell
     */
    static CellValue error(int code) {
        return new Error(code);
    }

    /**
     * A blank cell.
     *
     * @return a blank cell
     */
    static CellValue blank() {
        return BLANK;
    }

    /**
     * A spill-array cell.
     *
     * @param rows row-major values
     * @return an array cell
     */
    static CellValue array(CellValue[][] rows) {
        // The caller's array is stored without copying, so later changes to it show through in the
        // value.
        return new Array(rows);
    }

    /**
     * Rendered text for an error code (e.g. 7 → {@code "#N/A"}); unknown codes render as
     * {@code "#VALUE!"}.
     *
     * @param code the error code
     * @return the rendered error
     */
    static String errorString(int code) {
        // Code 3 and every unlisted code render as "#VALUE!", so the code cannot be recovered from
        // the text.
        return switch (code) {
            case 1 -> "#NULL!";
            case 2 -> "#DIV/0!";
            case 3 -> "#VALUE!";
            case 4 -> "#REF!";
            case 5 -> "#NAME?";
            case 6 -> "#NUM!";
            case 7 -> "#N/A";
            case 8 -> "#GETTING_DATA";
            case 9 -> "#SPILL!";
            case 14 -> "#CALC!";
            default -> "#VALUE!";
        };
    }
}
