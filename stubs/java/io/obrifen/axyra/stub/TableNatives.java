package io.obrifen.axyra.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.obrifen.axyra.sheets.AxyraException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFTableStyleInfo;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyleInfo;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STTotalsRowFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the native engine (tests and the example only), Excel tables on Apache POI's
 * XSSFTable: create, list, remove, resize and auto-expand tables, their style, header row and
 * totals row; totals cells hold SUBTOTAL formulas over the table's columns.
 */
public final class TableNatives {

    /** SUBTOTAL function numbers of the totals-row functions (the 10x forms skip hidden rows). */
    private static final Map<String, Integer> SUBTOTAL = Map.of("average", 101, "countNums", 102,
        "count", 103, "max", 104, "min", 105, "stdDev", 107, "sum", 109, "var", 110);

    private TableNatives() {}

    /**
     * Column names of tables with the header row hidden, by "sheetId:tableId". POI re-reads
     * column names from the first row of the ref on every write, which for such a table is a
     * data row, so the names are kept here and put back whenever the sheet's tables are used.
     */
    public static final class Headerless {
        public Map<String, List<String>> names = new HashMap<>();
    }

    // ---- Create and list ----

    public static int nativeAddTable(long handle, int sheet, int r1, int c1, int r2, int c2, String name,
            String[] columns) {
        Book book = Book.of(handle);
        XSSFSheet s = sheet(book, sheet);
        if (r2 <= r1) {
            throw new AxyraException("a table needs a header row and at least one data row");
        }
        for (XSSFTable t : s.getTables()) {
            if (overlaps(t, r1, c1, r2, c2)) {
                throw new AxyraException("the range overlaps table " + t.getName());
            }
        }
        if (name != null && !name.isEmpty() && book.wb.getTable(name) != null) {
            throw new AxyraException("a table named " + name + " already exists");
        }
        DataFormatter fmt = new DataFormatter();
        Set<String> used = new HashSet<>();
        for (int c = c1; c <= c2; c++) {
            int i = c - c1;
            XSSFCell cell = CoreNatives.cell(s, r1, c);
            String text = columns != null && i < columns.length && columns[i] != null && !columns[i].isEmpty()
                ? columns[i] : fmt.formatCellValue(cell, book.evaluator());
            String unique = unique(text.isEmpty() ? "Column" + (i + 1) : text, used);
            if (!unique.equals(fmt.formatCellValue(cell, book.evaluator()))) {
                CoreNatives.writeValue(cell, (byte) 2, 0, unique);
            }
        }
        XSSFTable t = s.createTable(area(r1, c1, r2, c2));
        if (name != null && !name.isEmpty()) {
            t.setName(name);
            t.setDisplayName(name);
        }
        CTTable ct = t.getCTTable();
        ct.addNewAutoFilter().setRef(ct.getRef());
        CTTableStyleInfo st = ct.addNewTableStyleInfo();
        st.setName("TableStyleMedium2");
        st.setShowRowStripes(true);
        book.changed();
        return s.getTables().indexOf(t);
    }

    public static int nativeAddTableFromRange(long handle, int sheet, int r1, int c1, int r2, int c2, String name) {
        return nativeAddTable(handle, sheet, r1, c1, r2, c2, name, null);
    }

    public static int nativeTableCount(long handle, int sheet) {
        return sheet(Book.of(handle), sheet).getTables().size();
    }

