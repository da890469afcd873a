package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.Chart;
import io.obrifen.axyra.sheets.content.ConditionalFormat;
import io.obrifen.axyra.sheets.content.FormControl;
import io.obrifen.axyra.sheets.content.ProtectedRange;
import io.obrifen.axyra.sheets.content.SmartArt;
import io.obrifen.axyra.sheets.content.SparklineGroup;
import io.obrifen.axyra.sheets.content.SparklineStyle;
import io.obrifen.axyra.sheets.content.Table;
import io.obrifen.axyra.sheets.content.TableStyleInfo;
import io.obrifen.axyra.sheets.content.Validation;
import io.obrifen.axyra.sheets.internal.AxyraNative;
import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.style.CellStyle;
import io.obrifen.axyra.sheets.style.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A single worksheet.
 */
public final class Sheet {
    /**
     * Every native call addresses this sheet by the workbook handle plus this index, which is
     * fixed at construction.
     */
    private final Workbook workbook;
    private final int index;

    Sheet(Workbook workbook, int index) {
        this.workbook = workbook;
        this.index = index;
    }

    /** The sheet's name. */
    public String name() { return AxyraNative.nativeSheetName(workbook.handle(), index); }

    /** This sheet's index within the workbook. */
    public int index() { return index; }

    /** The sheet visibility. */
    public Visibility visibility() {
        return Visibility.fromCode(AxyraNative.nativeSheetVisibility(workbook.handle(), index));
    }

    /** Sets the sheet visibility. */
    public void setVisibility(Visibility visibility) {
        // A null visibility is not VISIBLE, so it hides the sheet without making it very hidden,
        // the same as HIDDEN.
        AxyraNative.nativeSetSheetVisibility(workbook.handle(), index,
                visibility != Visibility.VISIBLE, visibility == Visibility.VERY_HIDDEN);
    }

    /** Whether the sheet is laid out right-to-left. */
    public boolean rightToLeft() {
        return AxyraNative.nativeSheetRightToLeft(workbook.handle(), index);
    }

    /** Sets whether the sheet displays right-to-left. */
    public void setRightToLeft(boolean rightToLeft) {
        AxyraNative.nativeSetSheetRightToLeft(workbook.handle(), index, rightToLeft);
    }

    /** The sheet tab colour, or {@code null} if none. */
    public Color tabColor() {
        String token = AxyraNative.nativeSheetTabColorToken(workbook.handle(), index);
        return token == null ? null : Color.parse(token);
    }

    /** Sets the sheet tab colour; null clears. RGB, indexed, and theme+tint
     *  colours are supported. */
    public void setTabColor(Color color) {
        // Any colour that is not RGB, indexed or theme leaves the token null, so it clears the tab
        // colour just as a null argument does.
        String token = null;
        if (color != null) {
            if (color.isRgb()) token = color.toHex();
            else if (color.isIndexed()) token = "indexed:" + color.indexedValue();
            else if (color.isTheme())
                token = "theme:" + color.themeIndex() + ":" + Math.round(color.tint() * 10000.0);
        }
        AxyraNative.nativeSetSheetTabColorToken(workbook.handle(), index, token);
    }

    /** The oddHeader format string. */
    public String header() { return AxyraNative.nativeSheetHeader(workbook.handle(), index); }
    /** Sets the oddHeader format string. */
    public void setHeader(String text) { AxyraNative.nativeSetSheetHeader(workbook.handle(), index, text); }
    /** The oddFooter format string. */
    public String footer() { return AxyraNative.nativeSheetFooter(workbook.handle(), index); }
    /** Sets the oddFooter format string. */
    public void setFooter(String text) { AxyraNative.nativeSetSheetFooter(workbook.handle(), index, text); }
    /** The "first page" header (only used with {@link #setDifferentFirst}). */
    public String firstHeader() { return AxyraNative.nativeSheetFirstHeader(workbook.handle(), index); }
    /** Sets the "first page" header. */
    public void setFirstHeader(String text) { AxyraNative.nativeSetSheetFirstHeader(workbook.handle(), index, text); }
    /** The "first page" footer. */
    public String firstFooter() { return AxyraNative.nativeSheetFirstFooter(workbook.handle(), index); }
    /** Sets the "first page" footer. */
    public void setFirstFooter(String text) { AxyraNative.nativeSetSheetFirstFooter(workbook.handle(), index, text); }
    /** Whether "first page" header/footer pair is enabled. */
    public boolean differentFirst() {
        return AxyraNative.nativeSheetDifferentFirst(workbook.handle(), index);
    }
    /** Enables/disables the "first page" header/footer pair. */
    public void setDifferentFirst(boolean on) {
        AxyraNative.nativeSetSheetDifferentFirst(workbook.handle(), index, on);
    }
    /** The evenHeader format string. */
    public String evenHeader() { return AxyraNative.nativeSheetEvenHeader(workbook.handle(), index); }
    /** Sets the evenHeader format string. */
    public void setEvenHeader(String text) { AxyraNative.nativeSetSheetEvenHeader(workbook.handle(), index, text); }
    /** The evenFooter format string. */
    public String evenFooter() { return AxyraNative.nativeSheetEvenFooter(workbook.handle(), index); }
    /** Sets the evenFooter format string. */
    public void setEvenFooter(String text) { AxyraNative.nativeSetSheetEvenFooter(workbook.handle(), index, text); }
    /** Whether odd/even header/footer differ. */
    public boolean differentOddEven() {
        return AxyraNative.nativeSheetDifferentOddEven(workbook.handle(), index);
    }
    /** Enables/disables separate odd/even headers/footers. */
    public void setDifferentOddEven(boolean on) {
        AxyraNative.nativeSetSheetDifferentOddEven(workbook.handle(), index, on);
    }

    /** A cell range addressed by zero-based indices (inclusive bounds). */
    public Range range(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        return new Range(this, firstRow, firstColumn, lastRow, lastColumn);
    }

    /** A cell range from an A1 reference such as {@code "A1:C3"} or {@code "B2"}. */
    public Range range(String a1) {
        // parseRange returns [firstRow, firstColumn, lastRow, lastColumn]; a single cell such as
        // "B2" gives equal first and last values.
        int[] rc = A1.parseRange(a1);
        return new Range(this, rc[0], rc[1], rc[2], rc[3]);
    }

    /** A single cell handle. */
    public Cell cell(int row, int column) { return new Cell(this, row, column); }

    /** Reads a single cell value by zero-based indices. */
    public CellValue value(int row, int column) {
        // A single cell is read as a 1x1 range, so its value is at [0][0].
        return range(row, column, row, column).values()[0][0];
    }

    /** Writes a numeric value to a cell by indices. */
    public void setNumber(int row, int column, double value) {
        // A single cell is written as a 1x1 range that holds a one-element array.
        range(row, column, row, column).setNumbers(new double[] {value});
    }

    /** Imports objects into the sheet starting at the given cell (0-based). */
    public <T> int importData(int startRow, int startCol, List<T> items, ImportOptions options) {
        return DataImport.importInto(this, startRow, startCol, items, options);
    }

    /** Imports objects into the sheet starting at the given cell with default options. */
    public <T> int importData(int startRow, int startCol, List<T> items) {
        return DataImport.importInto(this, startRow, startCol, items, ImportOptions.defaults());
    }

    /**
     * The handle is fetched from the workbook on every call rather than being cached in this
     * object.
     */
    private long handle() { return workbook.handle(); }

    /** Inserts {@code count} blank rows above zero-based {@code startRow}. */
    public void insertRows(int startRow, int count) {
        AxyraNative.nativeInsertRows(handle(), index, startRow, count);
    }

    /** Deletes {@code count} rows starting at zero-based {@code startRow}. */
    public void deleteRows(int startRow, int count) {
        AxyraNative.nativeDeleteRows(handle(), index, startRow, count);
    }

    /** Inserts {@code count} blank columns before zero-based {@code startCol}. */
    public void insertColumns(int startCol, int count) {
        AxyraNative.nativeInsertCols(handle(), index, startCol, count);
    }

    /** Deletes {@code count} columns starting at zero-based {@code startCol}. */
    public void deleteColumns(int startCol, int count) {
        AxyraNative.nativeDeleteCols(handle(), index, startCol, count);
    }

    /** Sets a custom row height (points) at the zero-based row. */
    public void setRowHeight(int row, double points) {
        AxyraNative.nativeSetRowHeight(handle(), index, row, points);
    }

    /** Row height in points at the row. */
    public double rowHeight(int row) { return AxyraNative.nativeRowHeight(handle(), index, row); }

    /** Whether a row height was explicitly set. */
    public boolean isRowHeightCustom(int row) {
        return AxyraNative.nativeIsRowHeightCustom(handle(), index, row);
    }

    /** Sets a custom column width (characters) at the zero-based column. */
    public void setColumnWidth(int col, double width) {
        AxyraNative.nativeSetColWidth(handle(), index, col, width);
    }

