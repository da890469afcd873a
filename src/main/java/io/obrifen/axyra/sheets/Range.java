package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.ConditionalFormat;
import io.obrifen.axyra.sheets.content.Validation;
import io.obrifen.axyra.sheets.internal.AxyraNative;
import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.style.CellStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A rectangular block of cells in a {@link Sheet}. Values are exchanged as {@link CellValue}.
 */
public final class Range {

    // Cell-kind tags shared with the native layer.
    private static final byte TAG_BLANK = 0, TAG_NUMBER = 1, TAG_TEXT = 2, TAG_BOOL = 3, TAG_ERROR = 4;

    private final Sheet sheet;
    private final int r1, c1, r2, c2;

    Range(Sheet sheet, int r1, int c1, int r2, int c2) {
        // The bounds checks run before the ordering check, so an off-grid coordinate is reported
        // under its own label rather than as an inverted range.
        Grid.checkRow(r1, "first row");
        Grid.checkColumn(c1, "first column");
        Grid.checkRow(r2, "last row");
        Grid.checkColumn(c2, "last column");
        // Both ends are inclusive, so r1 == r2 and c1 == c2 is a valid single-cell range; only an
        // inverted range is rejected.
        if (r2 < r1 || c2 < c1) {
            throw new IllegalArgumentException("inverted/empty range");
        }
        this.sheet = sheet;
        this.r1 = r1;
        this.c1 = c1;
        this.r2 = r2;
        this.c2 = c2;
    }

    /** Zero-based top row of this range. */
    public int firstRow() {
        return r1;
    }

    /** Zero-based left column of this range. */
    public int firstColumn() {
        return c1;
    }

    /** Zero-based bottom row of this range (inclusive). */
    public int lastRow() {
        return r2;
    }

    /** Zero-based right column of this range (inclusive). */
    public int lastColumn() {
        return c2;
    }

    /** Index of the sheet this range belongs to. */
    public int sheetIndex() {
        return sheet.index();
    }

    public int rowCount() {
        return r2 - r1 + 1;
    }

    public int colCount() {
        return c2 - c1 + 1;
    }