    public static String nativeTableInfo(long handle, int sheet, int i) {
        List<XSSFTable> tables = sheet(Book.of(handle), sheet).getTables();
        if (i < 0 || i >= tables.size()) {
            return null;
        }
        XSSFTable t = tables.get(i);
        CTTable ct = t.getCTTable();
        ObjectNode o = Book.JSON.createObjectNode();
        o.put("name", t.getName());
        o.put("firstRow", t.getStartRowIndex());
        o.put("firstColumn", t.getStartColIndex());
        o.put("lastRow", t.getEndRowIndex());
        o.put("lastColumn", t.getEndColIndex());
        ArrayNode cols = o.putArray("columns");
        for (CTTableColumn col : ct.getTableColumns().getTableColumnList()) {
            ObjectNode c = cols.addObject();
            c.put("name", col.getName());
            c.put("totalsRowFunction", col.isSetTotalsRowFunction() ? col.getTotalsRowFunction().toString() : null);
            c.put("totalsRowLabel", col.isSetTotalsRowLabel() ? col.getTotalsRowLabel() : null);
        }
        o.put("headerRowCount", t.getHeaderRowCount());
        o.put("totalsRowShown", t.getTotalsRowCount() > 0);
        XSSFTableStyleInfo style = (XSSFTableStyleInfo) t.getStyle();
        if (style != null) {
            ObjectNode st = o.putObject("style");
            st.put("styleName", style.getName());
            st.put("showFirstColumn", style.isShowFirstColumn());
            st.put("showLastColumn", style.isShowLastColumn());
            st.put("showRowStripes", style.isShowRowStripes());
            st.put("showColumnStripes", style.isShowColumnStripes());
        }
        return o.toString();
    }

    // ---- Remove, resize, auto-expand ----

    /** Drops the table definition; the cells keep their contents (convert to range). */
    public static boolean nativeRemoveTable(long handle, int sheet, String name) {
        Book book = Book.of(handle);
        XSSFTable t = find(sheet(book, sheet), name);
        if (t == null) {
            return false;
        }
        headerless(book).names.remove(key(book, sheet, t));
        book.sheet(sheet).removeTable(t);
        book.changed();
        return true;
    }

    public static boolean nativeResizeTable(long handle, int sheet, String name, int r1, int c1, int r2, int c2) {
        Book book = Book.of(handle);
        XSSFSheet s = sheet(book, sheet);
        XSSFTable t = find(s, name);
        if (t == null || r2 - r1 + 1 < 1 + t.getHeaderRowCount() + t.getTotalsRowCount() || c2 < c1
                || !free(s, t, r1, c1, r2, c2)) {
            return false;
        }
        clearTotals(t);
        setArea(t, r1, c1, r2, c2);
        writeTotals(book, t);
        book.changed();
        return true;
    }

    /**
     * Moves the sheet's tables for an insert or delete of n rows (or columns) at {@code at}:
     * {@code move} maps an area (null: all deleted, the table goes); columns inserted or deleted
     * inside a table add or drop its columns there.
     */
    static void shift(Book book, int sheet, boolean rows, boolean insert, int at, int n,
            UnaryOperator<CellRangeAddress> move) {
        XSSFSheet s = book.sheet(sheet);
        for (XSSFTable t : new ArrayList<>(s.getTables())) {
            int c1 = t.getStartColIndex();
            int c2 = t.getEndColIndex();
            CellRangeAddress a = move.apply(new CellRangeAddress(t.getStartRowIndex(), t.getEndRowIndex(), c1, c2));
            if (a == null) {
                headerless(book).names.remove(key(book, sheet, t));
                s.removeTable(t);
                continue;
            }
            for (int c = Math.min(c2, at + n - 1); !rows && !insert && c >= Math.max(c1, at); c--) {
                t.removeColumn(c - c1);
            }
            for (int i = 0; !rows && insert && at > c1 && at <= c2 && i < n; i++) {
                t.createColumn(null, at - c1 + i);
            }
            setArea(t, a.getFirstRow(), a.getFirstColumn(), a.getLastRow(), a.getLastColumn());
        }
    }

