package io.obrifen.axyra.stub;

import io.obrifen.axyra.sheets.AxyraException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaShifter;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.PageMargin;
import org.apache.poi.ss.usermodel.PaneType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.helpers.ColumnHelper;
import org.apache.poi.xssf.usermodel.helpers.XSSFColumnShifter;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCols;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataValidation;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTHeaderFooter;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPageMargins;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPageSetup;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPane;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRow;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetFormatPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetView;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STOrientation;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STPaneState;

import javax.xml.namespace.QName;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the native engine (tests and the example only), sheet layout part on Apache POI:
 * inserting and deleting rows and columns, row heights and column widths, the sheet format
 * defaults, panes, merged cells, the sheet view, headers and footers, page breaks, page setup,
 * outline levels and auto-fit. Everything it sets lives in the worksheet XML, so it is saved with
 * the file.
 */
public final class LayoutNatives {

    private static final int MAX_ROW = SpreadsheetVersion.EXCEL2007.getLastRowIndex();
    private static final int MAX_COL = SpreadsheetVersion.EXCEL2007.getLastColumnIndex();
    private static final String X14AC = "http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac";
    private static final QName DY_DESCENT = new QName(X14AC, "dyDescent", "x14ac");
    private static final QName IGNORABLE = new QName("http://schemas.openxmlformats.org/markup-compatibility/2006",
            "Ignorable", "mc");
    /** Twips (1/20 pt) per character of column width: 7 px a character, 15 twips a pixel. */
    private static final double TWIPS_PER_CHAR = 105;

    private LayoutNatives() {}

    // ---- Insert and delete rows and columns ----