    /** Column width in characters at the column. */
    public double columnWidth(int col) { return AxyraNative.nativeColWidth(handle(), index, col); }

    // ---- <sheetFormatPr> — sheet-level defaults ---------------------------

    /** {@code <sheetFormatPr defaultRowHeight>}: default row height (points). */
    public double defaultRowHeight() {
        // nativeSheetFormatDefaults returns [defaultRowHeight, customHeight flag, defaultColWidth,
        // baseColWidth]. Each getter makes its own native call and reads one slot.
        return AxyraNative.nativeSheetFormatDefaults(handle(), index)[0];
    }

    /** Sets {@code <sheetFormatPr defaultRowHeight>}. */
    public void setDefaultRowHeight(double points) {
        AxyraNative.nativeSetDefaultRowHeight(handle(), index, points);
    }

    /** {@code <sheetFormatPr customHeight>}: whether the default row height is custom. */
    public boolean isDefaultRowHeightCustom() {
        // Slot 1 holds the custom-height flag as a double; any non-zero value means true.
        return AxyraNative.nativeSheetFormatDefaults(handle(), index)[1] != 0.0;
    }

    /** Sets the default-row-height custom flag. */
    public void setDefaultRowHeightCustom(boolean custom) {
        AxyraNative.nativeSetDefaultRowHeightCustom(handle(), index, custom);
    }

    /** {@code <sheetFormatPr defaultColWidth>}: default column width (characters). */
    public double defaultColumnWidth() {
        return AxyraNative.nativeSheetFormatDefaults(handle(), index)[2];
    }

    /** Sets {@code <sheetFormatPr defaultColWidth>}. */
    public void setDefaultColumnWidth(double width) {
        AxyraNative.nativeSetDefaultColWidth(handle(), index, width);
    }

    /** {@code <sheetFormatPr baseColWidth>}: standard column width in characters. */
    public int baseColumnWidth() {
        // The double in slot 3 is truncated toward zero, so 8.9 reads as 8.
        return (int) AxyraNative.nativeSheetFormatDefaults(handle(), index)[3];
    }

    /** Sets {@code <sheetFormatPr baseColWidth>}. */
    public void setBaseColumnWidth(int width) {
        AxyraNative.nativeSetBaseColWidth(handle(), index, width);
    }

    /**
     * Zero-based columns that carry formatting.
     */
    public int[] formattedColumns() {
        return AxyraNative.nativeFormattedCols(handle(), index);
    }

    /**
     * Zero-based rows that carry formatting.
     */
    public int[] formattedRows() {
        return AxyraNative.nativeFormattedRows(handle(), index);
    }

    /** Whether a column width was explicitly set. */
    public boolean isColumnWidthCustom(int col) {
        return AxyraNative.nativeIsColWidthCustom(handle(), index, col);
    }

    /**
     * The default-formatting cellXf id for every cell in the column at
     * the zero-based index, or {@code 0} when the column has no
     * declared default.
     */
    public int columnStyleId(int col) {
        return AxyraNative.nativeColStyleId(handle(), index, col);
    }

    /** Resolved {@link CellStyle} default for every cell in the column, or {@code null} if absent. */
    public CellStyle columnStyle(int col) {
        long handle = handle();
        int id = AxyraNative.nativeColStyleId(handle, index, col);
        // Style id 0 is the "no declared default" marker, so it maps to null rather than being
        // resolved.
        if (id == 0) return null;
        return CellStyle.fromJson(AxyraNative.nativeResolveStyle(handle, id));
    }

    /** Set (or clear, with {@code null}) the default {@link CellStyle} for every cell in the zero-based column. */
    public void setColumnStyle(int col, CellStyle style) {
        long handle = handle();
        // A null style is sent as id 0, which clears the column default. Any other style is first
        // interned to get a cellXf id.
        int id = (style == null) ? 0 : AxyraNative.nativeInternStyle(handle, style.toJson());
        AxyraNative.nativeSetColStyle(handle, index, col, id);
    }

    /** The default-formatting cellXf id for every cell in the row, or {@code 0} when absent. */
    public int rowStyleId(int row) {
        return AxyraNative.nativeRowStyleId(handle(), index, row);
    }

    /** Resolved {@link CellStyle} default for every cell in the row, or {@code null} if absent. */
    public CellStyle rowStyle(int row) {
        long handle = handle();
        int id = AxyraNative.nativeRowStyleId(handle, index, row);
        if (id == 0) return null;
        return CellStyle.fromJson(AxyraNative.nativeResolveStyle(handle, id));
    }

    /** Set (or clear, with {@code null}) the default {@link CellStyle} for every cell in the zero-based row. */
    public void setRowStyle(int row, CellStyle style) {
        long handle = handle();
        // A null style is sent as id 0, which clears the row default; this mirrors setColumnStyle.
        int id = (style == null) ? 0 : AxyraNative.nativeInternStyle(handle, style.toJson());
        AxyraNative.nativeSetRowStyle(handle, index, row, id);
    }

    /** Whether worksheet gridlines are drawn on screen. */
    public boolean showGridlines() {
        return AxyraNative.nativeShowGridlines(handle(), index);
    }

    /** Shows/hides worksheet gridlines on screen. */
    public void setShowGridlines(boolean on) {
        AxyraNative.nativeSetShowGridlines(handle(), index, on);
    }

    /** Whether row/column header labels are drawn. */
    public boolean showRowColHeaders() {
        return AxyraNative.nativeShowRowColHeaders(handle(), index);
    }

    /** Shows/hides row/column headers. */
    public void setShowRowColHeaders(boolean on) {
        AxyraNative.nativeSetShowRowColHeaders(handle(), index, on);
    }

    /**
     * Whether the sheet has page-setup settings.
     */
    public boolean hasPageSetup() {
        return AxyraNative.nativeHasPageSetup(handle(), index);
    }

    /** x14ac:dyDescent from {@code <sheetFormatPr>}. */
    public double dyDescent() { return AxyraNative.nativeSheetDyDescent(handle(), index); }

    /** Sets x14ac:dyDescent. */
    public void setDyDescent(double dy) { AxyraNative.nativeSetSheetDyDescent(handle(), index, dy); }

    /** Hides or shows a row (zero-based). */
    public void setRowHidden(int row, boolean hidden) {
        AxyraNative.nativeSetRowHidden(handle(), index, row, hidden);
    }

    /** Whether the row is hidden. */
    public boolean isRowHidden(int row) {
        return AxyraNative.nativeIsRowHidden(handle(), index, row);
    }

    /** Hides or shows a column (zero-based). */
    public void setColumnHidden(int col, boolean hidden) {
        AxyraNative.nativeSetColHidden(handle(), index, col, hidden);
    }

    /** Whether the column is hidden. */
    public boolean isColumnHidden(int col) {
        return AxyraNative.nativeIsColHidden(handle(), index, col);
    }

    /**
     * Freezes panes below {@code freezeRow} rows and right of
     * {@code freezeCol} columns (zero-based). Pass {@code 0, 0} to unfreeze.
     */
    public void freezePanes(int freezeRow, int freezeCol) {
        AxyraNative.nativeSetFreezePanes(handle(), index, freezeRow, freezeCol);
    }

    /** Unfreezes all panes. Equivalent to {@code freezePanes(0, 0)}. */
    public void unfreeze() {
        AxyraNative.nativeSetFreezePanes(handle(), index, 0, 0);
    }

    /** Frozen row count. */
    public int freezeRow() { return AxyraNative.nativeFreezePanesGet(handle(), index)[0]; }

    /** Frozen column count. */
    public int freezeColumn() { return AxyraNative.nativeFreezePanesGet(handle(), index)[1]; }

    /** Splits pane at the given zero-based row/column. */
    public void splitPanes(int splitRow, int splitColumn) {
        AxyraNative.nativeSetSplitPanes(handle(), index, splitRow, splitColumn);
    }

    /** Split row position. */
    public int splitRow() { return AxyraNative.nativeSplitPanes(handle(), index)[0]; }

    /** Split column position. */
    public int splitColumn() { return AxyraNative.nativeSplitPanes(handle(), index)[1]; }

    /** Inserts a horizontal page break at the zero-based row. */
    public void addRowPageBreak(int row) {
        AxyraNative.nativeAddRowPageBreak(handle(), index, row);
    }

    /** Inserts a vertical page break at the zero-based column. */
    public void addColumnPageBreak(int column) {
        AxyraNative.nativeAddColPageBreak(handle(), index, column);
    }

    /** Zero-based row indices where horizontal page breaks are inserted. */
    public int[] rowPageBreaks() {
        return AxyraNative.nativeRowPageBreaks(handle(), index);
    }

    /** Zero-based column indices where vertical page breaks are inserted. */
    public int[] columnPageBreaks() {
        return AxyraNative.nativeColPageBreaks(handle(), index);
    }