    /**
     * Grows the first table that the typed text touches: text just below the last row (within
     * the table's columns, when it has no totals row) adds a row; text just right of the last
     * column (within its rows) adds a column, named by the text on the header row; never over
     * another table.
     */
    public static boolean nativeAutoExpandTables(long handle, int sheet, int row, int col, String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        Book book = Book.of(handle);
        XSSFSheet s = sheet(book, sheet);
        for (XSSFTable t : s.getTables()) {
            int r1 = t.getStartRowIndex();
            int c1 = t.getStartColIndex();
            int r2 = t.getEndRowIndex();
            int c2 = t.getEndColIndex();
            if (t.getTotalsRowCount() == 0 && row == r2 + 1 && col >= c1 && col <= c2
                    && free(s, t, r1, c1, r2 + 1, c2)) {
                setArea(t, r1, c1, r2 + 1, c2);
            } else if (col == c2 + 1 && row >= r1 && row <= r2 && free(s, t, r1, c1, r2, c2 + 1)) {
                if (t.getHeaderRowCount() > 0) {
                    XSSFCell head = CoreNatives.cell(s, r1, col);
                    if (head.getCellType() == CellType.BLANK) {
                        Set<String> used = new HashSet<>();
                        t.getColumns().forEach(c -> used.add(c.getName().toLowerCase()));
                        String n = row == r1 ? text : "Column" + (col - c1 + 1);
                        CoreNatives.writeValue(head, (byte) 2, 0, unique(n, used));
                    }
                }
                clearTotals(t);
                setArea(t, r1, c1, r2, c2 + 1);
                writeTotals(book, t);
            } else {
                continue;
            }
            book.changed();
            return true;
        }
        return false;
    }

    // ---- Style, header row, totals row ----

    public static boolean nativeSetTableStyle(long handle, int sheet, String name, String json) {
        XSSFTable t = find(sheet(Book.of(handle), sheet), name);
        if (t == null) {
            return false;
        }
        JsonNode m;
        try {
            m = Book.JSON.readTree(json);
        } catch (IOException e) {
            throw new AxyraException("bad table style JSON: " + e.getMessage(), e);
        }
        CTTable ct = t.getCTTable();
        CTTableStyleInfo st = ct.isSetTableStyleInfo() ? ct.getTableStyleInfo() : ct.addNewTableStyleInfo();
        if (m.path("styleName").isTextual()) {
            st.setName(m.get("styleName").asText());
        }
        st.setShowFirstColumn(m.path("showFirstColumn").asBoolean());
        st.setShowLastColumn(m.path("showLastColumn").asBoolean());
        st.setShowRowStripes(m.path("showRowStripes").asBoolean());
        st.setShowColumnStripes(m.path("showColumnStripes").asBoolean());
        return true;
    }

    /** Adds the totals row below the table or takes it away (its cells are cleared). */
    public static boolean nativeSetTableTotalsRow(long handle, int sheet, String name, boolean shown) {
        Book book = Book.of(handle);
        XSSFTable t = find(sheet(book, sheet), name);
        if (t == null) {
            return false;
        }
        CTTable ct = t.getCTTable();
        int r1 = t.getStartRowIndex();
        int c1 = t.getStartColIndex();
        int r2 = t.getEndRowIndex();
        int c2 = t.getEndColIndex();
        if (shown && t.getTotalsRowCount() == 0) {
            ct.setTotalsRowCount(1);
            setArea(t, r1, c1, r2 + 1, c2);
            writeTotals(book, t);
        } else if (!shown && t.getTotalsRowCount() > 0) {
            clearTotals(t);
            ct.unsetTotalsRowCount();
            setArea(t, r1, c1, r2 - 1, c2);
        }
        book.changed();
        return true;
    }

    /**
     * Shows the header row on the row above the data (false when there is none) or hides it
     * (its cells are cleared; the column names stay in the table).
     */
    public static boolean nativeSetTableHeaderRow(long handle, int sheet, String name, boolean shown) {
        Book book = Book.of(handle);
        XSSFSheet s = sheet(book, sheet);
        XSSFTable t = find(s, name);
        if (t == null) {
            return false;
        }
        CTTable ct = t.getCTTable();
        int r1 = t.getStartRowIndex();
        int c1 = t.getStartColIndex();
        int r2 = t.getEndRowIndex();
        int c2 = t.getEndColIndex();
        if (shown && t.getHeaderRowCount() == 0) {
            if (r1 == 0) {
                return false;
            }
            List<CTTableColumn> cols = ct.getTableColumns().getTableColumnList();
            for (int i = 0; i < cols.size(); i++) {
                CoreNatives.writeValue(CoreNatives.cell(s, r1 - 1, c1 + i), (byte) 2, 0, cols.get(i).getName());
            }
            ct.unsetHeaderRowCount();
            headerless(book).names.remove(key(book, sheet, t));
            setArea(t, r1 - 1, c1, r2, c2);
        } else if (!shown && t.getHeaderRowCount() > 0) {
            for (int c = c1; c <= c2; c++) {
                CoreNatives.clearContent(CoreNatives.cell(s, r1, c));
            }
            List<String> names = new ArrayList<>();
            t.getColumns().forEach(c -> names.add(c.getName()));
            headerless(book).names.put(key(book, sheet, t), names);
            ct.setHeaderRowCount(0);
            setArea(t, r1 + 1, c1, r2, c2);
        }
        book.changed();
        return true;
    }