    /** All cells of the range as {@link CellValue}. */
    public CellValue[][] values() {
        // The native layer returns three parallel arrays (tags, numbers, strings), each holding
        // rows*cols entries in row-major order. Cell (r, c) sits at index r*cols + c, so in a 2x3
        // range cell (1, 2) is at index 5.
        Object[] soa = AxyraNative.nativeRangeValues(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2);
        // These casts depend on the array order tags, numbers, strings.
        byte[] tags = (byte[]) soa[0];
        double[] nums = (double[]) soa[1];
        String[] strs = (String[]) soa[2];
        int rows = rowCount();
        int cols = colCount();
        CellValue[][] out = new CellValue[rows][cols];
        int i = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++, i++) {
                out[r][c] = decode(tags[i], nums[i], strs[i]);
            }
        }
        return out;
    }

    /** The range as row-major {@code double}s. */
    public double[] numbers() {
        return AxyraNative.nativeRangeNumbers(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2);
    }

    /**
     * Writes a row-major {@code double} matrix into the range in a single batch — the fast
     * counterpart of {@link #setValues} for the numeric-dense case. {@code NaN} cells are written
     * as blank cells.
     */
    public void setNumbers(double[] data) {
        // A 3x4 range needs exactly 12 values, laid out row-major.
        int expected = rowCount() * colCount();
        if (data.length != expected) {
            throw new IllegalArgumentException(
                    "expected " + expected + " values for " + rowCount() + "x" + colCount() + " range, got " + data.length);
        }
        // The scan stops at the first NaN. Data with no NaN goes through the single numeric call.
        boolean hasNaN = false;
        for (double d : data) {
            if (Double.isNaN(d)) {
                hasNaN = true;
                break;
            }
        }
        if (!hasNaN) {
            AxyraNative.nativeSetNumbers(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, data);
            return;
        }
        // NaN cells mean blank — route through the tagged path so they round-trip as empty.
        int cols = colCount();
        CellValue[][] vals = new CellValue[rowCount()][cols];
        int i = 0;
        for (int r = 0; r < rowCount(); r++) {
            for (int c = 0; c < cols; c++, i++) {
                vals[r][c] = Double.isNaN(data[i]) ? CellValue.BLANK : CellValue.number(data[i]);
            }
        }
        setValues(vals);
    }

    /** Writes a {@code [row][col]} matrix of values into the range in a single batch. */
    public void setValues(CellValue[][] values) {
        int rows = rowCount();
        int cols = colCount();
        // The row count is checked up front and each row's width inside the loop. The native call
        // comes last, so a ragged matrix throws before anything is written.
        if (values.length != rows) {
            throw new IllegalArgumentException("expected " + rows + " rows, got " + values.length);
        }
        int n = rows * cols;
        byte[] tags = new byte[n];
        double[] nums = new double[n];
        String[] strs = new String[n];
        int i = 0;
        for (int r = 0; r < rows; r++) {
            if (values[r].length != cols) {
                throw new IllegalArgumentException(
                        "row " + r + " has " + values[r].length + " cols, expected " + cols);
            }
            for (int c = 0; c < cols; c++, i++) {
                // Encoding fills only the slots its tag needs. The unused number slots stay 0.0
                // and the unused string slots stay null.
                encode(values[r][c], i, tags, nums, strs);
            }
        }
        AxyraNative.nativeSetValues(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, tags, nums, strs);
    }

    /** The range's formulas as a {@code [row][col]} matrix. */
    public String[][] formulas() {
        // The flat array is row-major, rows*cols entries long.
        String[] flat = AxyraNative.nativeRangeFormulas(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2);
        int rows = rowCount();
        int cols = colCount();
        String[][] out = new String[rows][cols];
        int i = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++, i++) {
                out[r][c] = flat[i];
            }
        }
        return out;
    }

    /**
     * The array-formula blocks of the range as a {@code [row][col]} matrix aligned with
     * {@link #formulas()}: at each block's top-left cell the block's A1 reference without a sheet
     * prefix ({@code "B2:D2"}, or {@code "B2"} for one cell), {@code null} elsewhere.
     */
    public String[][] arrayFormulaRefs() {
        String[][] formulas = formulas();
        String[][] out = new String[formulas.length][];
        for (int r = 0; r < formulas.length; r++) {
            out[r] = new String[formulas[r].length];
            for (int c = 0; c < formulas[r].length; c++) {
                // Only formula cells can anchor a block; spillRange gives the block at its anchor
                // and null for any other cell.
                if (formulas[r][c] != null) {
                    out[r][c] = sheet.range(r1 + r, c1 + c, r1 + r, c1 + c).spillRange();
                }
            }
        }
        return out;
    }

    /** Sets every cell of the range to the same formula (e.g. {@code "=A1*2"}). */
    public void setFormula(String formula) {
        // The identical string goes into every one of the rows*cols slots.
        int n = rowCount() * colCount();
        String[] flat = new String[n];
        for (int i = 0; i < n; i++) {
            flat[i] = formula;
        }
        AxyraNative.nativeSetFormulas(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, flat);
    }

    /** Sets a per-cell formula matrix ({@code [row][col]}). */
    public void setFormulas(String[][] formulas) {
        int rows = rowCount();
        int cols = colCount();
        // This is the same shape rule as setValues: any mismatch throws before the native call, so
        // nothing is written.
        if (formulas.length != rows) {
            throw new IllegalArgumentException("expected " + rows + " rows, got " + formulas.length);
        }
        String[] flat = new String[rows * cols];
        int i = 0;
        for (int r = 0; r < rows; r++) {
            if (formulas[r].length != cols) {
                throw new IllegalArgumentException(
                        "row " + r + " has " + formulas[r].length + " cols, expected " + cols);
            }
            for (int c = 0; c < cols; c++, i++) {
                flat[i] = formulas[r][c];
            }
        }
        AxyraNative.nativeSetFormulas(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, flat);
    }

    /**
     * Enters a multi-cell array (CSE) formula over this range.
     *
     * @param formula array formula text
     */
    public void setArrayFormula(String formula) {
        AxyraNative.nativeSetArrayFormula(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, formula);
    }

    /**
     * Copies this range to {@code dstSheet} (same-sheet or cross-sheet), pasting everything.
     * One native call.
     *
     * @param dstRow zero-based destination top-left row
     * @param dstCol zero-based destination left column
     */
    public void copyTo(Sheet dstSheet, int dstRow, int dstCol) {
        // The overload without a paste type always sends "all".
        copyTo(dstSheet, dstRow, dstCol, "all");
    }

    /**
     * Copies this range to {@code dstSheet}, controlling which aspects of the source cells are pasted.
     *
     * @param pasteType the paste kind passed to the native layer; the overload without it uses {@code all}
     * @throws IllegalArgumentException if {@code dstSheet} belongs to another workbook
     */
    public void copyTo(Sheet dstSheet, int dstRow, int dstCol, String pasteType) {
        // The native call carries one workbook handle, so the destination sheet must be in it.
        if (dstSheet.workbook() != sheet.workbook()) {
            throw new IllegalArgumentException("copyTo destination must be in the same workbook");
        }
        AxyraNative.nativeCopyRangeTo(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2,
                dstSheet.index(), dstRow, dstCol, pasteType);
    }

    /**
     * The spill ("dynamic array") footprint of the formula in this range's top-left cell as an A1
     * range such as {@code "A1:A3"}, or {@code null} when that cell is not a spill anchor.
     */
    public String spillRange() {
        // A four-element result is {firstRow, firstCol, lastRow, lastCol}, zero-based. Any other
        // length means the top-left cell is not a spill anchor.
        int[] r = AxyraNative.nativeSpillRange(sheet.workbook().handle(), sheet.index(), r1, c1);
        if (r.length != 4) {
            return null;
        }
        // Rows are shifted by one to match A1's one-based numbering. For example, {0, 0, 2, 0}
        // becomes rows 1 and 3.
        String from = A1.columnName(r[1]) + (r[0] + 1);
        String to = A1.columnName(r[3]) + (r[2] + 1);
        // A spill covering a single cell is returned without a colon.
        return from.equals(to) ? from : from + ":" + to;
    }

    /** Applies {@code style} to every cell of the range. */
    public void setStyle(CellStyle style) {
        long h = sheet.workbook().handle();
        // The style is interned to an id first, so the whole range is styled with one id in one
        // call, whatever its size.
        int id = AxyraNative.nativeInternStyle(h, style.toJson());
        AxyraNative.nativeSetRangeStyle(h, sheet.index(), r1, c1, r2, c2, id);
    }

    /** Applies a named style ({@code "Heading 1"}, {@code "Note"}, …); unknown names are ignored. */
    public void applyNamedStyle(String name) {
        long h = sheet.workbook().handle();
        int id = AxyraNative.nativeNamedStyleId(h, name);
        // A negative id means the name is unknown, and the range is left untouched.
        if (id >= 0) {
            AxyraNative.nativeSetRangeStyle(h, sheet.index(), r1, c1, r2, c2, id);
        }
    }

    /** Resolved style applied to the range's top-left cell. */
    public CellStyle style() {
        long h = sheet.workbook().handle();
        // Only the top-left cell is looked up, so the cost does not grow with the range size.
        int[] ids = AxyraNative.nativeRangeStyles(h, sheet.index(), r1, c1, r1, c1);
        // An empty result falls back to style id 0.
        int id = ids.length > 0 ? ids[0] : 0;
        return CellStyle.fromJson(AxyraNative.nativeResolveStyle(h, id));
    }

    /**
     * Per-cell style ids for the range, {@code rows*cols} row-major — for style inspection
     * without resolving full styles.
     */
    public int[] styleIds() {
        return AxyraNative.nativeRangeStyles(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2);
    }

    /**
     * Per-cell content flags for the range (row-major bitmask of {@link #CONTENT_COMMENT},
     * {@link #CONTENT_HYPERLINK}, {@link #CONTENT_RICH_TEXT}) — answers
     * "does this region contain comments / links / rich text?" with a single call.
     */
    public byte[] contentFlags() {
        // Test each entry with a bitwise AND. For example, 0x05 means a comment plus rich text.
        return AxyraNative.nativeRangeContentFlags(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2);
    }

    /** Cell has a comment/note. */
    public static final int CONTENT_COMMENT = 0x01;

    /** Cell has a hyperlink. */
    public static final int CONTENT_HYPERLINK = 0x02;

    /** String cell carries rich-text runs. */
    public static final int CONTENT_RICH_TEXT = 0x04;

    /**
     * Sorts the rows of this range in place by the given keys (1 key = single sort,
     * N keys = multi-key). Key columns are range-relative.
     */
    public void sort(SortKey... keys) {
        sortImpl(false, keys);
    }

    /** Sorts by a single column (range-relative index). */
    public void sort(int column, boolean ascending) {
        sort(new SortKey(column, ascending));
    }

    /**
     * Sorts the range's <em>columns</em> in place (left-to-right) by the given row indexes
     * (range-relative) — the column counterpart to {@link #sort}.
     */
    public void sortLeftToRight(SortKey... keys) {
        sortImpl(true, keys);
    }

    /** Key indexes are relative to the range start on the sorted axis. */
    private void sortImpl(boolean byColumns, SortKey... keys) {
        // No keys means no native call, and the range is left as is.
        if (keys.length == 0) {
            return;
        }
        List<Map<String, Object>> encoded = new ArrayList<>(keys.length);
        for (SortKey k : keys) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Key indexes are turned from range-relative to absolute. With c1 = 2, key column 1
            // becomes index 3. When sorting by columns the keys name rows, so r1 is the base
            // instead.
            m.put("index", (byColumns ? r1 : c1) + k.column());
            m.put("ascending", k.ascending());
            if (k.customOrder() != null) {
                // List.of throws NullPointerException if the custom order holds a null entry.
                m.put("customList", List.of(k.customOrder()));
            }
            encoded.add(m);
        }
        AxyraNative.nativeSortEx(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2,
                Json.encodeList(encoded, "sort keys"), false, byColumns);
    }

    /**
     * Fills {@code destination} from this range (the source) — AutoFill.
     *
     * @throws IllegalArgumentException if {@code destination} is on another sheet, or shares
     *     neither the source's rows nor its columns
     */
    public void autoFill(Range destination) {
        // The sheets are matched by workbook identity plus sheet index.
        if (destination.sheet.workbook() != sheet.workbook() || destination.sheet.index() != sheet.index()) {
            throw new IllegalArgumentException("autoFill destination must be on the same sheet");
        }
        boolean ok = AxyraNative.nativeAutoFill(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2,
                destination.r1, destination.c1, destination.r2, destination.c2);
        // The native layer returns false when the destination shares neither rows nor columns with
        // the source.
        if (!ok) {
            throw new IllegalArgumentException("autoFill destination must share the source's rows or columns");
        }
    }

    /**
     * Removes rows whose values repeat per the given key columns. {@code keyColumns} are column
     * indexes relative to the range start; {@code hasHeader} marks the range's first row as a
     * header. Returns the number of rows removed.
     */
    public int removeDuplicates(int[] keyColumns, boolean hasHeader) {
        return AxyraNative.nativeRemoveDuplicates(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, keyColumns, hasHeader);
    }

    /** Attaches a data-validation rule. */
    public void setValidation(Validation validation) {
        AxyraNative.nativeAddValidation(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, validation.toJson());
    }

    /** Adds a conditional-formatting rule. */
    public void addConditionalFormat(ConditionalFormat format) {
        AxyraNative.nativeAddConditionalFormat(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, format.toJson());
    }

    /**
     * Turns the range into an Excel Table (ListObject).
     *
     * @param name table name
     * @param columnNames header names; empty = build the table from the range itself
     */
    public void createTable(String name, String... columnNames) {
        // An empty varargs array picks the path that builds the table from the range itself.
        if (columnNames.length == 0) {
            AxyraNative.nativeAddTableFromRange(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, name);
        } else {
            AxyraNative.nativeAddTable(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, name, columnNames);
        }
    }

    /** Merges this range into a single merged region. */
    public void merge() {
        AxyraNative.nativeMergeRegion(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2);
    }

    /** Unmerges merged regions of the range. */
    public void unmerge() {
        AxyraNative.nativeUnmergeRegion(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2);
    }

    /**
     * "Merge by equal value": runs of adjacent cells holding equal values become merged cells.
     *
     * @param horizontal {@code true} merges equal adjacent cells in each row;
     *     {@code false} merges equal adjacent cells in each column
     * @return the count reported by the native layer
     */
    public int autoMerge(boolean horizontal) {
        return AxyraNative.nativeAutoMergeRange(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2, horizontal);
    }

    /**
     * Inserts cells into this range's footprint, shifting the cells beside it.
     *
     * @param direction {@link Shift#DOWN} inserts {@link #rowCount()} blank rows in the range's
     *     column band; {@link Shift#RIGHT} inserts {@link #colCount()} blank columns in the
     *     range's row band
     */
    public void insertCells(Shift direction) {
        long h = sheet.workbook().handle();
        int s = sheet.index();
        switch (direction) {
            // DOWN passes the column band c1..c2 and a row count. RIGHT passes the row band r1..r2
            // and a column count. The two argument orders differ.
            case DOWN -> AxyraNative.nativeInsertCellsDown(h, s, r1, c1, c2, rowCount());
            case RIGHT -> AxyraNative.nativeInsertCellsRight(h, s, c1, r1, r2, colCount());
            // UP and LEFT end up here.
            default -> throw new IllegalArgumentException("insertCells needs DOWN or RIGHT");
        }
    }

    /**
     * Deletes this range's footprint, shifting the cells beside it in.
     *
     * @param direction {@link Shift#UP} removes the band's rows and pulls the column band up;
     *     {@link Shift#LEFT} removes the band's columns and pulls the row band left
     */
    public void deleteCells(Shift direction) {
        long h = sheet.workbook().handle();
        int s = sheet.index();
        switch (direction) {
            // UP passes the rows first and LEFT the columns first. Keep each order matched to its
            // native method.
            case UP -> AxyraNative.nativeDeleteCellsUp(h, s, r1, r2, c1, c2);
            case LEFT -> AxyraNative.nativeDeleteCellsLeft(h, s, c1, c2, r1, r2);
            default -> throw new IllegalArgumentException("deleteCells needs UP or LEFT");
        }
    }

    /**
     * Removes every hyperlink anchored in the range. Returns the number of hyperlinks removed.
     */
    public int clearHyperlinks() {
        return AxyraNative.nativeClearHyperlinks(sheet.workbook().handle(), sheet.index(), r1, c1, r2, c2);
    }

    /** Clears every cell of the range. */
    public void clear() {
        // Blanking goes through the tagged value path, with the blank tag in every cell.
        CellValue[][] blanks = new CellValue[rowCount()][colCount()];
        for (CellValue[] row : blanks) {
            Arrays.fill(row, CellValue.BLANK);
        }
        setValues(blanks);
    }

    private static void encode(CellValue v, int i, byte[] tags, double[] nums, String[] strs) {
        // A null element is written as a blank cell.
        if (v == null || v instanceof CellValue.Blank) {
            tags[i] = TAG_BLANK;
        } else if (v instanceof CellValue.Number n) {
            tags[i] = TAG_NUMBER;
            nums[i] = n.value();
        } else if (v instanceof CellValue.Text t) {
            tags[i] = TAG_TEXT;
            strs[i] = t.value();
        } else if (v instanceof CellValue.Bool b) {
            tags[i] = TAG_BOOL;
            // A boolean travels in the number slot as 1.0 or 0.0.
            nums[i] = b.value() ? 1.0 : 0.0;
        } else if (v instanceof CellValue.Error e) {
            tags[i] = TAG_ERROR;
            // The error code travels in the number slot and is read back with an int cast.
            nums[i] = e.code();
        } else {
            // Any remaining subtype is rejected before the batch reaches the native layer.
            throw new IllegalArgumentException(
                    "CellValue.Array cannot be written to a cell; pass its elements per cell");
        }
    }

    static CellValue decode(byte tag, double num, String str) {
        return switch (tag) {
            case TAG_NUMBER -> CellValue.number(num);
            case TAG_TEXT -> CellValue.text(str);
            // Any nonzero number decodes as TRUE.
            case TAG_BOOL -> num != 0 ? CellValue.TRUE : CellValue.FALSE;
            case TAG_ERROR -> CellValue.error((int) num);
            // Unrecognised tags decode as BLANK rather than throwing.
            default -> CellValue.BLANK;
        };
    }
}