    /** Clears all manual page breaks. */
    public void clearPageBreaks() {
        AxyraNative.nativeClearPageBreaks(handle(), index);
    }

    /** Merged regions in this sheet. */
    public List<Range> mergedRegions() {
        int[] flat = AxyraNative.nativeMergedRegions(handle(), index);
        List<Range> out = new ArrayList<>(flat.length / 4);
        // The native result is flat quads of [firstRow, firstColumn, lastRow, lastColumn]. The i +
        // 3 bound drops an incomplete trailing group, so a length of 9 yields two ranges.
        for (int i = 0; i + 3 < flat.length; i += 4) {
            out.add(new Range(this, flat[i], flat[i + 1], flat[i + 2], flat[i + 3]));
        }
        return out;
    }

    /** The smallest range covering all populated cells, or {@code null} when empty. */
    public Range usedRange() {
        int[] r = AxyraNative.nativeUsedRange(handle(), index);
        // Any result other than exactly four coordinates is taken to mean the sheet has no
        // populated cells.
        if (r.length != 4) return null;
        return new Range(this, r[0], r[1], r[2], r[3]);
    }

    /**
     * Finds every {@code [row, column]} cell whose text contains
     * {@code text} (case-insensitive), scanning this sheet only.
     */
    public int[][] find(String text) {
        return find(text, false, false, false);
    }

    /**
     * Sheet-scoped {@link #find(String)} with the three Find &amp;
     * Replace toggles.
     */
    public int[][] find(String text, boolean caseSensitive, boolean matchEntire, boolean wildcard) {
        // The final false selects plain-text matching; the regex overloads pass true instead.
        return toPairs(AxyraNative.nativeFind(handle(), index, text,
                caseSensitive, matchEntire, wildcard, false));
    }

    /**
     * Treats {@code pattern} as a regular expression.
     */
    public int[][] findRegex(String pattern) {
        return findRegex(pattern, false);
    }

    /** Regex search with an explicit case-sensitivity toggle. */
    public int[][] findRegex(String pattern, boolean caseSensitive) {
        // Regex mode forces matchEntire and wildcard to false, so only case sensitivity applies.
        return toPairs(AxyraNative.nativeFind(handle(), index, pattern,
                caseSensitive, false, false, true));
    }

    /**
     * Finds cells whose style passes {@code format}'s filters
     * and whose text contains {@code text}.
     */
    public int[][] find(String text, FindFormat format) {
        return find(text, false, false, false, format);
    }

    /** {@link #find(String, FindFormat)} with the three toggles. */
    public int[][] find(String text, boolean caseSensitive, boolean matchEntire,
                         boolean wildcard, FindFormat format) {
        return toPairs(AxyraNative.nativeFindFormatted(handle(), index, text,
                caseSensitive, matchEntire, wildcard, format.toJson()));
    }

    /** Finds and replaces in every populated cell. Returns the number of cells updated. */
    public int replaceAll(String find, String replace) {
        return replaceAll(find, replace, false, false, false);
    }

    /** Sheet-scoped {@link #replaceAll(String, String)} with the three toggles. */
    public int replaceAll(String find, String replace, boolean caseSensitive,
                           boolean matchEntire, boolean wildcard) {
        return AxyraNative.nativeReplaceAll(handle(), index, find, replace,
                caseSensitive, matchEntire, wildcard, false);
    }

    /** Regex replace. */
    public int replaceAllRegex(String pattern, String replacement) {
        return replaceAllRegex(pattern, replacement, false);
    }

    /** Regex replace with explicit case-sensitivity toggle. */
    public int replaceAllRegex(String pattern, String replacement, boolean caseSensitive) {
        // Regex replace likewise disables whole-cell and wildcard matching.
        return AxyraNative.nativeReplaceAll(handle(), index, pattern, replacement,
                caseSensitive, false, false, true);
    }

    /**
     * Finds + replaces in cells whose style passes
     * {@code format}'s filters and whose text contains
     * {@code find}.
     */
    public int replaceAll(String find, String replace, FindFormat format) {
        return replaceAll(find, replace, false, false, false, format);
    }

    /** {@link #replaceAll(String, String, FindFormat)} with the three toggles. */
    public int replaceAll(String find, String replace, boolean caseSensitive,
                           boolean matchEntire, boolean wildcard, FindFormat format) {
        return AxyraNative.nativeReplaceAllFormatted(handle(), index, find, replace,
                caseSensitive, matchEntire, wildcard, format.toJson());
    }

    /** Converts a flat {@code [r0, c0, r1, c1, ...]} array into {@code [row, column]} pairs. */
    private static int[][] toPairs(int[] flat) {
        // Integer division drops an unpaired trailing value, for example [2, 3, 5, 0, 7] gives
        // {{2, 3}, {5, 0}}.
        int[][] out = new int[flat.length / 2][2];
        for (int i = 0; i < out.length; i++) {
            out[i][0] = flat[2 * i];
            out[i][1] = flat[2 * i + 1];
        }
        return out;
    }

    /**
     * Splits a column of text into multiple columns using the given
     * delimiter characters (e.g. {@code ","}).
     */
    public int textToColumns(String srcRange, String delimiters) {
        return textToColumns(srcRange, delimiters, false);
    }

    /** {@link #textToColumns(String, String)} with consecutive-delimiter flag. */
    public int textToColumns(String srcRange, String delimiters, boolean treatConsecutiveAsOne) {
        int[] r = A1.parseRange(srcRange);
        // With no destination given, output starts at the source's own top-left cell, so the first
        // split piece overwrites the source column and the others spill to the right.
        return textToColumns(srcRange, r[0], r[1], delimiters, treatConsecutiveAsOne);
    }

    /** Splits into a custom destination cell. */
    public int textToColumns(String srcRange, int destRow, int destColumn,
                                String delimiters, boolean treatConsecutiveAsOne) {
        int[] r = A1.parseRange(srcRange);
        // Only the width is checked. A source spanning several rows is accepted and passed as
        // firstRow, column, lastRow.
        if (r[1] != r[3]) {
            throw new IllegalArgumentException(
                    "textToColumns source must be one column wide, got " + srcRange);
        }
        return AxyraNative.nativeTextToColumns(handle(), index,
                r[0], r[1], r[2], destRow, destColumn, delimiters, treatConsecutiveAsOne);
    }