    /**
     * Sets one column's totals: a function code (null clears it; "custom" uses the formula), a
     * label and a custom formula. The totals cell is rewritten when the totals row is shown.
     */
    public static boolean nativeSetTableColumnTotals(long handle, int sheet, String name, String column,
            String function, String label, String formula) {
        Book book = Book.of(handle);
        XSSFTable t = find(sheet(book, sheet), name);
        CTTableColumn col = t == null ? null : column(t, column);
        if (col == null) {
            return false;
        }
        if (function == null) {
            if (col.isSetTotalsRowFunction()) {
                col.unsetTotalsRowFunction();
            }
        } else {
            STTotalsRowFunction.Enum fn = STTotalsRowFunction.Enum.forString(function);
            if (fn == null) {
                return false;
            }
            col.setTotalsRowFunction(fn);
        }
        if (label == null) {
            if (col.isSetTotalsRowLabel()) {
                col.unsetTotalsRowLabel();
            }
        } else {
            col.setTotalsRowLabel(label);
        }
        if (formula == null) {
            if (col.isSetTotalsRowFormula()) {
                col.unsetTotalsRowFormula();
            }
        } else {
            (col.isSetTotalsRowFormula() ? col.getTotalsRowFormula() : col.addNewTotalsRowFormula())
                .setStringValue(CoreNatives.stripEquals(formula));
        }
        writeTotals(book, t);
        book.changed();
        return true;
    }

    // ---- Helpers ----

    /** Sheet {@code index}, with the column names of its header-less tables put back. */
    private static XSSFSheet sheet(Book book, int index) {
        XSSFSheet s = book.sheet(index);
        Map<String, List<String>> names = headerless(book).names;
        for (XSSFTable t : s.getTables()) {
            List<String> n = names.get(key(book, index, t));
            if (n == null || t.getHeaderRowCount() > 0) {
                continue;
            }
            t.updateHeaders(); // drops POI's cached column lookups (and misnames the columns)
            List<CTTableColumn> cols = t.getCTTable().getTableColumns().getTableColumnList();
            for (int i = 0; i < cols.size() && i < n.size(); i++) {
                cols.get(i).setName(n.get(i));
            }
        }
        return s;
    }

    private static Headerless headerless(Book book) {
        return book.model("tables", Headerless.class, Headerless::new);
    }

    private static String key(Book book, int sheet, XSSFTable t) {
        return book.sheetId(sheet) + ":" + t.getCTTable().getId();
    }