    public static void nativeInsertRows(long h, int sheet, int at, int count) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        if (count <= 0 || at > s.getLastRowNum()) {
            return;
        }
        Taken taken = take(s);
        // The moved block runs to the last row, so every reference below `at` follows.
        s.shiftRows(at, MAX_ROW - count, count);
        putBack(h, sheet, taken, true, true, at, count);
        book.changed();
    }

    public static void nativeDeleteRows(long h, int sheet, int at, int count) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        if (count <= 0) {
            return;
        }
        Taken taken = take(s);
        dropComments(s, true, at, count);
        for (int r = at; r < at + count; r++) {
            XSSFRow row = s.getRow(r);
            if (row != null) {
                s.removeRow(row);
            }
        }
        // Moving the rows below up over the deleted ones turns references into them into #REF!.
        if (at + count <= MAX_ROW) {
            s.shiftRows(at + count, MAX_ROW, -count);
        }
        putBack(h, sheet, taken, true, false, at, count);
        book.changed();
    }

    public static void nativeInsertCols(long h, int sheet, int at, int count) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        if (count <= 0 || at > lastCol(s)) {
            return;
        }
        Taken taken = take(s);
        moveComments(s, at, count);
        for (Row row : s) {
            int last = row.getLastCellNum() - 1;
            if (last >= at) {
                ((XSSFRow) row).shiftCellsRight(at, last, count);
            }
        }
        shiftColumnRefs(s, at, MAX_COL - count, count);
        shiftCols(s, true, at, count);
        putBack(h, sheet, taken, false, true, at, count);
        book.changed();
    }

    public static void nativeDeleteCols(long h, int sheet, int at, int count) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        if (count <= 0) {
            return;
        }
        Taken taken = take(s);
        dropComments(s, false, at, count);
        moveComments(s, at + count, -count);
        for (Row row : s) {
            for (int c = at; c < at + count; c++) {
                if (row.getCell(c) != null) {
                    row.removeCell(row.getCell(c));
                }
            }
            int last = row.getLastCellNum() - 1;
            if (last >= at + count) {
                ((XSSFRow) row).shiftCellsLeft(at + count, last, count);
            }
        }
        if (at + count <= MAX_COL) {
            shiftColumnRefs(s, at + count, MAX_COL, -count);
        }
        shiftCols(s, false, at, count);
        putBack(h, sheet, taken, false, false, at, count);
        book.changed();
    }

    /** The last column holding a cell or a column record, or -1. */
    private static int lastCol(XSSFSheet s) {
        int last = -1;
        for (Row row : s) {
            last = Math.max(last, row.getLastCellNum() - 1);
        }
        for (CTCols cols : s.getCTWorksheet().getColsList()) {
            for (CTCol col : cols.getColList()) {
                last = Math.max(last, (int) col.getMax() - 1);
            }
        }
        return last;
    }

    /**
     * Moves formula references, conditional formats, hyperlinks and names for a column shift of
     * columns first..last by n (POI's own shiftColumns walks every column index of every row).
     */
    private static void shiftColumnRefs(XSSFSheet s, int first, int last, int n) {
        FormulaShifter shifter = FormulaShifter.createForColumnShift(s.getWorkbook().getSheetIndex(s),
                s.getSheetName(), first, last, n, SpreadsheetVersion.EXCEL2007);
        XSSFColumnShifter cs = new XSSFColumnShifter(s);
        cs.updateFormulas(shifter);
        cs.updateConditionalFormatting(shifter);
        cs.updateHyperlinks(shifter);
        cs.updateNamedRanges(shifter);
    }

    /** Moves the column records (widths, hidden, outline, styles) for an insert or delete. */
    private static void shiftCols(XSSFSheet s, boolean insert, int at, int n) {
        for (CTCols cols : s.getCTWorksheet().getColsList()) {
            for (int i = cols.sizeOfColArray() - 1; i >= 0; i--) {
                CTCol col = cols.getColArray(i);
                int[] span = span((int) col.getMin() - 1, (int) col.getMax() - 1, insert, at, n);
                if (span == null || span[0] > MAX_COL) {
                    cols.removeCol(i);
                } else {
                    col.setMin(span[0] + 1L);
                    col.setMax(Math.min(span[1], MAX_COL) + 1L);
                }
            }
        }
    }

    /** Moves the comments at or right of column {@code from} by n columns. */
    private static void moveComments(XSSFSheet s, int from, int n) {
        List<XSSFComment> moved = new ArrayList<>();
        for (XSSFComment c : s.getCellComments().values()) {
            if (c.getColumn() >= from) {
                moved.add(c);
            }
        }
        // Move away from the shift's direction first so no comment lands on one not yet moved.
        moved.sort((a, b) -> n > 0 ? b.getColumn() - a.getColumn() : a.getColumn() - b.getColumn());
        for (XSSFComment c : moved) {
            c.setColumn(c.getColumn() + n);
        }
    }

    /** Removes the comments in the deleted rows or columns at..at+n-1. */
    private static void dropComments(XSSFSheet s, boolean rows, int at, int n) {
        for (CellAddress a : new ArrayList<>(s.getCellComments().keySet())) {
            int i = rows ? a.getRow() : a.getColumn();
            if (i >= at && i < at + n) {
                CoreNatives.cell(s, a.getRow(), a.getColumn()).removeCellComment();
            }
        }
    }

    /** What POI's shifts do not carry, taken out before one: merged regions and array blocks (area, formula). */
    private record Taken(List<CellRangeAddress> merges, Map<CellRangeAddress, String> arrays) {}

    private static Taken take(XSSFSheet s) {
        Map<CellRangeAddress, String> arrays = DataToolNatives.arrays(s, new CellRangeAddress(0, MAX_ROW, 0, MAX_COL));
        for (CellRangeAddress a : arrays.keySet()) {
            s.removeArrayFormula(CoreNatives.cell(s, a.getFirstRow(), a.getFirstColumn()));
        }
        return new Taken(takeMerges(s), arrays);
    }

    /**
     * Carries along a row or column insert/delete what POI's shifts leave behind: the taken merged
     * regions and array blocks, tables, data validations (one whose cells are all deleted goes) and
     * pivot sources.
     */
    private static void putBack(long h, int sheet, Taken taken, boolean rows, boolean insert, int at, int n) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        UnaryOperator<CellRangeAddress> move = a -> moved(a, rows, insert, at, n);
        putMerges(s, taken.merges(), move);
        DataToolNatives.putArrays(book, sheet, s, taken.arrays(),
                DataToolNatives.shift(sheet, rows, at, 0, rows ? MAX_COL : MAX_ROW, insert ? n : -n));
        TableNatives.shift(book, sheet, rows, insert, at, n, move);
        for (int i = MarkupNatives.nativeValidationCount(h, sheet) - 1; i >= 0; i--) {
            CTDataValidation dv = s.getCTWorksheet().getDataValidations().getDataValidationArray(i);
            List<String> sqref = new ArrayList<>();
            for (Object a : dv.getSqref()) {
                CellRangeAddress m = move.apply(CellRangeAddress.valueOf(String.valueOf(a)));
                if (m != null) {
                    sqref.add(m.formatAsString());
                }
            }
            if (sqref.isEmpty()) {
                MarkupNatives.nativeRemoveValidation(h, sheet, i);
            } else {
                dv.setSqref(sqref);
            }
        }
        PivotNatives.moveSources(book, sheet, move);
    }

    /** Removes every merged region and returns them. */
    private static List<CellRangeAddress> takeMerges(XSSFSheet s) {
        List<CellRangeAddress> merges = s.getMergedRegions();
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < merges.size(); i++) {
            all.add(i);
        }
        s.removeMergedRegions(all);
        return merges;
    }

    /** Puts merged regions back, moved (and grown, shrunk or dropped) by {@code move}. */
    private static void putMerges(XSSFSheet s, List<CellRangeAddress> merges, UnaryOperator<CellRangeAddress> move) {
        for (CellRangeAddress m : merges) {
            CellRangeAddress a = move.apply(m);
            if (a != null && a.getNumberOfCells() > 1) {
                s.addMergedRegionUnsafe(a);
            }
        }
    }

    /** Where area a goes when n rows (or columns) are inserted before, or deleted from, {@code at}; null when gone. */
    private static CellRangeAddress moved(CellRangeAddress a, boolean rows, boolean insert, int at, int n) {
        int[] r = rows ? span(a.getFirstRow(), a.getLastRow(), insert, at, n) : new int[]{a.getFirstRow(), a.getLastRow()};
        int[] c = rows ? new int[]{a.getFirstColumn(), a.getLastColumn()} : span(a.getFirstColumn(), a.getLastColumn(), insert, at, n);
        return r == null || c == null || r[1] > MAX_ROW || c[1] > MAX_COL ? null : new CellRangeAddress(r[0], r[1], c[0], c[1]);
    }

    /** Where the index span a..b goes when n indices are inserted before, or deleted from, {@code at}; null when all are deleted. */
    private static int[] span(int a, int b, boolean insert, int at, int n) {
        if (insert) {
            return new int[]{a >= at ? a + n : a, b >= at ? b + n : b};
        }
        int na = a < at ? a : Math.max(at, a - n);
        int nb = b < at ? b : b >= at + n ? b - n : at - 1;
        return nb < na ? null : new int[]{na, nb};
    }

    // ---- Row heights and column widths ----

    public static void nativeSetRowHeight(long h, int sheet, int row, double points) {
        CTRow ct = row(Book.of(h).sheet(sheet), row).getCTRow();
        ct.setHt(points);
        ct.setCustomHeight(true);
    }

    public static double nativeRowHeight(long h, int sheet, int row) {
        return rowHeight(Book.of(h).sheet(sheet), row);
    }

    public static boolean nativeIsRowHeightCustom(long h, int sheet, int row) {
        XSSFRow r = Book.of(h).sheet(sheet).getRow(row);
        return r != null && r.getCTRow().getCustomHeight();
    }

    public static void nativeSetColWidth(long h, int sheet, int col, double width) {
        setColWidth(Book.of(h).sheet(sheet), col, width);
    }

    public static double nativeColWidth(long h, int sheet, int col) {
        return colWidth(Book.of(h).sheet(sheet), col);
    }

    public static boolean nativeIsColWidthCustom(long h, int sheet, int col) {
        CTCol c = Book.of(h).sheet(sheet).getColumnHelper().getColumn(col, false);
        return c != null && c.getCustomWidth();
    }

    public static void nativeSetRowHidden(long h, int sheet, int row, boolean hidden) {
        row(Book.of(h).sheet(sheet), row).setZeroHeight(hidden);
    }

    public static boolean nativeIsRowHidden(long h, int sheet, int row) {
        XSSFRow r = Book.of(h).sheet(sheet).getRow(row);
        return r != null && r.getZeroHeight();
    }

    public static void nativeSetColHidden(long h, int sheet, int col, boolean hidden) {
        col(Book.of(h).sheet(sheet), col).setHidden(hidden);
    }

    public static boolean nativeIsColHidden(long h, int sheet, int col) {
        CTCol c = Book.of(h).sheet(sheet).getColumnHelper().getColumn(col, false);
        return c != null && c.getHidden();
    }

    /** The row at index r, created when missing. */
    private static XSSFRow row(XSSFSheet s, int r) {
        XSSFRow row = s.getRow(r);
        return row != null ? row : s.createRow(r);
    }

    /** A row's height in points: its own, else the sheet default. */
    private static double rowHeight(XSSFSheet s, int r) {
        XSSFRow row = s.getRow(r);
        return row != null && row.getCTRow().isSetHt() ? row.getCTRow().getHt() : s.getDefaultRowHeightInPoints();
    }

    /** The column record of column c alone (split out of a span, or made with the default width). */
    private static CTCol col(XSSFSheet s, int c) {
        ColumnHelper helper = s.getColumnHelper();
        if (helper.getColumn(c, true) == null) {
            helper.setColWidth(c, defaultColWidth(s));
        }
        sortCols(s);
        return helper.getColumn(c, false);
    }

    /** Puts the column records in column order, as Excel wants them (POI appends new ones). */
    static void sortCols(XSSFSheet s) {
        for (CTCols cols : s.getCTWorksheet().getColsList()) {
            ColumnHelper.sortColumns(cols);
        }
    }

    /** Writes a column width in characters as it is (POI's setColumnWidth keeps 1/256ths only). */
    private static void setColWidth(XSSFSheet s, int c, double width) {
        CTCol col = col(s, c);
        col.setWidth(width);
        col.setCustomWidth(true);
    }

    /** A column's width in characters: its own, else the sheet default. */
    private static double colWidth(XSSFSheet s, int c) {
        CTCol col = s.getColumnHelper().getColumn(c, false);
        return col != null && col.isSetWidth() ? col.getWidth() : defaultColWidth(s);
    }

    /** The default column width: defaultColWidth, else baseColWidth plus 5 px of padding, in 1/256ths. */
    private static double defaultColWidth(XSSFSheet s) {
        CTSheetFormatPr pr = s.getCTWorksheet().getSheetFormatPr();
        if (pr != null && pr.isSetDefaultColWidth()) {
            return pr.getDefaultColWidth();
        }
        long base = pr != null ? pr.getBaseColWidth() : 8;
        return Math.floor((base * 7 + 5) / 7.0 * 256) / 256;
    }

    // ---- Sheet format defaults ----

    public static double[] nativeSheetFormatDefaults(long h, int sheet) {
        CTSheetFormatPr pr = Book.of(h).sheet(sheet).getCTWorksheet().getSheetFormatPr();
        if (pr == null) {
            return new double[]{15, 0, 0, 8};
        }
        return new double[]{pr.getDefaultRowHeight(), pr.getCustomHeight() ? 1 : 0,
            pr.isSetDefaultColWidth() ? pr.getDefaultColWidth() : 0, pr.getBaseColWidth()};
    }

    public static void nativeSetDefaultRowHeight(long h, int sheet, double points) {
        format(Book.of(h).sheet(sheet)).setDefaultRowHeight(points);
    }

    public static void nativeSetDefaultRowHeightCustom(long h, int sheet, boolean custom) {
        format(Book.of(h).sheet(sheet)).setCustomHeight(custom);
    }

    public static void nativeSetDefaultColWidth(long h, int sheet, double width) {
        format(Book.of(h).sheet(sheet)).setDefaultColWidth(width);
    }

    public static void nativeSetBaseColWidth(long h, int sheet, int chars) {
        format(Book.of(h).sheet(sheet)).setBaseColWidth(chars);
    }

    public static double nativeSheetDyDescent(long h, int sheet) {
        CTSheetFormatPr pr = Book.of(h).sheet(sheet).getCTWorksheet().getSheetFormatPr();
        if (pr == null) {
            return 0;
        }
        try (XmlCursor c = pr.newCursor()) {
            String v = c.getAttributeText(DY_DESCENT);
            return v == null ? 0 : Double.parseDouble(v);
        }
    }

    public static void nativeSetSheetDyDescent(long h, int sheet, double dyDescent) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        try (XmlCursor c = format(s).newCursor()) {
            c.setAttributeText(DY_DESCENT, Double.toString(dyDescent));
        }
        // Declare x14ac on the worksheet and mark it ignorable, as Excel's own files do.
        try (XmlCursor c = s.getCTWorksheet().newCursor()) {
            String ignorable = c.getAttributeText(IGNORABLE);
            if (ignorable == null || !List.of(ignorable.split(" ")).contains("x14ac")) {
                c.setAttributeText(IGNORABLE, ignorable == null || ignorable.isBlank() ? "x14ac" : ignorable + " x14ac");
                c.toNextToken();
                c.insertNamespace("x14ac", X14AC);
            }
        }
    }

    private static CTSheetFormatPr format(XSSFSheet s) {
        CTWorksheet ws = s.getCTWorksheet();
        return ws.isSetSheetFormatPr() ? ws.getSheetFormatPr() : ws.addNewSheetFormatPr();
    }

    // ---- Panes ----

    public static void nativeSetFreezePanes(long h, int sheet, int rows, int cols) {
        Book.of(h).sheet(sheet).createFreezePane(Math.max(cols, 0), Math.max(rows, 0));
    }

    public static int[] nativeFreezePanesGet(long h, int sheet) {
        CTPane p = pane(Book.of(h).sheet(sheet));
        if (p == null || (p.getState() != STPaneState.FROZEN && p.getState() != STPaneState.FROZEN_SPLIT)) {
            return new int[]{0, 0};
        }
        return new int[]{(int) p.getYSplit(), (int) p.getXSplit()};
    }

    /** Splits the window above row splitRow and left of column splitCol (the caller sends the row first). */
    public static void nativeSetSplitPanes(long h, int sheet, int splitRow, int splitCol) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        int row = Math.max(splitRow, 0);
        int col = Math.max(splitCol, 0);
        if (row == 0 && col == 0) {
            s.createFreezePane(0, 0);
            return;
        }
        PaneType active = row == 0 ? PaneType.UPPER_RIGHT : col == 0 ? PaneType.LOWER_LEFT : PaneType.LOWER_RIGHT;
        s.createSplitPane((int) Math.round(colTwips(s, col)), (int) Math.round(rowTwips(s, row)), col, row, active);
    }

    public static int[] nativeSplitPanes(long h, int sheet) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        CTPane p = pane(s);
        if (p == null || p.getState() != STPaneState.SPLIT) {
            return new int[]{0, 0};
        }
        int row = 0;
        for (double acc = 0; acc < p.getYSplit() - 0.5 && row < MAX_ROW; row++) {
            acc += rowHeight(s, row) * 20;
        }
        int col = 0;
        for (double acc = 0; acc < p.getXSplit() - 0.5 && col < MAX_COL; col++) {
            acc += colWidth(s, col) * TWIPS_PER_CHAR;
        }
        return new int[]{row, col};
    }

    /** The pane of the sheet's last view, or null. */
    private static CTPane pane(XSSFSheet s) {
        CTSheetView v = view(s, false);
        return v != null && v.isSetPane() ? v.getPane() : null;
    }

    private static double rowTwips(XSSFSheet s, int rows) {
        double t = 0;
        for (int r = 0; r < rows; r++) {
            t += rowHeight(s, r) * 20;
        }
        return t;
    }

    private static double colTwips(XSSFSheet s, int cols) {
        double t = 0;
        for (int c = 0; c < cols; c++) {
            t += colWidth(s, c) * TWIPS_PER_CHAR;
        }
        return t;
    }

    // ---- Merged cells ----

    public static void nativeMergeRegion(long h, int sheet, int r1, int c1, int r2, int c2) {
        if (r1 == r2 && c1 == c2) {
            return;
        }
        try {
            Book.of(h).sheet(sheet).addMergedRegion(new CellRangeAddress(r1, r2, c1, c2));
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new AxyraException("cannot merge: " + e.getMessage(), e);
        }
    }

    public static void nativeUnmergeRegion(long h, int sheet, int r1, int c1, int r2, int c2) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        CellRangeAddress range = new CellRangeAddress(r1, r2, c1, c2);
        List<Integer> hit = new ArrayList<>();
        List<CellRangeAddress> merges = s.getMergedRegions();
        for (int i = 0; i < merges.size(); i++) {
            if (merges.get(i).intersects(range)) {
                hit.add(i);
            }
        }
        s.removeMergedRegions(hit);
    }

    /** Merges each run of two or more adjacent equal non-blank values, along rows or down columns; returns the merges made. */
    public static int nativeAutoMergeRange(long h, int sheet, int r1, int c1, int r2, int c2, boolean horizontal) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        int lines = horizontal ? r2 - r1 + 1 : c2 - c1 + 1;
        int len = horizontal ? c2 - c1 + 1 : r2 - r1 + 1;
        int made = 0;
        for (int l = 0; l < lines; l++) {
            List<Object> run = null;
            int start = 0;
            for (int i = 0; i <= len; i++) {
                List<Object> v = i == len ? null : horizontal ? value(book, s, r1 + l, c1 + i) : value(book, s, r1 + i, c1 + l);
                if (v != null && v.equals(run)) {
                    continue;
                }
                if (i - start >= 2 && !run.get(0).equals((byte) 0)) {
                    CellRangeAddress m = horizontal ? new CellRangeAddress(r1 + l, r1 + l, c1 + start, c1 + i - 1)
                        : new CellRangeAddress(r1 + start, r1 + i - 1, c1 + l, c1 + l);
                    try {
                        s.addMergedRegion(m);
                        made++;
                    } catch (IllegalStateException e) {
                        // Overlaps an existing merge: left as it is.
                    }
                }
                run = v;
                start = i;
            }
        }
        return made;
    }

    /** {tag, number, text} of a cell's value (a formula's result). */
    private static List<Object> value(Book book, XSSFSheet s, int r, int c) {
        XSSFRow row = s.getRow(r);
        byte[] tags = new byte[1];
        double[] nums = new double[1];
        String[] strs = new String[1];
        CoreNatives.readValue(book, row == null ? null : row.getCell(c), 0, tags, nums, strs);
        return Arrays.asList(tags[0], nums[0], strs[0]);
    }

    public static int[] nativeMergedRegions(long h, int sheet) {
        List<CellRangeAddress> merges = Book.of(h).sheet(sheet).getMergedRegions();
        int[] out = new int[merges.size() * 4];
        for (int i = 0; i < merges.size(); i++) {
            CellRangeAddress m = merges.get(i);
            out[4 * i] = m.getFirstRow();
            out[4 * i + 1] = m.getFirstColumn();
            out[4 * i + 2] = m.getLastRow();
            out[4 * i + 3] = m.getLastColumn();
        }
        return out;
    }

    // ---- View ----

    public static boolean nativeShowGridlines(long h, int sheet) {
        return Book.of(h).sheet(sheet).isDisplayGridlines();
    }

    public static void nativeSetShowGridlines(long h, int sheet, boolean show) {
        Book.of(h).sheet(sheet).setDisplayGridlines(show);
    }

    public static boolean nativeShowRowColHeaders(long h, int sheet) {
        return Book.of(h).sheet(sheet).isDisplayRowColHeadings();
    }

    public static void nativeSetShowRowColHeaders(long h, int sheet, boolean show) {
        Book.of(h).sheet(sheet).setDisplayRowColHeadings(show);
    }

    public static boolean nativeSheetRightToLeft(long h, int sheet) {
        return Book.of(h).sheet(sheet).isRightToLeft();
    }

    public static void nativeSetSheetRightToLeft(long h, int sheet, boolean rightToLeft) {
        Book.of(h).sheet(sheet).setRightToLeft(rightToLeft);
    }

    /** The tab colour as "#AARRGGBB", "indexed:N" or "theme:N[:T]" (T = tint x 10000), or null. */
    public static String nativeSheetTabColorToken(long h, int sheet) {
        CTSheetPr pr = Book.of(h).sheet(sheet).getCTWorksheet().getSheetPr();
        if (pr == null || !pr.isSetTabColor()) {
            return null;
        }
        CTColor c = pr.getTabColor();
        if (c.isSetRgb()) {
            return "#" + HexFormat.of().withUpperCase().formatHex(c.getRgb());
        }
        if (c.isSetIndexed()) {
            return "indexed:" + c.getIndexed();
        }
        if (c.isSetTheme()) {
            return "theme:" + c.getTheme() + (c.isSetTint() ? ":" + Math.round(c.getTint() * 10000) : "");
        }
        return null;
    }

    public static void nativeSetSheetTabColorToken(long h, int sheet, String token) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        if (token == null) {
            if (ws.isSetSheetPr() && ws.getSheetPr().isSetTabColor()) {
                ws.getSheetPr().unsetTabColor();
            }
            return;
        }
        CTColor c = CTColor.Factory.newInstance();
        try {
            if (token.startsWith("#") && (token.length() == 7 || token.length() == 9)) {
                c.setRgb(HexFormat.of().parseHex((token.length() == 7 ? "FF" : "") + token.substring(1)));
            } else if (token.startsWith("indexed:")) {
                c.setIndexed(Long.parseLong(token.substring(8)));
            } else if (token.startsWith("theme:")) {
                String[] p = token.substring(6).split(":");
                c.setTheme(Long.parseLong(p[0]));
                if (p.length > 1 && Long.parseLong(p[1]) != 0) {
                    c.setTint(Long.parseLong(p[1]) / 10000.0);
                }
            } else {
                throw new IllegalArgumentException("unknown form");
            }
        } catch (IllegalArgumentException e) {
            throw new AxyraException("bad tab colour token: " + token, e);
        }
        (ws.isSetSheetPr() ? ws.getSheetPr() : ws.addNewSheetPr()).setTabColor(c);
    }

    public static int nativeSheetZoom(long h, int sheet) {
        CTSheetView v = view(Book.of(h).sheet(sheet), false);
        return v != null && v.isSetZoomScale() ? (int) v.getZoomScale() : 100;
    }

    public static void nativeSetSheetZoom(long h, int sheet, int zoom) {
        try {
            Book.of(h).sheet(sheet).setZoom(zoom);
        } catch (IllegalArgumentException e) {
            throw new AxyraException("zoom out of range 10..400: " + zoom, e);
        }
    }

    /** The sheet's last view (the one POI and Excel use), made when asked for and missing. */
    private static CTSheetView view(XSSFSheet s, boolean create) {
        CTWorksheet ws = s.getCTWorksheet();
        int n = ws.isSetSheetViews() ? ws.getSheetViews().sizeOfSheetViewArray() : 0;
        if (n > 0) {
            return ws.getSheetViews().getSheetViewArray(n - 1);
        }
        return create ? (ws.isSetSheetViews() ? ws.getSheetViews() : ws.addNewSheetViews()).addNewSheetView() : null;
    }

    // ---- Headers and footers ----

    public static String nativeSheetHeader(long h, int sheet) {
        return headerFooter(h, sheet, 0);
    }

    public static void nativeSetSheetHeader(long h, int sheet, String text) {
        setHeaderFooter(h, sheet, 0, text);
    }

    public static String nativeSheetFooter(long h, int sheet) {
        return headerFooter(h, sheet, 1);
    }

    public static void nativeSetSheetFooter(long h, int sheet, String text) {
        setHeaderFooter(h, sheet, 1, text);
    }

    public static String nativeSheetEvenHeader(long h, int sheet) {
        return headerFooter(h, sheet, 2);
    }

    public static void nativeSetSheetEvenHeader(long h, int sheet, String text) {
        setHeaderFooter(h, sheet, 2, text);
    }

    public static String nativeSheetEvenFooter(long h, int sheet) {
        return headerFooter(h, sheet, 3);
    }

    public static void nativeSetSheetEvenFooter(long h, int sheet, String text) {
        setHeaderFooter(h, sheet, 3, text);
    }

    public static String nativeSheetFirstHeader(long h, int sheet) {
        return headerFooter(h, sheet, 4);
    }

    public static void nativeSetSheetFirstHeader(long h, int sheet, String text) {
        setHeaderFooter(h, sheet, 4, text);
    }

    public static String nativeSheetFirstFooter(long h, int sheet) {
        return headerFooter(h, sheet, 5);
    }

    public static void nativeSetSheetFirstFooter(long h, int sheet, String text) {
        setHeaderFooter(h, sheet, 5, text);
    }

    public static boolean nativeSheetDifferentFirst(long h, int sheet) {
        CTHeaderFooter hf = Book.of(h).sheet(sheet).getCTWorksheet().getHeaderFooter();
        return hf != null && hf.getDifferentFirst();
    }

    public static void nativeSetSheetDifferentFirst(long h, int sheet, boolean diff) {
        headerFooter(Book.of(h).sheet(sheet)).setDifferentFirst(diff);
    }

    public static boolean nativeSheetDifferentOddEven(long h, int sheet) {
        CTHeaderFooter hf = Book.of(h).sheet(sheet).getCTWorksheet().getHeaderFooter();
        return hf != null && hf.getDifferentOddEven();
    }

    public static void nativeSetSheetDifferentOddEven(long h, int sheet, boolean diff) {
        headerFooter(Book.of(h).sheet(sheet)).setDifferentOddEven(diff);
    }

    /** Part 0..5 = odd header, odd footer, even header, even footer, first header, first footer; null when absent. */
    private static String headerFooter(long h, int sheet, int part) {
        CTHeaderFooter hf = Book.of(h).sheet(sheet).getCTWorksheet().getHeaderFooter();
        if (hf == null) {
            return null;
        }
        return switch (part) {
            case 0 -> hf.isSetOddHeader() ? hf.getOddHeader() : null;
            case 1 -> hf.isSetOddFooter() ? hf.getOddFooter() : null;
            case 2 -> hf.isSetEvenHeader() ? hf.getEvenHeader() : null;
            case 3 -> hf.isSetEvenFooter() ? hf.getEvenFooter() : null;
            case 4 -> hf.isSetFirstHeader() ? hf.getFirstHeader() : null;
            default -> hf.isSetFirstFooter() ? hf.getFirstFooter() : null;
        };
    }

    /** Sets part 0..5 (see headerFooter); null removes it. */
    private static void setHeaderFooter(long h, int sheet, int part, String text) {
        CTHeaderFooter hf = headerFooter(Book.of(h).sheet(sheet));
        boolean set = text != null;
        switch (part) {
            case 0 -> { if (set) hf.setOddHeader(text); else if (hf.isSetOddHeader()) hf.unsetOddHeader(); }
            case 1 -> { if (set) hf.setOddFooter(text); else if (hf.isSetOddFooter()) hf.unsetOddFooter(); }
            case 2 -> { if (set) hf.setEvenHeader(text); else if (hf.isSetEvenHeader()) hf.unsetEvenHeader(); }
            case 3 -> { if (set) hf.setEvenFooter(text); else if (hf.isSetEvenFooter()) hf.unsetEvenFooter(); }
            case 4 -> { if (set) hf.setFirstHeader(text); else if (hf.isSetFirstHeader()) hf.unsetFirstHeader(); }
            default -> { if (set) hf.setFirstFooter(text); else if (hf.isSetFirstFooter()) hf.unsetFirstFooter(); }
        }
    }

    private static CTHeaderFooter headerFooter(XSSFSheet s) {
        CTWorksheet ws = s.getCTWorksheet();
        return ws.isSetHeaderFooter() ? ws.getHeaderFooter() : ws.addNewHeaderFooter();
    }

    // ---- Page breaks ----

    /** A break after the row (POI stores id = row + 1). */
    public static void nativeAddRowPageBreak(long h, int sheet, int row) {
        Book.of(h).sheet(sheet).setRowBreak(row);
    }

    public static void nativeAddColPageBreak(long h, int sheet, int col) {
        Book.of(h).sheet(sheet).setColumnBreak(col);
    }

    public static int[] nativeRowPageBreaks(long h, int sheet) {
        return Book.of(h).sheet(sheet).getRowBreaks();
    }

    public static int[] nativeColPageBreaks(long h, int sheet) {
        return Book.of(h).sheet(sheet).getColumnBreaks();
    }

    public static void nativeClearPageBreaks(long h, int sheet) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        if (ws.isSetRowBreaks()) {
            ws.unsetRowBreaks();
        }
        if (ws.isSetColBreaks()) {
            ws.unsetColBreaks();
        }
    }

    // ---- Page setup ----

    public static boolean nativeHasPageSetup(long h, int sheet) {
        return Book.of(h).sheet(sheet).getCTWorksheet().isSetPageSetup();
    }

    public static void nativeSetPageOrientation(long h, int sheet, boolean landscape) {
        Book.of(h).sheet(sheet).getPrintSetup().setLandscape(landscape);
    }

    public static boolean nativeIsPageLandscape(long h, int sheet) {
        CTPageSetup ps = pageSetup(h, sheet);
        return ps != null && ps.getOrientation() == STOrientation.LANDSCAPE;
    }

    /** Sets the print area from A1 ranges ("A1:C5", comma-separated areas allowed); null clears it. */
    public static void nativeSetPrintArea(long h, int sheet, String area) {
        Book book = Book.of(h);
        book.sheet(sheet);
        if (area == null) {
            if (book.wb.getPrintArea(sheet) != null) {
                book.wb.removePrintArea(sheet);
            }
            return;
        }
        StringBuilder abs = new StringBuilder();
        try {
            for (String part : area.split(",")) {
                abs.append(abs.length() == 0 ? "" : ",").append(CellRangeAddress.valueOf(part.trim()).formatAsString(null, true));
            }
        } catch (RuntimeException e) {
            throw new AxyraException("bad print area: " + area, e);
        }
        book.wb.setPrintArea(sheet, abs.toString());
    }

    /** The print area in A1 form without the sheet name or '$' ("A1:C5"), or null. */
    public static String nativePrintArea(long h, int sheet) {
        Book book = Book.of(h);
        book.sheet(sheet);
        String area = book.wb.getPrintArea(sheet);
        return area == null ? null : withoutSheets(area).replace("$", "");
    }

    /** A list of references without their sheet names, quoted ones (which may hold ',' or '!') understood. */
    private static String withoutSheets(String refs) {
        return refs.replaceAll("(?:'(?:[^']|'')*'|[^,!']+)!", "");
    }

    /** Title rows as "$1:$3"; null clears. */
    public static void nativeSetPrintTitleRows(long h, int sheet, String rows) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        setTitles(s, titleRange(rows), titles(s, false));
    }

    public static String nativePrintTitleRows(long h, int sheet) {
        CellRangeAddress r = titles(Book.of(h).sheet(sheet), true);
        return r == null ? null : "$" + (r.getFirstRow() + 1) + ":$" + (r.getLastRow() + 1);
    }

    /** Title columns as "$A:$B"; null clears. */
    public static void nativeSetPrintTitleColumns(long h, int sheet, String columns) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        setTitles(s, titles(s, true), titleRange(columns));
    }

    public static String nativePrintTitleColumns(long h, int sheet) {
        CellRangeAddress r = titles(Book.of(h).sheet(sheet), false);
        return r == null ? null : "$" + CellReference.convertNumToColString(r.getFirstColumn()) + ":$"
            + CellReference.convertNumToColString(r.getLastColumn());
    }

    private static CellRangeAddress titleRange(String ref) {
        try {
            return ref == null ? null : CellRangeAddress.valueOf(ref);
        } catch (RuntimeException e) {
            throw new AxyraException("bad print titles: " + ref, e);
        }
    }

    /**
     * The title rows (or columns) in the sheet's print-titles name, its sheet names read as the print
     * area's are; POI's getters split the name on every ',', also one inside a quoted sheet name.
     */
    private static CellRangeAddress titles(XSSFSheet s, boolean rows) {
        int last = SpreadsheetVersion.EXCEL2007.getLastColumnIndex();
        for (XSSFName n : s.getWorkbook().getNames(XSSFName.BUILTIN_PRINT_TITLE)) {
            if (n.getSheetIndex() != s.getWorkbook().getSheetIndex(s)) {
                continue;
            }
            for (String part : withoutSheets(n.getRefersToFormula()).split(",")) {
                CellRangeAddress r = CellRangeAddress.valueOf(part);
                if (rows == (r.getFirstColumn() == -1 || r.getFirstColumn() == 0 && r.getLastColumn() == last)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Writes both print titles (null = none) with POI's writer, past its setters that read the name back. */
    private static void setTitles(XSSFSheet s, CellRangeAddress rows, CellRangeAddress columns) {
        try {
            Method set = XSSFSheet.class.getDeclaredMethod("setRepeatingRowsAndColumns", CellRangeAddress.class,
                    CellRangeAddress.class);
            set.setAccessible(true);
            set.invoke(s, rows, columns);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new AxyraException("cannot set print titles: " + cause.getMessage(), e);
        }
    }

    public static void nativeSetPrintGridlines(long h, int sheet, boolean print) {
        Book.of(h).sheet(sheet).setPrintGridlines(print);
    }

    public static boolean nativePrintGridlines(long h, int sheet) {
        return Book.of(h).sheet(sheet).isPrintGridlines();
    }

    public static void nativeSetPrintHeadings(long h, int sheet, boolean print) {
        Book.of(h).sheet(sheet).setPrintRowAndColumnHeadings(print);
    }

    public static boolean nativePrintHeadings(long h, int sheet) {
        return Book.of(h).sheet(sheet).isPrintRowAndColumnHeadings();
    }

    /** {horizontal, vertical}, each 0/1. */
    public static int[] nativePrintCentered(long h, int sheet) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        return new int[]{s.getHorizontallyCenter() ? 1 : 0, s.getVerticallyCenter() ? 1 : 0};
    }

    public static void nativeSetPrintCentered(long h, int sheet, boolean horizontal, boolean vertical) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        s.setHorizontallyCenter(horizontal);
        s.setVerticallyCenter(vertical);
    }

    /** Fit to width x height pages (0 = automatic in that direction). */
    public static void nativeSetFitToPage(long h, int sheet, int width, int height) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        s.setFitToPage(true);
        s.getPrintSetup().setFitWidth((short) width);
        s.getPrintSetup().setFitHeight((short) height);
    }

    public static boolean nativeIsFitToPage(long h, int sheet) {
        return Book.of(h).sheet(sheet).getFitToPage();
    }

    public static int nativeFitToWidth(long h, int sheet) {
        CTPageSetup ps = pageSetup(h, sheet);
        return ps == null ? 1 : (int) ps.getFitToWidth();
    }

    public static int nativeFitToHeight(long h, int sheet) {
        CTPageSetup ps = pageSetup(h, sheet);
        return ps == null ? 1 : (int) ps.getFitToHeight();
    }

    public static void nativeSetPageScale(long h, int sheet, int scale) {
        Book.of(h).sheet(sheet).getPrintSetup().setScale((short) scale);
    }

    public static int nativePageScale(long h, int sheet) {
        CTPageSetup ps = pageSetup(h, sheet);
        return ps == null ? 100 : (int) ps.getScale();
    }

    public static void nativeSetPaperSize(long h, int sheet, int paperSize) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        s.getPrintSetup();
        s.getCTWorksheet().getPageSetup().setPaperSize(paperSize);
    }

    /** The declared paper size code, 1 (Letter) when none is declared. */
    public static int nativePaperSize(long h, int sheet) {
        CTPageSetup ps = pageSetup(h, sheet);
        return ps != null && ps.isSetPaperSize() ? (int) ps.getPaperSize() : 1;
    }

    public static boolean nativeIsPaperSizeDeclared(long h, int sheet) {
        CTPageSetup ps = pageSetup(h, sheet);
        return ps != null && ps.isSetPaperSize();
    }

    public static void nativeClearPaperSize(long h, int sheet) {
        CTPageSetup ps = pageSetup(h, sheet);
        if (ps != null && ps.isSetPaperSize()) {
            ps.unsetPaperSize();
        }
    }

    /** Margins in inches: left, right, top, bottom, header, footer. */
    public static void nativeSetPageMargins(long h, int sheet, double left, double right, double top, double bottom,
            double header, double footer) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        s.setMargin(PageMargin.LEFT, left);
        s.setMargin(PageMargin.RIGHT, right);
        s.setMargin(PageMargin.TOP, top);
        s.setMargin(PageMargin.BOTTOM, bottom);
        s.setMargin(PageMargin.HEADER, header);
        s.setMargin(PageMargin.FOOTER, footer);
    }

    /** Margins in inches (left, right, top, bottom, header, footer); Excel's normal margins when none are stored. */
    public static double[] nativePageMargins(long h, int sheet) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        if (!ws.isSetPageMargins()) {
            return new double[]{0.7, 0.7, 0.75, 0.75, 0.3, 0.3};
        }
        CTPageMargins m = ws.getPageMargins();
        return new double[]{m.getLeft(), m.getRight(), m.getTop(), m.getBottom(), m.getHeader(), m.getFooter()};
    }

    /** The stored page setup, or null; reading never adds one. */
    private static CTPageSetup pageSetup(long h, int sheet) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        return ws.isSetPageSetup() ? ws.getPageSetup() : null;
    }

    // ---- Outline ----

    /** Sets an absolute outline level 0..7 on rows r1..r2 (creating them) and the sheet's outlineLevelRow. */
    public static void nativeSetRowsOutlineLevel(long h, int sheet, int r1, int r2, int level) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        checkLevel(level);
        for (int r = r1; r <= r2; r++) {
            CTRow ct = row(s, r).getCTRow();
            if (level > 0) {
                ct.setOutlineLevel((short) level);
            } else if (ct.isSetOutlineLevel()) {
                ct.unsetOutlineLevel();
            }
        }
        short max = 0;
        for (Row row : s) {
            max = (short) Math.max(max, ((XSSFRow) row).getCTRow().getOutlineLevel());
        }
        format(s).setOutlineLevelRow(max);
    }

    /** Sets an absolute outline level 0..7 on columns c1..c2 and the sheet's outlineLevelCol. */
    public static void nativeSetColsOutlineLevel(long h, int sheet, int c1, int c2, int level) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        checkLevel(level);
        for (int c = c1; c <= c2; c++) {
            CTCol col = col(s, c);
            if (level > 0) {
                col.setOutlineLevel((short) level);
            } else if (col.isSetOutlineLevel()) {
                col.unsetOutlineLevel();
            }
        }
        short max = 0;
        for (CTCols cols : s.getCTWorksheet().getColsList()) {
            for (CTCol col : cols.getColList()) {
                max = (short) Math.max(max, col.getOutlineLevel());
            }
        }
        format(s).setOutlineLevelCol(max);
    }

    private static void checkLevel(int level) {
        if (level < 0 || level > 7) {
            throw new AxyraException("outline level must be 0..7: " + level);
        }
    }

    /** Hides (or shows) rows r1..r2 and marks the summary row below collapsed (or not). */
    public static void nativeSetRowGroupCollapsed(long h, int sheet, int r1, int r2, boolean collapsed) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        for (int r = r1; r <= r2; r++) {
            row(s, r).setZeroHeight(collapsed);
        }
        if (r2 < MAX_ROW) {
            CTRow summary = row(s, r2 + 1).getCTRow();
            if (collapsed) {
                summary.setCollapsed(true);
            } else if (summary.isSetCollapsed()) {
                summary.unsetCollapsed();
            }
        }
    }

    /** Hides (or shows) columns c1..c2 and marks the summary column to the right collapsed (or not). */
    public static void nativeSetColGroupCollapsed(long h, int sheet, int c1, int c2, boolean collapsed) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        for (int c = c1; c <= c2; c++) {
            col(s, c).setHidden(collapsed);
        }
        if (c2 < MAX_COL) {
            CTCol summary = col(s, c2 + 1);
            if (collapsed) {
                summary.setCollapsed(true);
            } else if (summary.isSetCollapsed()) {
                summary.unsetCollapsed();
            }
        }
    }

    public static int nativeRowOutlineLevel(long h, int sheet, int row) {
        XSSFRow r = Book.of(h).sheet(sheet).getRow(row);
        return r == null ? 0 : r.getOutlineLevel();
    }

    // ---- Auto-fit ----

    /**
     * Row height from the largest font and the line count of the text the cells display (explicit
     * line breaks, and wrapping at the column width for wrapped cells). A row that needs no more
     * than the default height goes back to the default.
     */
    public static void nativeAutoFitRow(long h, int sheet, int row) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        XSSFRow r = s.getRow(row);
        if (r == null) {
            return;
        }
        DataFormatter fmt = new DataFormatter(book.locale());
        double best = 0;
        for (org.apache.poi.ss.usermodel.Cell cell : r) {
            XSSFCellStyle style = (XSSFCellStyle) cell.getCellStyle();
            double points = style.getFont().getFontHeightInPoints();
            int perLine = style.getWrapText()
                ? Math.max(1, (int) (colWidth(s, cell.getColumnIndex()) * 11 / points)) : Integer.MAX_VALUE;
            int lines = 0;
            for (String para : display(book, fmt, (XSSFCell) cell).split("\n", -1)) {
                lines += Math.max(1, (para.length() + perLine - 1) / perLine);
            }
            best = Math.max(best, lines * Math.round((points * 1.3 + 0.7) / 0.75) * 0.75);
        }
        CTRow ct = r.getCTRow();
        if (ct.isSetCustomHeight()) {
            ct.unsetCustomHeight();
        }
        if (best <= s.getDefaultRowHeightInPoints()) {
            if (ct.isSetHt()) {
                ct.unsetHt();
            }
        } else {
            ct.setHt(best);
        }
    }

    /**
     * Column width from the text the cells display: POI's autoSizeColumn (font metrics), or,
     * where AWT has no fonts, the longest displayed line in characters plus one.
     */
    public static void nativeAutoFitColumn(long h, int sheet, int col) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        boolean manual = CoreNatives.isManual(book.wb);
        for (Row row : s) {
            XSSFCell cell = (XSSFCell) row.getCell(col);
            if (!manual && cell != null && cell.getCellType() == CellType.FORMULA) {
                CoreNatives.cacheResult(book, cell);
            }
        }
        try {
            s.autoSizeColumn(col);
            sortCols(s);
            return;
        } catch (RuntimeException | LinkageError | InternalError e) {
            // No usable fonts (headless): measure the displayed text below.
        }
        DataFormatter fmt = new DataFormatter(book.locale());
        int longest = 0;
        for (Row row : s) {
            XSSFCell cell = (XSSFCell) row.getCell(col);
            if (cell != null) {
                for (String line : display(book, fmt, cell).split("\n")) {
                    longest = Math.max(longest, line.length());
                }
            }
        }
        if (longest > 0) {
            setColWidth(s, col, Math.min(255, longest + 1));
        }
    }

    private static String display(Book book, DataFormatter fmt, XSSFCell cell) {
        return fmt.formatCellValue(cell, CoreNatives.isManual(book.wb) ? null : book.evaluator());
    }
}