    /** Every data-validation rule registered on this sheet. */
    public List<Validation> validations() {
        // The count is read once and each rule is then fetched by position. Null entries are
        // skipped, so the list can be shorter than the count, and list positions then differ from
        // the indices that removeValidation expects.
        int n = AxyraNative.nativeValidationCount(handle(), index);
        List<Validation> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String json = AxyraNative.nativeValidationAt(handle(), index, i);
            if (json != null) out.add(Validation.fromJson(json));
        }
        return out;
    }

    /** Removes every data-validation rule registered on this sheet. */
    public void clearValidations() {
        AxyraNative.nativeClearValidations(handle(), index);
    }

    /** Removes the data-validation rule at the zero-based {@code validationIndex}. */
    public boolean removeValidation(int validationIndex) {
        return AxyraNative.nativeRemoveValidation(handle(), index, validationIndex);
    }

    /** Every conditional-formatting rule registered on this sheet. */
    public List<ConditionalFormat> conditionalFormats() {
        // Null entries are skipped, so list positions may not line up with the indices used by
        // removeConditionalFormat.
        int n = AxyraNative.nativeCfCount(handle(), index);
        List<ConditionalFormat> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String json = AxyraNative.nativeCfAt(handle(), index, i);
            if (json != null) out.add(ConditionalFormat.fromJson(json));
        }
        return out;
    }

    /** Removes every conditional-formatting rule registered on this sheet. */
    public void clearConditionalFormats() {
        AxyraNative.nativeClearConditionalFormats(handle(), index);
    }

    /** Removes the conditional-formatting rule at the zero-based {@code formatIndex}. */
    public boolean removeConditionalFormat(int formatIndex) {
        return AxyraNative.nativeRemoveConditionalFormat(handle(), index, formatIndex);
    }

    // ---- Tables ---------------------------------------------------------

    /** All table definitions registered on this sheet. */
    public List<Table> tables() {
        // Null entries are skipped, so the list may hold fewer tables than the native count.
        int n = AxyraNative.nativeTableCount(handle(), index);
        List<Table> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String json = AxyraNative.nativeTableInfo(handle(), index, i);
            if (json != null) out.add(Table.fromJson(json));
        }
        return out;
    }

    /** Removes the table named {@code name}; {@code false} when not found. */
    public boolean removeTable(String name) {
        return AxyraNative.nativeRemoveTable(handle(), index, name);
    }

    /**
     * Drops the table named {@code name}, like Excel's
     * "Convert to Range" action.
     */
    public boolean convertTableToRange(String name) {
        // This uses the same native call as removeTable, so the two methods behave identically
        // here.
        return AxyraNative.nativeRemoveTable(handle(), index, name);
    }

    /** Resizes the table named {@code name} to a new anchor range. */
    public boolean resizeTable(String name, Range newRange) {
        return AxyraNative.nativeResizeTable(handle(), index, name,
                newRange.firstRow(), newRange.firstColumn(),
                newRange.lastRow(), newRange.lastColumn());
    }

    /**
     * Auto-expand a table to cover {@code typedText} at ({@code row},
     * {@code col}). Returns {@code true} when a table was expanded.
     */
    public boolean autoExpandTables(int row, int col, String typedText) {
        return AxyraNative.nativeAutoExpandTables(handle(), index, row, col,
                typedText == null ? "" : typedText);
    }

    /** Number of SmartArt graphics on this sheet. */
    public int smartArtCount() {
        return AxyraNative.nativeSmartArtCount(handle(), index);
    }

    /**
     * SmartArt on this sheet, parsed into typed records.
     */
    public List<SmartArt> smartArts() {
        String json = AxyraNative.nativeSmartArtsJson(handle(), index);
        List<SmartArt> out = new ArrayList<>();
        // A null native result yields an empty list instead of an error.
        if (json != null) {
            for (Map<String, Object> m : Json.decodeList(json, "smartArt")) out.add(SmartArt.fromMap(m));
        }
        return out;
    }

    /** Replaces the named table's style and banding toggles; returns whether it existed. */
    public boolean setTableStyle(String tableName, TableStyleInfo style) {
        // LinkedHashMap keeps the keys in insertion order in the encoded JSON. All five fields are
        // always sent, so every banding toggle is overwritten.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("styleName", style.styleName());
        m.put("showFirstColumn", style.showFirstColumn());
        m.put("showLastColumn", style.showLastColumn());
        m.put("showRowStripes", style.showRowStripes());
        m.put("showColumnStripes", style.showColumnStripes());
        return AxyraNative.nativeSetTableStyle(handle(), index, tableName,
                Json.encode(m, "table style"));
    }

    /** Shows or hides the named table's totals row; returns whether it existed. */
    public boolean setTableTotalsRow(String tableName, boolean shown) {
        return AxyraNative.nativeSetTableTotalsRow(handle(), index, tableName, shown);
    }

    /** Shows or hides the named table's header row; returns whether it existed. */
    public boolean setTableHeaderRow(String tableName, boolean shown) {
        return AxyraNative.nativeSetTableHeaderRow(handle(), index, tableName, shown);
    }

    /** Sets (or clears, with {@code null}) a column's totals-row function. */
    public boolean setTableColumnTotals(String tableName, String columnName,
                                        TotalsRowFunction function) {
        return setTableColumnTotals(tableName, columnName, function, null, null);
    }

    /** As above, plus a label and a raw totals formula. */
    public boolean setTableColumnTotals(String tableName, String columnName,
                                        TotalsRowFunction function, String label, String formula) {
        return AxyraNative.nativeSetTableColumnTotals(handle(), index, tableName,
                columnName, function == null ? null : function.code(), label, formula);
    }

    // ---- Charts ---------------------------------------------------------

    /** Adds a chart; returns its zero-based index on this sheet. */
    public int addChart(Chart chart) {
        AxyraNative.nativeAddChart(handle(), index, chart.toJson());
        // The new chart's index is taken as count minus one, so this relies on the add appending
        // at the end; a failed add that leaves the count unchanged returns the previous last
        // index.
        return AxyraNative.nativeChartCount(handle(), index) - 1;
    }

    /**
     * Adds a pivot-bound chart anchored at the zero-based
     * {@code fromRow}/{@code fromCol} to {@code toRow}/{@code toCol}.
     */
    public int addPivotChart(int pivotIndex, String chartType, int fromRow, int fromCol,
                             int toRow, int toCol) {
        return AxyraNative.nativeAddPivotChart(handle(), index, pivotIndex, chartType,
                fromRow, fromCol, toRow, toCol);
    }

    /** Every chart on this sheet. */
    public List<Chart> charts() {
        // Null entries are skipped, so a list position may differ from the index taken by chart,
        // removeChart and renderChartToPng.
        int n = AxyraNative.nativeChartCount(handle(), index);
        List<Chart> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String json = AxyraNative.nativeChartAt(handle(), index, i);
            if (json != null) out.add(Chart.fromJson(json));
        }
        return out;
    }

    /** An editable view of the chart at the zero-based index. */
    public ChartView chart(int chartIndex) {
        return new ChartView(this, chartIndex);
    }

    /** Removes every chart from this sheet. */
    public void clearCharts() {
        AxyraNative.nativeClearCharts(handle(), index);
    }

    /** Removes the chart at the zero-based {@code chartIndex}. */
    public boolean removeChart(int chartIndex) {
        return AxyraNative.nativeRemoveChart(handle(), index, chartIndex);
    }

    // ---- Form controls --------------------------------------------------

    /**
     * Adds a checkbox (form) control anchored at the given 0-based cell
     * span, optionally linked to {@code linkedCell} (e.g. {@code "D3"}).
     */
    public int addCheckbox(String name, int fromRow, int fromColumn,
                           int toRow, int toColumn, String linkedCell) {
        FormControl.Builder b = FormControl.checkBox(name)
                .anchor(fromRow, fromColumn, toRow, toColumn);
        // The linked cell is optional; with null, the checkbox is built without one.
        if (linkedCell != null) b.linkedCell(linkedCell);
        return addFormControl(b.build());
    }

    /** Number of form controls on this sheet. */
    public int formControlCount() {
        return AxyraNative.nativeFormControlCount(handle(), index);
    }

    /** Adds a form control; returns its index. */
    public int addFormControl(FormControl control) {
        // Unlike addChart, this index comes straight from the native call rather than from a
        // count.
        return AxyraNative.nativeAddFormControl(handle(), index, control.toJson());
    }

    /** Every form control on this sheet. */
    public List<FormControl> formControls() {
        // Null entries are skipped, so list positions may not match the indices taken by
        // updateFormControl and removeFormControl.
        int n = AxyraNative.nativeFormControlCount(handle(), index);
        List<FormControl> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String json = AxyraNative.nativeFormControlAt(handle(), index, i);
            if (json != null) out.add(FormControl.fromJson(json));
        }
        return out;
    }

    /** Replaces the control at the given index. */
    public boolean updateFormControl(int controlIndex, FormControl control) {
        return AxyraNative.nativeUpdateFormControl(handle(), index, controlIndex, control.toJson());
    }

    /** Removes the control at the given index. */
    public boolean removeFormControl(int controlIndex) {
        return AxyraNative.nativeRemoveFormControl(handle(), index, controlIndex);
    }

    // ---- Pivot tables ---------------------------------------------------

    /**
     * Adds a pivot table backed by {@code sourceRef} (an A1 ref
     * like {@code "Sheet1!A1:C10"}) and placed at {@code location}
     * (an A1 cell anchor like {@code "F2"}).
     */
    public int addPivotTable(String name, String location, String sourceRef) {
        AxyraNative.nativeAddPivotTable(handle(), index, name, location, sourceRef);
        // As with charts, the returned index is the count after adding, minus one.
        return pivotCount() - 1;
    }

    /**
     * Number of pivot tables on this sheet; addPivotTable derives its return value from this
     * count.
     */
    public int pivotCount() {
        return AxyraNative.nativePivotCount(handle(), index);
    }

    public String pivotName(int pivotIndex) {
        return AxyraNative.nativePivotName(handle(), index, pivotIndex);
    }

    public String pivotLocation(int pivotIndex) {
        return AxyraNative.nativePivotLocation(handle(), index, pivotIndex);
    }

    public String pivotSource(int pivotIndex) {
        return AxyraNative.nativePivotSource(handle(), index, pivotIndex);
    }

    /** A pivot table by zero-based index. */
    public PivotTableView pivotTable(int pivotIndex) {
        return new PivotTableView(this, pivotIndex);
    }

    /**
     * A pivot table by name.
     * @throws AxyraException when no such pivot exists.
     */
    public PivotTableView pivotTable(String name) {
        int i = AxyraNative.nativePivotIndexByName(handle(), index, name);
        // A negative native index means there is no pivot with that name.
        if (i < 0) throw new AxyraException("no pivot table named: " + name);
        return new PivotTableView(this, i);
    }

    // ---- Scenarios ------------------------------------------------------

    /**
     * Adds a scenario. {@code cellRefs} and {@code values} are parallel arrays
     * of A1 refs and their values for this scenario.
     */
    public int addScenario(String name, String[] cellRefs, String[] values) {
        return AxyraNative.nativeAddScenario(handle(), index, name, cellRefs, values);
    }

    /**
     * Number of scenarios on this sheet; valid scenario indices run from 0 to this value minus
     * one.
     */
    public int scenarioCount() {
        return AxyraNative.nativeScenarioCount(handle(), index);
    }

    public String scenarioName(int scenarioIndex) {
        return AxyraNative.nativeScenarioName(handle(), index, scenarioIndex);
    }

    /** Applies the zero-based scenario's values onto the sheet. */
    public boolean showScenario(int scenarioIndex) {
        return AxyraNative.nativeShowScenario(handle(), index, scenarioIndex);
    }

    // ---- Pictures -------------------------------------------------------

    /** Adds a picture from raw image bytes, anchored over
     *  the 0-based {@code fromRow}/{@code fromCol} to {@code toRow}/{@code toCol}. */
    public int addPicture(byte[] imageData, String format,
                           int fromRow, int fromCol, int toRow, int toCol) {
        AxyraNative.nativeAddPicture(handle(), index, imageData, format,
                fromRow, fromCol, toRow, toCol);
        // The index is derived from the picture count after the add, so it relies on new pictures
        // being appended last.
        return pictureCount() - 1;
    }

    /** Same as {@code addPicture} but with anchor offsets. */
    public int addPicture(byte[] imageData, String format,
                          int fromRow, int fromCol,
                          int fromRowOffset, int fromColumnOffset,
                          int toRow, int toCol,
                          int toRowOffset, int toColumnOffset) {
        AxyraNative.nativeAddPictureFull(handle(), index, imageData, format,
                fromRow, fromCol, fromRowOffset, fromColumnOffset,
                toRow, toCol, toRowOffset, toColumnOffset);
        return pictureCount() - 1;
    }

    /**
     * Number of pictures on this sheet; both addPicture overloads derive their returned index from
     * it.
     */
    public int pictureCount() {
        return AxyraNative.nativePictureCount(handle(), index);
    }

    /**
     * Adds a linked picture — one that stores only a {@code target}
     * reference instead of inline image bytes.
     */
    public int addLinkedPicture(String target, String format,
                                 int fromRow, int fromCol, int toRow, int toCol) {
        // The index comes from the native call; it is not derived from pictureCount.
        return AxyraNative.nativeAddLinkedPicture(handle(), index, target, format,
                fromRow, fromCol, toRow, toCol);
    }

    public String pictureLinkTarget(int pictureIndex) {
        return AxyraNative.nativePictureLinkTarget(handle(), index, pictureIndex);
    }

    // ---- Header / footer pictures -----------------------------------------

    /**
     * Inserts a picture into a header or footer {@code section}.
     */
    public boolean setHeaderFooterPicture(String section, byte[] data,
                                           String format,
                                           double widthPt, double heightPt) {
        return AxyraNative.nativeSetHeaderFooterPicture(handle(), index,
                section, data, format, widthPt, heightPt);
    }

    /** Retrieves the image bytes attached to a header / footer section. */
    public byte[] headerFooterPictureData(String section) {
        return AxyraNative.nativeHeaderFooterPictureData(handle(), index, section);
    }

    /** Removes the section's picture. */
    public boolean removeHeaderFooterPicture(String section) {
        return AxyraNative.nativeRemoveHeaderFooterPicture(handle(), index, section);
    }

    // ---- OLE anchors ----------------------------------------------------

    /** Anchors the embedded object at {@code objectIndex} over the 0-based
     *  {@code fromRow}/{@code fromCol} to {@code toRow}/{@code toCol}, shown
     *  through {@code iconBytes}. */
    public boolean anchorOleObject(int objectIndex, byte[] iconBytes, String iconFormat,
                                    int fromRow, int fromCol, int toRow, int toCol) {
        return AxyraNative.nativeAnchorOle(handle(), index, objectIndex,
                iconBytes, iconFormat, fromRow, fromCol, toRow, toCol);
    }

    public byte[] pictureData(int pictureIndex) {
        return AxyraNative.nativePictureData(handle(), index, pictureIndex);
    }

    public String pictureFormat(int pictureIndex) {
        return AxyraNative.nativePictureFormat(handle(), index, pictureIndex);
    }

    public int[] pictureAnchor(int pictureIndex) {
        return AxyraNative.nativePictureAnchor(handle(), index, pictureIndex);
    }

    /** Full anchor of the picture, including offsets. */
    public int[] pictureAnchorFull(int pictureIndex) {
        return AxyraNative.nativePictureAnchorFull(handle(), index, pictureIndex);
    }

    /** Removes every picture from this sheet. */
    public void clearPictures() {
        AxyraNative.nativeClearPictures(handle(), index);
    }

    /** Removes the picture at the zero-based {@code pictureIndex}. */
    public boolean removePicture(int pictureIndex) {
        return AxyraNative.nativeRemovePicture(handle(), index, pictureIndex);
    }

    // ---- Background picture --------------------------------------------

    /** Stores an image as this sheet's background. */
    public void setBackgroundImage(byte[] imageData, String format) {
        AxyraNative.nativeSetSheetBackground(handle(), index, imageData, format);
    }

    /** The sheet's background image bytes. */
    public byte[] backgroundImage() {
        return AxyraNative.nativeSheetBackground(handle(), index);
    }

    /** The background image format. */
    public String backgroundImageFormat() {
        return AxyraNative.nativeSheetBackgroundFormat(handle(), index);
    }

    /** Removes any background image. */
    public boolean clearBackgroundImage() {
        return AxyraNative.nativeClearSheetBackground(handle(), index);
    }

    // ---- Page Setup -----------------------------------------------------

    /** Sets the page orientation to landscape ({@code true}) or portrait. */
    public void setLandscape(boolean landscape) {
        AxyraNative.nativeSetPageOrientation(handle(), index, landscape);
    }

    /** Whether the page is laid out landscape. */
    public boolean isLandscape() {
        return AxyraNative.nativeIsPageLandscape(handle(), index);
    }

    /** Restricts printing to an A1 range. */
    public void setPrintArea(String a1Range) {
        AxyraNative.nativeSetPrintArea(handle(), index, a1Range);
    }

    /** The print area in A1 form. */
    public String printArea() {
        return AxyraNative.nativePrintArea(handle(), index);
    }

    /** Repeats title rows from a {@code $n:$m} range. */
    public void setPrintTitleRows(String rowsRange) {
        AxyraNative.nativeSetPrintTitleRows(handle(), index, rowsRange);
    }

    /** The repeat-rows print title. */
    public String printTitleRows() {
        return AxyraNative.nativePrintTitleRows(handle(), index);
    }

    /** Repeats title columns from a {@code $x:$y} range. */
    public void setPrintTitleColumns(String columnsRange) {
        AxyraNative.nativeSetPrintTitleColumns(handle(), index, columnsRange);
    }

    /** The repeat-columns print title. */
    public String printTitleColumns() {
        return AxyraNative.nativePrintTitleColumns(handle(), index);
    }

    /** Sets whether gridlines are included when printing. */
    public void setPrintGridlines(boolean on) {
        AxyraNative.nativeSetPrintGridlines(handle(), index, on);
    }

    /** Whether gridlines are printed. */
    public boolean printGridlines() {
        return AxyraNative.nativePrintGridlines(handle(), index);
    }

    /** Sets whether row/column headings are included when printing. */
    public void setPrintHeadings(boolean on) {
        AxyraNative.nativeSetPrintHeadings(handle(), index, on);
    }

    /** Whether headings are printed. */
    public boolean printHeadings() {
        return AxyraNative.nativePrintHeadings(handle(), index);
    }

    /** Fits the print output to {@code width} x {@code height} pages. */
    public void fitToPage(int width, int height) {
        AxyraNative.nativeSetFitToPage(handle(), index, width, height);
    }

    /** Whether the page is set to fit-to-N-pages. */
    public boolean isFitToPage() {
        return AxyraNative.nativeIsFitToPage(handle(), index);
    }

    /** Fit-to-pages target width. */
    public int fitToWidth() { return AxyraNative.nativeFitToWidth(handle(), index); }

    /** Fit-to-pages target height. */
    public int fitToHeight() { return AxyraNative.nativeFitToHeight(handle(), index); }

    /** Sets the page scale percentage. */
    public void setPageScale(int scalePercent) {
        AxyraNative.nativeSetPageScale(handle(), index, scalePercent);
    }

    /** Page scale percentage. */
    public int pageScale() { return AxyraNative.nativePageScale(handle(), index); }

    /** Sets the paper size code. */
    public void setPaperSize(int paperSize) {
        AxyraNative.nativeSetPaperSize(handle(), index, paperSize);
    }

    /** Paper size code. */
    public int paperSize() { return AxyraNative.nativePaperSize(handle(), index); }

    /**
     * Whether the sheet declares a paper size.
     */
    public boolean isPaperSizeDeclared() {
        return AxyraNative.nativeIsPaperSizeDeclared(handle(), index);
    }

    /** Clears the paper size (back to no declaration). */
    public void clearPaperSize() { AxyraNative.nativeClearPaperSize(handle(), index); }

    /** Whether the printed output is centered horizontally. */
    public boolean printHorizontallyCentered() {
        // The native call returns [horizontal, vertical]; any non-zero entry means centred.
        return AxyraNative.nativePrintCentered(handle(), index)[0] != 0;
    }

    /** Centers (or not) the printed output horizontally. */
    public void setPrintHorizontallyCentered(boolean centered) {
        // Only one centring flag changes, so the vertical flag is read back first and written
        // again unchanged.
        AxyraNative.nativeSetPrintCentered(handle(), index, centered,
                printVerticallyCentered());
    }

    /** Whether the printed output is centered vertically. */
    public boolean printVerticallyCentered() {
        return AxyraNative.nativePrintCentered(handle(), index)[1] != 0;
    }

    /** Centers (or not) the printed output vertically. */
    public void setPrintVerticallyCentered(boolean centered) {
        // Mirror of the horizontal setter: the horizontal flag is read first so it survives the
        // write.
        AxyraNative.nativeSetPrintCentered(handle(), index,
                printHorizontallyCentered(), centered);
    }

    /** Sets page margins in inches. */
    public void setPageMargins(double left, double right, double top, double bottom,
                                double header, double footer) {
        AxyraNative.nativeSetPageMargins(handle(), index, left, right,
                top, bottom, header, footer);
    }

    /** Sets page margins (inches) from a {@link PageMargins}. */
    public void setPageMargins(PageMargins m) {
        setPageMargins(m.left(), m.right(), m.top(), m.bottom(),
                m.header(), m.footer());
    }

    /** The page margins (inches). */
    public PageMargins pageMargins() {
        double[] m = AxyraNative.nativePageMargins(handle(), index);
        // The margin array order is left, right, top, bottom, header, footer, the same as the
        // setter's parameters.
        return new PageMargins(m[0], m[1], m[2], m[3], m[4], m[5]);
    }

    /** Sets the sheet zoom percentage. */
    public void setZoom(int percent) {
        AxyraNative.nativeSetSheetZoom(handle(), index, percent);
    }

    /** The sheet zoom percentage. */
    public int zoom() { return AxyraNative.nativeSheetZoom(handle(), index); }

    // ---- Protection -----------------------------------------------------

    /** Protects the sheet without a password. */
    public void protect() {
        AxyraNative.nativeProtectSheet(handle(), index);
    }

    /** Protects the sheet with a password and default options. */
    public void protect(String password) {
        // The password-only overload always applies SheetProtection defaults.
        protect(password, SheetProtection.defaults());
    }

    /** Protects the sheet (optional password) with explicit options. */
    public void protect(String password, SheetProtection options) {
        // A null options object is passed through as a null JSON string instead of being replaced
        // with defaults.
        AxyraNative.nativeProtectSheetOptions(handle(), index, password,
                options == null ? null : options.toJson());
    }

    /** Removes sheet protection. */
    public void unprotect() {
        AxyraNative.nativeUnprotectSheet(handle(), index);
    }

    /** Verifies password then unprotects. Returns false on mismatch. */
    public boolean unprotect(String password) {
        return AxyraNative.nativeUnprotectSheetVerify(handle(), index, password);
    }

    /** Whether the sheet is protected. */
    public boolean isProtected() {
        return AxyraNative.nativeIsSheetProtected(handle(), index);
    }

    /** The granular protection flags, or null if none are reported. */
    public SheetProtection protection() {
        String json = AxyraNative.nativeSheetProtection(handle(), index);
        return json == null ? null : SheetProtection.fromJson(json);
    }

    /**
     * Adds a protected range locking {@code sqref}, optionally password protected.
     * Throws {@link AxyraException} if the range is rejected.
     */
    public void addProtectedRange(String name, String sqref, String password) {
        // A false native result is turned into an exception, so callers never see a silent
        // rejection.
        if (!AxyraNative.nativeAddProtectedRange(handle(), index, name, sqref, password)) {
            throw new AxyraException(
                    "invalid protected range: " + name + " (" + sqref + ")");
        }
    }

    /** Adds a password-less protected range. */
    public void addProtectedRange(String name, String sqref) {
        addProtectedRange(name, sqref, null);
    }

    /** Removes a protected range by name. Returns false if not found. */
    public boolean removeProtectedRange(String name) {
        return AxyraNative.nativeRemoveProtectedRange(handle(), index, name);
    }

    /** All protected ranges registered on this sheet. */
    public List<ProtectedRange> protectedRanges() {
        String json = AxyraNative.nativeProtectedRanges(handle(), index);
        List<ProtectedRange> out = new ArrayList<>();
        for (Map<String, Object> m
                : Json.decodeList(json, "protected ranges")) {
            // A missing or non-true hasPassword entry reads as false. Name and sqref are cast
            // directly to String.
            out.add(new ProtectedRange((String) m.get("name"),
                    (String) m.get("sqref"),
                    Boolean.TRUE.equals(m.get("hasPassword"))));
        }
        return out;
    }

    /**
     * Verifies a password against the protected range's stored hash.
     */
    public boolean verifyProtectedRangePassword(String name, String password) {
        return AxyraNative.nativeVerifyProtectedRangePassword(handle(), index, name, password);
    }

    /**
     * Enables an auto-filter over {@code range}.
     */
    public void setAutoFilter(Range range) {
        // The four corners of the range are sent as separate indices; the Range object itself is
        // not passed.
        AxyraNative.nativeSetAutoFilter(workbook.handle(), index,
                range.firstRow(), range.firstColumn(), range.lastRow(), range.lastColumn());
    }

    /** Whether the sheet has an auto-filter set. */
    public boolean hasAutoFilter() {
        return AxyraNative.nativeHasAutoFilter(workbook.handle(), index);
    }

    /** Removes the auto-filter. */
    public void clearAutoFilter() {
        AxyraNative.nativeClearAutoFilter(workbook.handle(), index);
    }

    /**
     * Sets a value filter on a column of the auto-filter range: only rows
     * whose value in that column is one of {@code values} stay visible.
     */
    public void setColumnFilter(int columnIndex, String... values) {
        AxyraNative.nativeSetColumnFilterValues(workbook.handle(), index, columnIndex, values);
    }

    /** Single-criterion custom filter (e.g. {@code >5}) on a column. */
    public void setColumnCustomFilter(int columnIndex, FilterOperator op, String value) {
        AxyraNative.nativeSetColumnCustomFilter(workbook.handle(), index,
                columnIndex, op.code(), value, -1, null, true);
    }

    /** Two-criterion custom filter joined by AND ({@code true}) or OR ({@code false}). */
    public void setColumnCustomFilter(int columnIndex,
            FilterOperator op1, String value1, FilterOperator op2, String value2, boolean andJoin) {
        AxyraNative.nativeSetColumnCustomFilter(workbook.handle(), index, columnIndex,
                op1.code(), value1, op2.code(), value2, andJoin);
    }

    /**
     * Color filter: keeps rows whose column cell (or font) matches an RGB
     * {@code color}.
     */
    public void setColumnColorFilter(int columnIndex, boolean cellColor, Color color) {
        AxyraNative.nativeSetColumnColorFilter(workbook.handle(), index, columnIndex,
                cellColor, color == null ? null : String.format("%06X", color.argb() & 0xFFFFFF));
    }

    /** "Top 10" filter. Set {@code percent} to filter on a percentage; {@code bottom} to invert. */
    public void setColumnTop10Filter(int columnIndex, boolean percent, double value,
                                     boolean bottom) {
        AxyraNative.nativeSetColumnTop10Filter(workbook.handle(), index, columnIndex,
                percent, value, bottom);
    }

    /** Dynamic filter such as "today". */
    public void setColumnDynamicFilter(int columnIndex, DynamicFilterType type) {
        AxyraNative.nativeSetColumnDynamicFilter(workbook.handle(), index, columnIndex,
                type.code());
    }

    /**
     * Date-grouped filter on a column.
     */
    public void setColumnDateFilter(int columnIndex, DateGroupItem... items) {
        setColumnDateFilter(columnIndex, false, items);
    }

    /**
     * Date-grouped filter with a "(Blanks)" toggle.
     */
    public void setColumnDateFilter(int columnIndex, boolean includeBlank, DateGroupItem... items) {
        List<Map<String, Object>> dtos = new ArrayList<>(items.length);
        for (DateGroupItem item : items) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Grouping and year are always sent. The finer date parts are sent only when set, so a
            // month-level item carries no day, hour, minute or second.
            m.put("grouping", item.grouping());
            m.put("year", item.year());
            putIfSet(m, "month", item.month());
            putIfSet(m, "day",   item.day());
            putIfSet(m, "hour",  item.hour());
            putIfSet(m, "minute", item.minute());
            putIfSet(m, "second", item.second());
            dtos.add(m);
        }
        AxyraNative.nativeSetColumnDateFilter(workbook.handle(), index, columnIndex,
                includeBlank, Json.encodeList(dtos, "dateGroupItems"));
    }

    /** Puts {@code key -> value} into {@code m} only when {@code value} is non-null. */
    private static void putIfSet(Map<String, Object> m, String key, Integer value) {
        // Omitting the key, rather than writing a null, keeps unset date parts out of the encoded
        // JSON.
        if (value != null) m.put(key, value);
    }

    /** Clears any criterion set on the column at the given offset. */
    public void clearColumnFilter(int columnIndex) {
        AxyraNative.nativeClearColumnFilter(workbook.handle(), index, columnIndex);
    }

    /**
     * Sorts a range by cell or font color.
     * {@code null} entries in {@code colors} stand for "no color".
     */
    public void sortByColor(Range range, int sortColumnIndex, boolean cellColor,
                            boolean hasHeader, Color... colors) {
        String[] hex = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // Null colours become null entries, which stand for "no color", and keep their place
            // in the sort order.
            hex[i] = colors[i] == null ? null : String.format("%06X", colors[i].argb() & 0xFFFFFF);
        }
        AxyraNative.nativeSortRangeByColor(workbook.handle(), index,
                range.firstRow(), range.firstColumn(), range.lastRow(), range.lastColumn(),
                sortColumnIndex, hex, cellColor, hasHeader);
    }

    /**
     * Evaluates the auto-filter's column criteria and hides non-matching rows.
     */
    public int applyAutoFilter() {
        return AxyraNative.nativeApplyAutoFilter(workbook.handle(), index);
    }

    /**
     * Advanced Filter: evaluates {@code criteriaRange} against
     * {@code listRange} and hides non-matching data rows.
     */
    public int applyAdvancedFilter(Range listRange, Range criteriaRange, boolean uniqueOnly) {
        return AxyraNative.nativeApplyAdvancedFilter(workbook.handle(), index,
                listRange.firstRow(), listRange.firstColumn(),
                listRange.lastRow(), listRange.lastColumn(),
                criteriaRange.firstRow(), criteriaRange.firstColumn(),
                criteriaRange.lastRow(), criteriaRange.lastColumn(),
                uniqueOnly);
    }

    /**
     * Advanced Filter — "Copy to another location" action. Filters the
     * source like {@link #applyAdvancedFilter} and writes the matching rows
     * starting at {@code destination}.
     */
    public int applyAdvancedFilterCopyTo(Range listRange, Range criteriaRange,
                                          Range destination, boolean uniqueOnly) {
        return AxyraNative.nativeAdvancedFilterCopyTo(workbook.handle(), index,
                listRange.firstRow(), listRange.firstColumn(),
                listRange.lastRow(), listRange.lastColumn(),
                criteriaRange.firstRow(), criteriaRange.firstColumn(),
                criteriaRange.lastRow(), criteriaRange.lastColumn(),
                destination.firstRow(), destination.firstColumn(),
                uniqueOnly);
    }

    // ---- Outline (rows / columns grouping) --------------------------------

    /**
     * Groups every row from {@code startRow} through {@code endRow}
     * (zero-based) at outline level 1. Nested groups use
     * {@link #setRowsOutlineLevel(int, int, int)} with a higher level.
     */
    public void groupRows(int startRow, int endRow) {
        AxyraNative.nativeSetRowsOutlineLevel(workbook.handle(), index,
                startRow, endRow, 1);
    }

    /**
     * Collapses or expands a row group.
     */
    public void setRowGroupCollapsed(int startRow, int endRow, boolean collapsed) {
        AxyraNative.nativeSetRowGroupCollapsed(
                workbook.handle(), index, startRow, endRow, collapsed);
    }

    /** Column-axis sibling of {@link #setRowGroupCollapsed(int, int, boolean)}. */
    public void setColumnGroupCollapsed(int startCol, int endCol, boolean collapsed) {
        AxyraNative.nativeSetColGroupCollapsed(
                workbook.handle(), index, startCol, endCol, collapsed);
    }

    /**
     * Sets the outline level for every row in {@code startRow..endRow}
     * (zero-based).
     */
    public void setRowsOutlineLevel(int startRow, int endRow, int level) {
        AxyraNative.nativeSetRowsOutlineLevel(workbook.handle(), index,
                startRow, endRow, level);
    }

    /** Single-level grouping for a column range. */
    public void groupColumns(int startCol, int endCol) {
        AxyraNative.nativeSetColsOutlineLevel(workbook.handle(), index,
                startCol, endCol, 1);
    }

    /** Column-axis sibling of {@link #setRowsOutlineLevel(int, int, int)}. */
    public void setColumnsOutlineLevel(int startCol, int endCol, int level) {
        AxyraNative.nativeSetColsOutlineLevel(workbook.handle(), index,
                startCol, endCol, level);
    }

    /** Outline level for the row at zero-based {@code row}. */
    public int rowOutlineLevel(int row) {
        return AxyraNative.nativeRowOutlineLevel(workbook.handle(), index, row);
    }

    /**
     * Auto-fits the row's height to its content.
     */
    public void autoFitRow(int row) {
        AxyraNative.nativeAutoFitRow(workbook.handle(), index, row);
    }

    /**
     * Auto-fits the column's width to its content.
     */
    public void autoFitColumn(int col) {
        AxyraNative.nativeAutoFitColumn(workbook.handle(), index, col);
    }

    /**
     * Subtotals: groups the rows by {@code groupColumn} and inserts summary
     * rows using {@link SubtotalFunction function} on each requested column.
     * {@code firstRow} / {@code lastRow} / {@code groupColumn} /
     * {@code subtotalColumns} are 0-based.
     */
    public int subtotal(int firstRow, int lastRow, int groupColumn,
                        SubtotalFunction function, int... subtotalColumns) {
        return AxyraNative.nativeApplySubtotals(workbook.handle(), index,
                firstRow, lastRow, groupColumn, function.code(), subtotalColumns);
    }

    // ---- Consolidate (multi-sheet aggregation) -----------------------------

    /**
     * Consolidate: aggregates {@code sources} cell-by-cell with
     * {@code function}, writing the result at ({@code destRow}, {@code destColumn}).
     */
    public int[] consolidate(int destRow, int destColumn, ConsolidateFunction function,
                             Range... sources) {
        // Each source is packed as [sheetIndex, firstRow, firstColumn, lastRow, lastColumn].
        int[] flat = new int[sources.length * 5];
        for (int i = 0; i < sources.length; i++) {
            Range r = sources[i];
            flat[i * 5]     = r.sheetIndex();
            flat[i * 5 + 1] = r.firstRow();
            flat[i * 5 + 2] = r.firstColumn();
            flat[i * 5 + 3] = r.lastRow();
            flat[i * 5 + 4] = r.lastColumn();
        }
        return AxyraNative.nativeConsolidateRanges(workbook.handle(), index,
                destRow, destColumn, flat, function.code());
    }

    // ---- Sparkline groups ------------------------------------------------

    /**
     * Add a sparkline group of the given {@code type}. {@code dataRef} covers
     * the source series, {@code locationRef} the target cells.
     *
     * @return the zero-based group index
     */
    public int addSparkline(String type, String dataRef, String locationRef) {
        AxyraNative.nativeAddSparkline(workbook.handle(), index, type, dataRef, locationRef);
        // The group index is the count after the add, minus one, so it relies on groups being
        // appended last.
        return sparklineGroupCount() - 1;
    }

    /**
     * Update colour and toggle options on an existing sparkline group.
     * {@code null} {@link SparklineStyle} fields are not sent.
     *
     * @return {@code true} when the group existed
     */
    public boolean setSparklineStyle(int group, SparklineStyle style) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Null colour and axis fields are left out of the map rather than sent as null. The six
        // show flags below are always sent.
        if (style.seriesColor() != null)
            m.put("colorSeries", style.seriesColor());
        if (style.negativeColor() != null)
            m.put("colorNegative", style.negativeColor());
        if (style.axisColor() != null)
            m.put("colorAxis", style.axisColor());
        if (style.markersColor() != null)
            m.put("colorMarkers", style.markersColor());
        if (style.firstColor() != null)
            m.put("colorFirst", style.firstColor());
        if (style.lastColor() != null)
            m.put("colorLast", style.lastColor());
        if (style.highColor() != null)
            m.put("colorHigh", style.highColor());
        if (style.lowColor() != null)
            m.put("colorLow", style.lowColor());
        // These booleans are written on every call, so each update also resets all six toggles to
        // the style's values.
        m.put("showMarkers", style.showMarkers());
        m.put("showHigh", style.showHigh());
        m.put("showLow", style.showLow());
        m.put("showFirst", style.showFirst());
        m.put("showLast", style.showLast());
        m.put("showNegative", style.showNegative());
        if (style.minAxisType() != null) m.put("minAxisType", style.minAxisType());
        if (style.maxAxisType() != null) m.put("maxAxisType", style.maxAxisType());
        if (style.manualMin() != null)   m.put("manualMin",   style.manualMin());
        if (style.manualMax() != null)   m.put("manualMax",   style.manualMax());
        if (style.dateAxisRange() != null) m.put("dateAxisRange", style.dateAxisRange());
        String json = Json.encode(m, "sparkline style");
        return AxyraNative.nativeSetSparklineStyle(workbook.handle(), index, group, json);
    }

    /** Number of sparkline groups on this sheet. */
    public int sparklineGroupCount() {
        return AxyraNative.nativeSparklineGroupCount(workbook.handle(), index);
    }

    /** Every sparkline group on this sheet. */
    public List<SparklineGroup> sparklines() {
        // Null entries are skipped, so a list position may not be the group index used by
        // setSparklineStyle.
        int n = AxyraNative.nativeSparklineGroupCount(workbook.handle(), index);
        List<SparklineGroup> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String json = AxyraNative.nativeSparklineGroupInfo(workbook.handle(), index, i);
            if (json != null) out.add(SparklineGroup.fromJson(json));
        }
        return out;
    }

    // ---- Shapes ---------------------------------------------------------

    /**
     * Add a shape of {@code shapeType} anchored at the zero-based
     * {@code from*} to {@code to*} span. {@code text} adds an inline
     * text body (may be {@code null}).
     *
     * @return the zero-based shape index
     */
    public int addShape(String shapeType, String text,
                        int fromRow, int fromCol, int toRow, int toCol) {
        AxyraNative.nativeAddShape(workbook.handle(), index,
                shapeType, text, fromRow, fromCol, toRow, toCol);
        // The shape index is the shape count after the add, minus one; connectors and text boxes
        // share this count.
        return shapeCount() - 1;
    }

    /**
     * Wraps existing shapes into one group named {@code name}.
     * Returns the new group's shape index.
     */
    public int groupShapes(String name, int... shapeIndexes) {
        return AxyraNative.nativeGroupShapes(workbook.handle(), index, name, shapeIndexes);
    }

    /**
     * Ungroups the group at the given shape index.
     * Returns {@code true} on success.
     */
    public boolean ungroupShapes(int shapeIndex) {
        return AxyraNative.nativeUngroupShapes(workbook.handle(), index, shapeIndex);
    }

    /** Add a text box. Convenience wrapper over {@link #addShape}. */
    public int addTextBox(String text, int fromRow, int fromCol, int toRow, int toCol) {
        // A text box is a "rect" shape carrying the given text.
        return addShape("rect", text, fromRow, fromCol, toRow, toCol);
    }

    /**
     * Adds a connector with the given {@code preset}, anchored at the
     * zero-based {@code from*} to {@code to*} span.
     *
     * @return the zero-based shape index
     */
    public int addConnector(String preset,
                            int fromRow, int fromCol,
                            int toRow, int toCol) {
        AxyraNative.nativeAddConnector(workbook.handle(), index,
                preset, fromRow, fromCol, toRow, toCol);
        return shapeCount() - 1;
    }

    /**
     * Number of shapes on this sheet; addShape and addConnector derive their returned index from
     * it.
     */
    public int shapeCount() {
        return AxyraNative.nativeShapeCount(workbook.handle(), index);
    }

    /** Removes the shape at the zero-based {@code shapeIndex}. */
    public boolean removeShape(int shapeIndex) {
        return AxyraNative.nativeRemoveShape(workbook.handle(), index, shapeIndex);
    }

    public String shapeType(int shapeIndex) {
        return AxyraNative.nativeShapeType(workbook.handle(), index, shapeIndex);
    }

    public String shapeText(int shapeIndex) {
        return AxyraNative.nativeShapeText(workbook.handle(), index, shapeIndex);
    }

    /** The shape's solid fill colour, or {@code null} when none. */
    public Color shapeFillColor(int shapeIndex) {
        return hexToColor(AxyraNative.nativeShapeFillColor(workbook.handle(), index, shapeIndex));
    }

    /** The shape's outline colour, or {@code null} when none. */
    public Color shapeLineColor(int shapeIndex) {
        return hexToColor(AxyraNative.nativeShapeLineColor(workbook.handle(), index, shapeIndex));
    }

    /** The shape's {@code <xdr:style>} block as an XML fragment. */
    public String shapeStyleXml(int shapeIndex) {
        return AxyraNative.nativeShapeStyleXml(workbook.handle(), index, shapeIndex);
    }

    /**
     * Shape rotation in degrees.
     */
    public double shapeRotation(int shapeIndex) {
        return AxyraNative.nativeShapeRotation(workbook.handle(), index, shapeIndex);
    }

    /**
     * Shape flip flags as {@code [flipH, flipV]}, or an empty array.
     */
    public boolean[] shapeFlip(int shapeIndex) {
        int[] f = AxyraNative.nativeShapeFlip(workbook.handle(), index, shapeIndex);
        // Only a two-element result is mapped; any other length gives an empty array rather than a
        // partial or guessed flip.
        return f.length == 2 ? new boolean[] {f[0] != 0, f[1] != 0} : new boolean[0];
    }

    /**
     * Shape anchor coordinates.
     */
    public int[] shapeAnchor(int shapeIndex) {
        return AxyraNative.nativeShapeAnchor(workbook.handle(), index, shapeIndex);
    }

    // ---- Shape setters -----------------------------------------------

    /** Sets the shape's solid fill colour; {@code null} clears the fill. */
    public void setShapeFillColor(int shapeIndex, Color color) {
        AxyraNative.nativeSetShapeFillColor(workbook.handle(), index, shapeIndex, colorToHex(color));
    }

    /** Sets the shape's outline colour; {@code null} clears the outline. */
    public void setShapeLineColor(int shapeIndex, Color color) {
        AxyraNative.nativeSetShapeLineColor(workbook.handle(), index, shapeIndex, colorToHex(color));
    }

    /** Stores an {@code <xdr:style>} block on the shape. */
    public void setShapeStyleXml(int shapeIndex, String xml) {
        AxyraNative.nativeSetShapeStyleXml(workbook.handle(), index, shapeIndex, xml);
    }

    /** Writes a shape rotation (degrees). */
    public void setShapeRotation(int shapeIndex, double degrees) {
        AxyraNative.nativeSetShapeRotation(workbook.handle(), index, shapeIndex, degrees);
    }

    /** Replaces the shape's inline text body. */
    public void setShapeText(int shapeIndex, String text) {
        AxyraNative.nativeSetShapeText(workbook.handle(), index, shapeIndex, text);
    }

    /** Writes shape flip flags. */
    public void setShapeFlip(int shapeIndex, boolean flipHorizontal, boolean flipVertical) {
        AxyraNative.nativeSetShapeFlip(workbook.handle(), index, shapeIndex, flipHorizontal, flipVertical);
    }

    /** The shape's hyperlink URL. */
    public String shapeHyperlink(int shapeIndex) {
        return AxyraNative.nativeShapeHyperlink(workbook.handle(), index, shapeIndex);
    }

    /** Attaches a hyperlink URL to the shape. */
    public void setShapeHyperlink(int shapeIndex, String url) {
        AxyraNative.nativeSetShapeHyperlink(workbook.handle(), index, shapeIndex, url);
    }

    /** The shape's alt-text description. */
    public String shapeAltText(int shapeIndex) {
        return AxyraNative.nativeShapeAltText(workbook.handle(), index, shapeIndex);
    }

    /** Writes the alt-text description. */
    public void setShapeAltText(int shapeIndex, String text) {
        AxyraNative.nativeSetShapeAltText(workbook.handle(), index, shapeIndex, text);
    }

    /** Parses a {@code "#RRGGBB"} (or "RRGGBB") hex string into a Color, or null. */
    private static Color hexToColor(String hex) {
        // The hex may arrive with or without a leading '#'. A '#' is prepended when absent because
        // Color.parse is given the "#RRGGBB" form.
        return hex == null ? null : Color.parse(hex.startsWith("#") ? hex : "#" + hex);
    }

    /** Renders a Color to a bare {@code "RRGGBB"} hex string, or null. */
    private static String colorToHex(Color color) {
        // The alpha byte is discarded. The six-digit form keeps leading zeros, so 0x000A0B0C
        // becomes "0A0B0C".
        return color == null ? null : String.format("%06X", color.argb() & 0xFFFFFF);
    }

    // ---- Chart rendering -----------------------------------------------

    /**
     * Renders a chart on this sheet to PNG bytes.
     *
     * @param chartIndex zero-based chart index on this sheet
     * @param width      output width in pixels
     * @param height     output height in pixels
     * @return PNG bytes
     */
    public byte[] renderChartToPng(int chartIndex, int width, int height) {
        return AxyraNative.nativeRenderChartToPng(
            workbook.handle(), index, chartIndex, width, height);
    }

    /**
     * Package-private access to the owning workbook for helpers in this package.
     */
    Workbook workbook() { return workbook; }
}