    /** The table named {@code name} on the sheet (case-insensitive), or null. */
    private static XSSFTable find(XSSFSheet s, String name) {
        for (XSSFTable t : s.getTables()) {
            if (t.getName() != null && t.getName().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    private static CTTableColumn column(XSSFTable t, String name) {
        for (CTTableColumn c : t.getCTTable().getTableColumns().getTableColumnList()) {
            if (c.getName() != null && c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    private static AreaReference area(int r1, int c1, int r2, int c2) {
        return new AreaReference(new CellReference(r1, c1), new CellReference(r2, c2), SpreadsheetVersion.EXCEL2007);
    }

    private static boolean overlaps(XSSFTable t, int r1, int c1, int r2, int c2) {
        return r1 <= t.getEndRowIndex() && r2 >= t.getStartRowIndex()
            && c1 <= t.getEndColIndex() && c2 >= t.getStartColIndex();
    }

    /** Whether no table of the sheet but {@code t} overlaps the range. */
    private static boolean free(XSSFSheet s, XSSFTable t, int r1, int c1, int r2, int c2) {
        for (XSSFTable o : s.getTables()) {
            if (o != t && overlaps(o, r1, c1, r2, c2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets a table's ref, adds or drops columns on the right to fit, keeps the autofilter (over
     * header and data rows, present only with a header row) and re-reads the header names.
     */
    private static void setArea(XSSFTable t, int r1, int c1, int r2, int c2) {
        CTTable ct = t.getCTTable();
        ct.setRef(area(r1, c1, r2, c2).formatAsString());
        t.updateReferences();
        int have = t.getColumnCount();
        int want = c2 - c1 + 1;
        for (int i = have; i < want; i++) {
            t.createColumn(null, i);
        }
        for (int i = have; i > want; i--) {
            t.removeColumn(i - 1);
        }
        if (t.getHeaderRowCount() > 0) {
            String filter = area(r1, c1, r2 - t.getTotalsRowCount(), c2).formatAsString();
            (ct.isSetAutoFilter() ? ct.getAutoFilter() : ct.addNewAutoFilter()).setRef(filter);
            t.updateHeaders();
        } else if (ct.isSetAutoFilter()) {
            ct.unsetAutoFilter();
        }
    }

    /** Clears the totals-row cells of a table that has one. */
    private static void clearTotals(XSSFTable t) {
        if (t.getTotalsRowCount() == 0) {
            return;
        }
        XSSFRow row = t.getXSSFSheet().getRow(t.getEndRowIndex());
        for (int c = t.getStartColIndex(); row != null && c <= t.getEndColIndex(); c++) {
            XSSFCell cell = row.getCell(c);
            if (cell != null) {
                CoreNatives.clearContent(cell);
            }
        }
    }

    /**
     * Writes the totals-row cells of a table that has one: SUBTOTAL over the column's data cells
     * for a function, the custom formula for "custom", else the label as text. The cells are named
     * in A1 form, not as Table[Column]: POI renames a header-less table's columns after a data row
     * on every write, which would break a structured reference.
     */
    private static void writeTotals(Book book, XSSFTable t) {
        if (t.getTotalsRowCount() == 0) {
            return;
        }
        XSSFSheet s = t.getXSSFSheet();
        List<CTTableColumn> cols = t.getCTTable().getTableColumns().getTableColumnList();
        for (int i = 0; i < cols.size(); i++) {
            CTTableColumn col = cols.get(i);
            int c = t.getStartColIndex() + i;
            XSSFCell cell = CoreNatives.cell(s, t.getEndRowIndex(), c);
            String fn = col.isSetTotalsRowFunction() ? col.getTotalsRowFunction().toString() : "none";
            if (SUBTOTAL.containsKey(fn)) {
                String data = area(t.getStartRowIndex() + t.getHeaderRowCount(), c, t.getEndRowIndex() - 1, c)
                    .formatAsString();
                CoreNatives.setFormula(cell, "SUBTOTAL(" + SUBTOTAL.get(fn) + "," + data + ")");
            } else if (fn.equals("custom") && col.isSetTotalsRowFormula()) {
                CoreNatives.setFormula(cell, col.getTotalsRowFormula().getStringValue());
            } else if (col.isSetTotalsRowLabel()) {
                CoreNatives.writeValue(cell, (byte) 2, 0, col.getTotalsRowLabel());
            } else {
                CoreNatives.clearContent(cell);
            }
        }
        book.changed();
    }

    /** {@code name}, or name2, name3.. when taken (case-insensitive); the result is marked taken. */
    private static String unique(String name, Set<String> used) {
        String n = name;
        for (int k = 2; used.contains(n.toLowerCase()); k++) {
            n = name + k;
        }
        used.add(n.toLowerCase());
        return n;
    }
}
