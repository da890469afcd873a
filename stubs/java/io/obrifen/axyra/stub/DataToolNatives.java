package io.obrifen.axyra.stub;

import com.fasterxml.jackson.databind.JsonNode;
import io.obrifen.axyra.sheets.AxyraException;
import io.obrifen.axyra.sheets.AxyraFormulaException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.EvaluationName;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.SheetNameFormatter;
import org.apache.poi.ss.formula.ptg.AreaErrPtg;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.NamePtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.Pxg;
import org.apache.poi.ss.formula.ptg.RefErrorPtg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.LittleEndianOutput;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCell;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCellFormula;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPatternFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Stand-in for the native engine (tests and the example only), data tools on Apache POI: sorting,
 * find and replace, text to columns, copy, cell shifts, AutoFill, duplicates, AutoFilter and
 * advanced filter, subtotals, consolidation, goal seek, scenarios, reference tracing and formula
 * conversion. POI offers none of these jobs, so they are the stand-in's own plain logic on the
 * POI workbook; formula references are moved by parsing to Ptgs and rendering them again.
 */
public final class DataToolNatives {

    private static final int MAXR = SpreadsheetVersion.EXCEL2007.getLastRowIndex();
    private static final int MAXC = SpreadsheetVersion.EXCEL2007.getLastColumnIndex();
    private static final String NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String[] OPS = {"equal", "notEqual", "greaterThan", "greaterThanOrEqual", "lessThan",
        "lessThanOrEqual"};

    private DataToolNatives() {}

    // ---- Cells: values, snapshots, moves ----

    /** The caller's JSON; text that does not parse is an AxyraException. */
    private static JsonNode json(String json, String what) {
        try {
            return Book.JSON.readTree(json);
        } catch (Exception e) {
            throw new AxyraException("bad " + what + ": " + json, e);
        }
    }

    /** A cell value as the value tags give it (0 blank, 1 number, 2 text, 3 bool, 4 error). */
    private record Val(byte tag, double num, String str) {}

    /** A cell's XML and its formula text (null for a value cell or an array member), to be written elsewhere. */
    private record Snap(CTCell xml, String formula) {}

    private static XSSFCell get(XSSFSheet s, int r, int c) {
        XSSFRow row = s.getRow(r);
        return row == null ? null : row.getCell(c);
    }

    private static Val val(Book b, XSSFCell cell) {
        byte[] t = new byte[1];
        double[] n = new double[1];
        String[] s = new String[1];
        CoreNatives.readValue(b, cell, 0, t, n, s);
        return new Val(t[0], n[0], s[0]);
    }

    /** The displayed text of a cell ("" when missing). */
    private static String text(Book b, XSSFCell cell) {
        return CoreNatives.displayText(b, cell);
    }

    private static Snap snap(XSSFCell cell) {
        // Copied into a store of its own: a copy in the sheet's store leaves a fresh sheet's DOM
        // with a fragment for its owner document, which later filter writes can't build on.
        return cell == null ? null : new Snap((CTCell) cell.getCTCell().copy(
                new XmlOptions().setCopyUseNewSynchronizationDomain(true)),
                cell.getCellType() == CellType.FORMULA && cell.getCTCell().isSetF() ? cell.getCellFormula() : null);
    }

    /**
     * Writes a snapshot (null: removes the cell) at (r, c) of sheet {@code si}; relative references
     * of its formula move by (dr, dc), read in the context of sheet {@code from}.
     */
    private static void put(Book b, int from, XSSFSheet s, int r, int c, Snap sn, int dr, int dc) {
        if (sn == null) {
            XSSFCell cell = get(s, r, c);
            if (cell != null) {
                cell.getRow().removeCell(cell);
            }
            return;
        }
        XSSFCell cell = CoreNatives.cell(s, r, c);
        if (cell.isPartOfArrayFormulaGroup()) {
            s.removeArrayFormula(cell);
        }
        CTCell x = cell.getCTCell();
        x.set(sn.xml());
        x.setR(new CellReference(r, c).formatAsString());
        if (sn.formula() != null) {
            CTCellFormula f = CTCellFormula.Factory.newInstance();
            f.setStringValue(dr == 0 && dc == 0 ? sn.formula() : rewrite(b, from, sn.formula(), shifter(dr, dc)));
            x.setF(f);
        }
    }

    /**
     * Rewrites lines l1.. (rows when {@code rows}, else columns) over the band o1..o2 so that line
     * l1+i holds the old line {@code order[i]} (-1: empty); formulas move with their line.
     */
    private static void permute(Book b, int si, boolean rows, int l1, int o1, int o2, List<Integer> order) {
        XSSFSheet s = b.sheet(si);
        Snap[][] old = new Snap[order.size()][o2 - o1 + 1];
        for (int i = 0; i < old.length; i++) {
            for (int j = 0; j < old[i].length; j++) {
                old[i][j] = snap(rows ? get(s, l1 + i, o1 + j) : get(s, o1 + j, l1 + i));
            }
        }
        for (int i = 0; i < old.length; i++) {
            int src = order.get(i);
            int d = l1 + i - src;
            for (int j = 0; j < old[i].length; j++) {
                Snap sn = src < 0 ? null : old[src - l1][j];
                put(b, si, s, rows ? l1 + i : o1 + j, rows ? o1 + j : l1 + i, sn, rows ? d : 0, rows ? 0 : d);
            }
        }
        b.changed();
    }

    // ---- Formula references ----

    /** Maps one reference corner (0 a cell, 1 an area's first, 2 its last) to a new [row, col], or null when gone. */
    interface Mapper {
        int[] map(int sheet, int row, int col, boolean rowRel, boolean colRel, int corner);
    }

    private static Mapper shifter(int dr, int dc) {
        return (s, r, c, rr, cr, k) -> new int[]{rr ? r + dr : r, cr ? c + dc : c};
    }

    private static boolean out(int[] p) {
        return p == null || p[0] < 0 || p[0] > MAXR || p[1] < 0 || p[1] > MAXC;
    }

    private static Ptg[] parse(Book b, int si, String f) {
        return FormulaParser.parse(CoreNatives.stripEquals(f), XSSFEvaluationWorkbook.create(b.wb), FormulaType.CELL, si);
    }

    /** The sheet index a reference token points at (its own sheet for plain references), -1 when external or unknown. */
    private static int sheetOf(XSSFWorkbook wb, Ptg p, int si) {
        if (p instanceof Pxg x) {
            return x.getExternalWorkbookNumber() > 0 || x.getSheetName() == null ? -1 : wb.getSheetIndex(x.getSheetName());
        }
        return si;
    }

    /** Formula {@code f} of sheet {@code si} with every reference passed through {@code m}; {@code f} when it does not parse. */
    private static String rewrite(Book b, int si, String f, Mapper m) {
        Ptg[] ptgs;
        try {
            ptgs = parse(b, si, f);
        } catch (RuntimeException e) {
            return f;
        }
        boolean changed = false;
        for (int i = 0; i < ptgs.length; i++) {
            int s = sheetOf(b.wb, ptgs[i], si);
            if (ptgs[i] instanceof RefPtgBase r && s >= 0) {
                int[] n = m.map(s, r.getRow(), r.getColumn(), r.isRowRelative(), r.isColRelative(), 0);
                if (out(n)) {
                    ptgs[i] = new RefErrorPtg();
                    changed = true;
                } else if (n[0] != r.getRow() || n[1] != r.getColumn()) {
                    r.setRow(n[0]);
                    r.setColumn(n[1]);
                    changed = true;
                }
            } else if (ptgs[i] instanceof AreaPtgBase a && s >= 0) {
                int[] p = m.map(s, a.getFirstRow(), a.getFirstColumn(), a.isFirstRowRelative(), a.isFirstColRelative(), 1);
                int[] q = m.map(s, a.getLastRow(), a.getLastColumn(), a.isLastRowRelative(), a.isLastColRelative(), 2);
                if (p != null && q != null && a.getFirstRow() == 0 && a.getLastRow() == MAXR) {
                    p[0] = 0;
                    q[0] = MAXR;
                }
                if (p != null && q != null && a.getFirstColumn() == 0 && a.getLastColumn() == MAXC) {
                    p[1] = 0;
                    q[1] = MAXC;
                }
                if (out(p) || out(q) || p[0] > q[0] || p[1] > q[1]) {
                    ptgs[i] = new AreaErrPtg();
                    changed = true;
                } else if (p[0] != a.getFirstRow() || p[1] != a.getFirstColumn() || q[0] != a.getLastRow()
                        || q[1] != a.getLastColumn()) {
                    a.setFirstRow(p[0]);
                    a.setFirstColumn(p[1]);
                    a.setLastRow(q[0]);
                    a.setLastColumn(q[1]);
                    changed = true;
                }
            }
        }
        return changed ? FormulaRenderer.toFormulaString(XSSFEvaluationWorkbook.create(b.wb), ptgs) : f;
    }

    /** The array blocks of sheet s lying wholly in {@code box}: area to formula. */
    static Map<CellRangeAddress, String> arrays(XSSFSheet s, CellRangeAddress box) {
        Map<CellRangeAddress, String> out = new LinkedHashMap<>();
        for (Row row : s) {
            for (Cell c : row) {
                CellRangeAddress a = c.isPartOfArrayFormulaGroup() ? c.getArrayFormulaRange() : null;
                if (a != null && a.getFirstRow() == c.getRowIndex() && a.getFirstColumn() == c.getColumnIndex()
                        && box.isInRange(a.getFirstRow(), a.getFirstColumn())
                        && box.isInRange(a.getLastRow(), a.getLastColumn())) {
                    out.put(a, c.getCellFormula());
                }
            }
        }
        return out;
    }

    /** Sets array blocks of sheet {@code from} on sheet d, area and formula moved by m; one moved off the grid goes. */
    static void putArrays(Book b, int from, XSSFSheet d, Map<CellRangeAddress, String> arrays, Mapper m) {
        for (Map.Entry<CellRangeAddress, String> e : arrays.entrySet()) {
            CellRangeAddress a = e.getKey();
            int[] p = m.map(from, a.getFirstRow(), a.getFirstColumn(), true, true, 1);
            int[] q = m.map(from, a.getLastRow(), a.getLastColumn(), true, true, 2);
            if (!out(p) && !out(q) && p[0] <= q[0] && p[1] <= q[1]) {
                d.setArrayFormula(rewrite(b, from, e.getValue(), m), new CellRangeAddress(p[0], q[0], p[1], q[1]));
            }
        }
    }

    /** Passes every formula of the workbook through {@code m}. */
    private static void fixFormulas(Book b, Mapper m) {
        for (int k = 0; k < b.wb.getNumberOfSheets(); k++) {
            for (Row row : b.wb.getSheetAt(k)) {
                for (Cell c : row) {
                    if (c.getCellType() == CellType.FORMULA && !c.isPartOfArrayFormulaGroup()) {
                        String f = c.getCellFormula();
                        String g = rewrite(b, k, f, m);
                        if (!g.equals(f)) {
                            c.setCellFormula(g);
                        }
                    }
                }
            }
        }
    }

    /**
     * The move of the cells of sheet si's band b1..b2 (columns when {@code vert}, else rows) from
     * {@code at} on by n (n &lt; 0 deletes -n lines at {@code at}).
     */
    static Mapper shift(int si, boolean vert, int at, int b1, int b2, int n) {
        return (sh, r, c, rr, cr, k) -> {
            int a = vert ? r : c;
            int o = vert ? c : r;
            if (sh != si || o < b1 || o > b2 || a < at) {
                return new int[]{r, c};
            }
            if (n < 0 && a < at - n) {
                if (k == 0) {
                    return null;
                }
                a = k == 1 ? at : at - 1;
            } else {
                a += n;
            }
            return vert ? new int[]{a, o} : new int[]{o, a};
        };
    }

    /** Shifts the cells of a band as {@link #shift} tells, and fixes the workbook's references to them. */
    private static void band(Book b, int si, boolean vert, int at, int b1, int b2, int n) {
        XSSFSheet s = b.sheet(si);
        Mapper m = shift(si, vert, at, b1, b2, n);
        Map<CellRangeAddress, String> arrays = arrays(s, vert ? new CellRangeAddress(at, MAXR, b1, b2)
                : new CellRangeAddress(b1, b2, at, MAXC));
        List<XSSFCell> moved = new ArrayList<>();
        for (Row row : s) {
            for (Cell c : row) {
                int a = vert ? c.getRowIndex() : c.getColumnIndex();
                int o = vert ? c.getColumnIndex() : c.getRowIndex();
                if (a >= at && o >= b1 && o <= b2) {
                    moved.add((XSSFCell) c);
                }
            }
        }
        List<int[]> pos = new ArrayList<>();
        List<Snap> snaps = new ArrayList<>();
        for (XSSFCell c : moved) {
            pos.add(m.map(si, c.getRowIndex(), c.getColumnIndex(), true, true, 0));
            snaps.add(snap(c));
        }
        for (XSSFCell c : moved) {
            if (c.isPartOfArrayFormulaGroup()) {
                s.removeArrayFormula(c);
            }
            c.getRow().removeCell(c);
        }
        for (int i = 0; i < pos.size(); i++) {
            if (!out(pos.get(i))) {
                put(b, si, s, pos.get(i)[0], pos.get(i)[1], snaps.get(i), 0, 0);
            }
        }
        fixFormulas(b, m);
        putArrays(b, si, s, arrays, m);
        b.changed();
    }

    public static void nativeInsertCellsDown(long h, int si, int atRow, int firstCol, int lastCol, int count) {
        band(Book.of(h), si, true, atRow, firstCol, lastCol, count);
    }

    public static void nativeInsertCellsRight(long h, int si, int atCol, int firstRow, int lastRow, int count) {
        band(Book.of(h), si, false, atCol, firstRow, lastRow, count);
    }

    public static void nativeDeleteCellsUp(long h, int si, int firstRow, int lastRow, int firstCol, int lastCol) {
        band(Book.of(h), si, true, firstRow, firstCol, lastCol, firstRow - lastRow - 1);
    }

    public static void nativeDeleteCellsLeft(long h, int si, int firstCol, int lastCol, int firstRow, int lastRow) {
        band(Book.of(h), si, false, firstCol, firstRow, lastRow, firstCol - lastCol - 1);
    }

    // ---- Sorting ----

    /**
     * Excel's sort order: numbers, text (case-insensitive), booleans, errors; blanks always last.
     * Text in a custom list comes first, in the list's order.
     */
    private static int compare(Val x, Val y, boolean asc, List<String> custom) {
        if (x.tag() == 0 || y.tag() == 0) {
            return x.tag() == y.tag() ? 0 : x.tag() == 0 ? 1 : -1;
        }
        int ix = custom == null || x.tag() != 2 ? -1 : indexOf(custom, x.str());
        int iy = custom == null || y.tag() != 2 ? -1 : indexOf(custom, y.str());
        int c;
        if (ix >= 0 || iy >= 0) {
            c = ix < 0 ? 1 : iy < 0 ? -1 : Integer.compare(ix, iy);
        } else if (x.tag() != y.tag()) {
            c = Integer.compare(x.tag(), y.tag());
        } else {
            c = x.tag() == 2 ? x.str().compareToIgnoreCase(y.str()) : Double.compare(x.num(), y.num());
        }
        return asc ? c : -c;
    }

    private static int indexOf(List<String> list, String s) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }

    /** keysJson: [{index (absolute column, or row when byColumns), ascending, customList?}]; arg 8 is unused. */
    public static void nativeSortEx(long h, int si, int r1, int c1, int r2, int c2, String keysJson,
            boolean unused, boolean byColumns) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        JsonNode keys = json(keysJson, "sort keys");
        int l1 = byColumns ? c1 : r1;
        int l2 = byColumns ? c2 : r2;
        Map<Integer, Val[]> cache = new HashMap<>();
        List<Integer> order = new ArrayList<>();
        for (int l = l1; l <= l2; l++) {
            Val[] v = new Val[keys.size()];
            for (int k = 0; k < v.length; k++) {
                int at = keys.get(k).path("index").asInt();
                v[k] = val(b, byColumns ? get(s, at, l) : get(s, l, at));
            }
            cache.put(l, v);
            order.add(l);
        }
        order.sort((x, y) -> {
            for (int k = 0; k < keys.size(); k++) {
                JsonNode key = keys.get(k);
                List<String> custom = null;
                if (key.has("customList")) {
                    custom = new ArrayList<>();
                    for (JsonNode n : key.get("customList")) {
                        custom.add(n.asText());
                    }
                }
                int c = compare(cache.get(x)[k], cache.get(y)[k], key.path("ascending").asBoolean(true), custom);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        permute(b, si, !byColumns, l1, byColumns ? r1 : c1, byColumns ? r2 : c2, order);
    }

    /** The fill (or font) colour of a cell as "RRGGBB", or null for none. */
    private static String rgb(XSSFCell cell, boolean fill) {
        if (cell == null) {
            return null;
        }
        XSSFCellStyle st = cell.getCellStyle();
        String hex = argb(fill ? (st.getFillPattern() == FillPatternType.NO_FILL ? null : st.getFillForegroundColorColor())
                : st.getFont().getXSSFColor());
        return hex == null ? null : hex.substring(hex.length() - 6);
    }

    /** "#AARRGGBB" of a colour, or null. */
    private static String argb(XSSFColor c) {
        String hex = c == null ? null : c.getARGBHex();
        return hex == null ? null : "#" + hex.toUpperCase(Locale.ROOT);
    }

    /**
     * Sorts the rows of the range (the first one stays when hasHeader) by the colour of their cell
     * in the range-relative column keyCol: colors[0] first, then colors[1], ..., the rest after.
     */
    public static void nativeSortRangeByColor(long h, int si, int r1, int c1, int r2, int c2, int keyCol,
            String[] colors, boolean cellColor, boolean hasHeader) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        int first = hasHeader ? r1 + 1 : r1;
        Map<Integer, Integer> rank = new HashMap<>();
        List<Integer> order = new ArrayList<>();
        for (int r = first; r <= r2; r++) {
            String c = rgb(get(s, r, c1 + keyCol), cellColor);
            int k = 0;
            while (k < colors.length && !(colors[k] == null ? c == null : colors[k].equalsIgnoreCase(c))) {
                k++;
            }
            rank.put(r, k);
            order.add(r);
        }
        order.sort((x, y) -> Integer.compare(rank.get(x), rank.get(y)));
        permute(b, si, true, first, c1, c2, order);
    }

    // ---- Find and replace ----

    /** Excel wildcards (* ? and ~ as escape) as a regular expression. */
    private static String wildRegex(String w) {
        StringBuilder sb = new StringBuilder();
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < w.length(); i++) {
            char ch = w.charAt(i);
            if (ch == '~' && i + 1 < w.length()) {
                lit.append(w.charAt(++i));
            } else if (ch == '*' || ch == '?') {
                if (lit.length() > 0) {
                    sb.append(Pattern.quote(lit.toString()));
                    lit.setLength(0);
                }
                sb.append(ch == '*' ? ".*" : ".");
            } else {
                lit.append(ch);
            }
        }
        return lit.length() > 0 ? sb.append(Pattern.quote(lit.toString())).toString() : sb.toString();
    }

    /** The search pattern; a regular expression that does not compile is an AxyraException. */
    private static Pattern pattern(String text, boolean cs, boolean wildcard, boolean regex) {
        int flags = (cs ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) | (regex ? 0 : Pattern.DOTALL);
        try {
            return Pattern.compile(regex ? text : wildcard ? wildRegex(text) : Pattern.quote(text), flags);
        } catch (PatternSyntaxException e) {
            throw new AxyraException("invalid regular expression: " + e.getMessage(), e);
        }
    }

    /** A FindFormat filter; null or "{}" means none. */
    private static JsonNode format(String json) {
        JsonNode n = json == null ? null : json(json, "find format");
        return n == null || n.isEmpty() ? null : n;
    }

    /** Whether a cell's style passes a FindFormat filter (fillFgRgb, fontRgb, bold, italic, numFmtCode). */
    private static boolean formatOk(JsonNode f, XSSFCell cell) {
        if (f == null) {
            return true;
        }
        XSSFCellStyle st = cell.getCellStyle();
        return (!f.has("fillFgRgb") || f.get("fillFgRgb").asText().equalsIgnoreCase(
                    argb(st.getFillPattern() == FillPatternType.NO_FILL ? null : st.getFillForegroundColorColor())))
                && (!f.has("fontRgb") || f.get("fontRgb").asText().equalsIgnoreCase(argb(st.getFont().getXSSFColor())))
                && (!f.has("bold") || f.get("bold").asBoolean() == st.getFont().getBold())
                && (!f.has("italic") || f.get("italic").asBoolean() == st.getFont().getItalic())
                && (!f.has("numFmtCode") || f.get("numFmtCode").asText().equals(st.getDataFormatString()));
    }

    private static int[] find(long h, int si, String text, boolean cs, boolean entire, boolean wildcard, boolean regex,
            JsonNode fmt) {
        Book b = Book.of(h);
        Pattern p = pattern(text, cs, wildcard, regex);
        List<Integer> out = new ArrayList<>();
        for (Row row : b.sheet(si)) {
            for (Cell c : row) {
                String t = text(b, (XSSFCell) c);
                Matcher m = p.matcher(t);
                if (!t.isEmpty() && (fmt != null || !text.isEmpty()) && (entire ? m.matches() : m.find())
                        && formatOk(fmt, (XSSFCell) c)) {
                    out.add(c.getRowIndex());
                    out.add(c.getColumnIndex());
                }
            }
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    public static int[] nativeFind(long h, int si, String text, boolean cs, boolean entire, boolean wildcard,
            boolean regex) {
        return find(h, si, text, cs, entire, wildcard, regex, null);
    }

    public static int[] nativeFindFormatted(long h, int si, String text, boolean cs, boolean entire, boolean wildcard,
            String formatJson) {
        return find(h, si, text, cs, entire, wildcard, false, format(formatJson));
    }

    /** Replaces in constant text cells; a whole-cell match replaces the whole text. Returns the cells changed. */
    private static int replace(long h, int si, String find, String rep, boolean cs, boolean entire, boolean wildcard,
            boolean regex, JsonNode fmt) {
        Book b = Book.of(h);
        Pattern p = pattern(find, cs, wildcard, regex);
        int n = 0;
        for (Row row : b.sheet(si)) {
            for (Cell c : row) {
                if (c.getCellType() != CellType.STRING || find.isEmpty() || !formatOk(fmt, (XSSFCell) c)) {
                    continue;
                }
                Matcher m = p.matcher(c.getStringCellValue());
                if (entire ? !m.matches() : !m.find()) {
                    continue;
                }
                try {
                    c.setCellValue(entire ? rep : m.replaceAll(regex ? rep : Matcher.quoteReplacement(rep)));
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    throw new AxyraException("bad replacement: " + rep, e);
                }
                n++;
            }
        }
        b.changed();
        return n;
    }

    public static int nativeReplaceAll(long h, int si, String find, String rep, boolean cs, boolean entire,
            boolean wildcard, boolean regex) {
        return replace(h, si, find, rep, cs, entire, wildcard, regex, null);
    }

    public static int nativeReplaceAllFormatted(long h, int si, String find, String rep, boolean cs, boolean entire,
            boolean wildcard, String formatJson) {
        return replace(h, si, find, rep, cs, entire, wildcard, false, format(formatJson));
    }

    // ---- Text to columns ----

    /** Splits firstRow..lastRow of column col at any delimiter char into destRow.., destCol..; returns the widest split. */
    public static int nativeTextToColumns(long h, int si, int firstRow, int col, int lastRow, int destRow, int destCol,
            String delimiters, boolean consecutiveAsOne) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        int widest = 0;
        for (int r = firstRow; r <= lastRow; r++) {
            String t = text(b, get(s, r, col));
            if (t.isEmpty()) {
                continue;
            }
            List<String> parts = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            for (int i = 0; i <= t.length(); i++) {
                if (i == t.length() || delimiters.indexOf(t.charAt(i)) >= 0) {
                    if (!consecutiveAsOne || cur.length() > 0 || i == t.length() && parts.isEmpty()) {
                        parts.add(cur.toString());
                    }
                    cur.setLength(0);
                } else {
                    cur.append(t.charAt(i));
                }
            }
            for (int k = 0; k < parts.size(); k++) {
                Double d = number(parts.get(k));
                String p = parts.get(k);
                CoreNatives.writeValue(CoreNatives.cell(s, destRow + r - firstRow, destCol + k),
                        (byte) (p.isEmpty() ? 0 : d != null ? 1 : 2), d == null ? 0 : d, p);
            }
            widest = Math.max(widest, parts.size());
        }
        b.changed();
        return widest;
    }

    private static Double number(String s) {
        try {
            String t = s.trim();
            return t.isEmpty() || !Character.isDigit(t.charAt(t.length() - 1)) ? null : Double.valueOf(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- Copy, AutoFill, duplicates ----

    /** pasteType "all" (values, formulas moved, styles) or "formats" (styles only). */
    public static void nativeCopyRangeTo(long h, int src, int r1, int c1, int r2, int c2, int dst, int dr, int dc,
            String pasteType) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(src);
        XSSFSheet d = b.sheet(dst);
        boolean formats = "formats".equalsIgnoreCase(pasteType);
        if (!formats && !"all".equalsIgnoreCase(pasteType)) {
            throw new AxyraException("unsupported paste type: " + pasteType);
        }
        Map<CellRangeAddress, String> arrays = formats ? Map.of() : arrays(s, new CellRangeAddress(r1, r2, c1, c2));
        Snap[][] snaps = new Snap[r2 - r1 + 1][c2 - c1 + 1];
        for (int i = 0; i < snaps.length; i++) {
            for (int j = 0; j < snaps[i].length; j++) {
                snaps[i][j] = snap(get(s, r1 + i, c1 + j));
            }
        }
        for (int i = 0; i < snaps.length; i++) {
            for (int j = 0; j < snaps[i].length; j++) {
                if (out(new int[]{dr + i, dc + j})) {
                    continue;
                }
                Snap sn = snaps[i][j];
                if (!formats) {
                    put(b, src, d, dr + i, dc + j, sn, dr - r1, dc - c1);
                } else if (sn != null || get(d, dr + i, dc + j) != null) {
                    CoreNatives.cell(d, dr + i, dc + j).getCTCell().setS(sn == null ? 0 : sn.xml().getS());
                }
            }
        }
        putArrays(b, src, d, arrays, shifter(dr - r1, dc - c1));
        b.changed();
    }

    private static final Pattern NUMBERED = Pattern.compile("^(.*?)(\\d+)(\\D*)$");

    /**
     * Fills the destination cells outside the source, per line along the shared axis: a linear
     * series for numbers (a single date steps by a day) and for text ending in a number; otherwise
     * the source repeats, formulas moving with their copy.
     */
    public static boolean nativeAutoFill(long h, int si, int r1, int c1, int r2, int c2, int d1, int dc1, int d2,
            int dc2) {
        boolean vert = dc1 == c1 && dc2 == c2;
        if (!vert && !(d1 == r1 && d2 == r2)) {
            return false;
        }
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        int a1 = vert ? r1 : c1;
        int n = (vert ? r2 : c2) - a1 + 1;
        for (int line = vert ? c1 : r1; line <= (vert ? c2 : r2); line++) {
            Snap[] src = new Snap[n];
            double[] ys = new double[n];
            boolean nums = true;
            boolean texts = true;
            boolean date = false;
            String pre = null;
            String suf = null;
            int width = 1;
            for (int k = 0; k < n; k++) {
                XSSFCell c = vert ? get(s, a1 + k, line) : get(s, line, a1 + k);
                src[k] = snap(c);
                CellType t = c == null ? CellType.BLANK : c.getCellType();
                nums &= t == CellType.NUMERIC;
                Matcher m = t == CellType.STRING ? NUMBERED.matcher(c.getStringCellValue()) : null;
                texts &= m != null && m.matches() && (pre == null || pre.equals(m.group(1)) && suf.equals(m.group(3)));
                if (t == CellType.NUMERIC) {
                    ys[k] = c.getNumericCellValue();
                    date |= DateUtil.isCellDateFormatted(c);
                } else if (texts) {
                    pre = m.group(1);
                    suf = m.group(3);
                    width = m.group(2).length();
                    ys[k] = Double.parseDouble(m.group(2));
                }
            }
            double slope = n == 1 ? (nums && !date ? 0 : 1) : 0;
            double mean = 0;
            for (double y : ys) {
                mean += y / n;
            }
            if (n > 1) {
                double sxy = 0;
                double sxx = 0;
                for (int k = 0; k < n; k++) {
                    sxy += (k - (n - 1) / 2.0) * (ys[k] - mean);
                    sxx += (k - (n - 1) / 2.0) * (k - (n - 1) / 2.0);
                }
                slope = sxy / sxx;
            }
            for (int p = vert ? d1 : dc1; p <= (vert ? d2 : dc2); p++) {
                if (p >= a1 && p < a1 + n) {
                    continue;
                }
                int k = p - a1;
                int j = Math.floorMod(k, n);
                int r = vert ? p : line;
                int c = vert ? line : p;
                put(b, si, s, r, c, src[j], vert ? p - a1 - j : 0, vert ? 0 : p - a1 - j);
                double y = mean + slope * (k - (n - 1) / 2.0);
                if (nums) {
                    CoreNatives.cell(s, r, c).setCellValue(y);
                } else if (texts) {
                    CoreNatives.cell(s, r, c).setCellValue(pre + String.format("%0" + width + "d", Math.round(Math.abs(y))) + suf);
                }
            }
        }
        b.changed();
        return true;
    }

    /** A value as a comparison key (text case-insensitive). */
    private static String key(Val v) {
        return v.tag() + ":" + (v.tag() == 2 ? v.str().toLowerCase(Locale.ROOT) : String.valueOf(v.num()));
    }

    /** Removes rows repeating the range-relative key columns (all when empty); the rows below move up in the range. */
    public static int nativeRemoveDuplicates(long h, int si, int r1, int c1, int r2, int c2, int[] keyCols,
            boolean hasHeader) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        int first = hasHeader ? r1 + 1 : r1;
        Set<String> seen = new HashSet<>();
        List<Integer> keep = new ArrayList<>();
        for (int r = first; r <= r2; r++) {
            StringBuilder k = new StringBuilder();
            for (int j = 0; j < (keyCols.length == 0 ? c2 - c1 + 1 : keyCols.length); j++) {
                k.append(key(val(b, get(s, r, c1 + (keyCols.length == 0 ? j : keyCols[j]))))).append('\u0001');
            }
            if (seen.add(k.toString())) {
                keep.add(r);
            }
        }
        int removed = r2 - first + 1 - keep.size();
        while (keep.size() < r2 - first + 1) {
            keep.add(-1);
        }
        permute(b, si, true, first, c1, c2, keep);
        return removed;
    }

    // ---- AutoFilter ----

    private static Element autoFilter(XSSFSheet s) {
        CTWorksheet w = s.getCTWorksheet();
        if (!w.isSetAutoFilter()) {
            throw new AxyraException("the sheet has no AutoFilter");
        }
        return (Element) w.getAutoFilter().getDomNode();
    }

    private static List<Element> kids(Node n, String name) {
        List<Element> out = new ArrayList<>();
        for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling()) {
            if (k instanceof Element e && (name == null || name.equals(e.getLocalName()))) {
                out.add(e);
            }
        }
        return out;
    }

    /** Appends a child element with attribute name/value pairs (null values are left out). */
    private static Element add(Element parent, String name, Object... attrs) {
        Element e = parent.getOwnerDocument().createElementNS(NS, name);
        for (int i = 0; i < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                e.setAttribute((String) attrs[i], String.valueOf(attrs[i + 1]));
            }
        }
        parent.appendChild(e);
        return e;
    }

    /** Removes column {@code col}'s filterColumn; with {@code make}, puts a new empty one in colId order. */
    private static Element column(long h, int si, int col, boolean make) {
        Element af = autoFilter(Book.of(h).sheet(si));
        Node before = null;
        for (Element e : kids(af, null)) {
            boolean fc = "filterColumn".equals(e.getLocalName());
            int id = fc ? Integer.parseInt(e.getAttribute("colId")) : Integer.MAX_VALUE;
            if (id == col) {
                af.removeChild(e);
            } else if (id > col && before == null) {
                before = e;
            }
        }
        if (!make) {
            return null;
        }
        Element fc = add(af, "filterColumn", "colId", col);
        af.insertBefore(fc, before);
        return fc;
    }

    public static void nativeSetAutoFilter(long h, int si, int r1, int c1, int r2, int c2) {
        XSSFSheet s = Book.of(h).sheet(si);
        if (s.getCTWorksheet().isSetAutoFilter()) {
            s.getCTWorksheet().unsetAutoFilter();
        }
        s.setAutoFilter(new CellRangeAddress(r1, r2, c1, c2));
    }

    public static boolean nativeHasAutoFilter(long h, int si) {
        return Book.of(h).sheet(si).getCTWorksheet().isSetAutoFilter();
    }

    /** Removes the AutoFilter and its hidden name, and shows the rows it hid. */
    public static void nativeClearAutoFilter(long h, int si) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        if (!s.getCTWorksheet().isSetAutoFilter()) {
            return;
        }
        CellRangeAddress ref = CellRangeAddress.valueOf(autoFilter(s).getAttribute("ref"));
        for (int r = ref.getFirstRow() + 1; r <= ref.getLastRow(); r++) {
            if (s.getRow(r) != null) {
                s.getRow(r).setZeroHeight(false);
            }
        }
        s.getCTWorksheet().unsetAutoFilter();
        for (XSSFName n : new ArrayList<>(b.wb.getAllNames())) {
            if (XSSFName.BUILTIN_FILTER_DB.equalsIgnoreCase(n.getNameName()) && n.getSheetIndex() == si) {
                b.wb.removeName(n);
            }
        }
    }

    public static void nativeSetColumnFilterValues(long h, int si, int col, String[] values) {
        Element f = add(column(h, si, col, true), "filters");
        for (String v : values) {
            if (v == null || v.isEmpty()) {
                f.setAttribute("blank", "1");
            } else {
                add(f, "filter", "val", v);
            }
        }
    }

    /** op codes as FilterOperator (0 equal .. 5 lessThanOrEqual); op2 -1 means one criterion. */
    public static void nativeSetColumnCustomFilter(long h, int si, int col, int op1, String v1, int op2, String v2,
            boolean and) {
        Element f = add(column(h, si, col, true), "customFilters", "and", op2 >= 0 && and ? "1" : null);
        add(f, "customFilter", "operator", OPS[op1], "val", v1);
        if (op2 >= 0) {
            add(f, "customFilter", "operator", OPS[op2], "val", v2);
        }
    }

    /** color "RRGGBB" or null (no colour), kept in a differential format as Excel does. */
    public static void nativeSetColumnColorFilter(long h, int si, int col, boolean cellColor, String color) {
        Element fc = column(h, si, col, true);
        CTDxf dxf = CTDxf.Factory.newInstance();
        byte[] rgb = color == null ? null : HexFormat.of().parseHex("FF" + color);
        if (cellColor) {
            CTPatternFill p = dxf.addNewFill().addNewPatternFill();
            if (rgb != null) {
                p.addNewFgColor().setRgb(rgb);
                p.addNewBgColor().setRgb(rgb);
            }
        } else if (rgb != null) {
            dxf.addNewFont().addNewColor().setRgb(rgb);
        }
        int id = Book.of(h).wb.getStylesSource().putDxf(dxf) - 1;
        add(fc, "colorFilter", "dxfId", id, "cellColor", cellColor ? null : "0");
    }

    /** The caller's order: (col, percent, value, bottom). */
    public static void nativeSetColumnTop10Filter(long h, int si, int col, boolean percent, double value,
            boolean bottom) {
        add(column(h, si, col, true), "top10", "top", bottom ? "0" : null, "percent", percent ? "1" : null,
                "val", value);
    }

    public static void nativeSetColumnDynamicFilter(long h, int si, int col, String type) {
        add(column(h, si, col, true), "dynamicFilter", "type", type);
    }

    /** json: [{grouping, year, month?, day?, hour?, minute?, second?}]. */
    public static void nativeSetColumnDateFilter(long h, int si, int col, boolean includeBlank, String json) {
        JsonNode items = json(json, "date filter items");
        Element f = add(column(h, si, col, true), "filters", "blank", includeBlank ? "1" : null);
        for (JsonNode i : items) {
            Element e = add(f, "dateGroupItem");
            for (String k : new String[]{"year", "month", "day", "hour", "minute", "second"}) {
                if (i.has(k)) {
                    e.setAttribute(k, i.get(k).asText());
                }
            }
            e.setAttribute("dateTimeGrouping", i.path("grouping").asText("year"));
        }
    }

    public static void nativeClearColumnFilter(long h, int si, int col) {
        column(h, si, col, false);
    }

    /** Hides the data rows that fail any column's criterion and shows the others; returns the rows shown. */
    public static int nativeApplyAutoFilter(long h, int si) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        Element af = autoFilter(s);
        CellRangeAddress ref = CellRangeAddress.valueOf(af.getAttribute("ref"));
        int r1 = ref.getFirstRow() + 1;
        int r2 = ref.getLastRow();
        List<IntPredicate> tests = new ArrayList<>();
        for (Element fc : kids(af, "filterColumn")) {
            int col = ref.getFirstColumn() + Integer.parseInt(fc.getAttribute("colId"));
            for (Element crit : kids(fc, null)) {
                tests.add(criterion(b, s, crit, col, r1, r2));
            }
        }
        int shown = 0;
        for (int r = r1; r <= r2; r++) {
            boolean ok = true;
            for (IntPredicate t : tests) {
                ok &= t.test(r);
            }
            if (ok) {
                shown++;
            }
            XSSFRow row = s.getRow(r);
            if (row == null && !ok) {
                row = s.createRow(r);
            }
            if (row != null) {
                row.setZeroHeight(!ok);
            }
        }
        return shown;
    }

    /** The row test of one filter criterion element on column col. */
    private static IntPredicate criterion(Book b, XSSFSheet s, Element crit, int col, int r1, int r2) {
        String kind = crit.getLocalName();
        List<Double> nums = new ArrayList<>();
        for (int r = r1; r <= r2; r++) {
            Val v = val(b, get(s, r, col));
            if (v.tag() == 1) {
                nums.add(v.num());
            }
        }
        switch (kind) {
            case "filters" -> {
                Set<String> vals = new HashSet<>();
                for (Element f : kids(crit, "filter")) {
                    vals.add(f.getAttribute("val").toLowerCase(Locale.ROOT));
                }
                List<Element> dates = kids(crit, "dateGroupItem");
                boolean blank = "1".equals(crit.getAttribute("blank")) || "true".equals(crit.getAttribute("blank"));
                return r -> {
                    XSSFCell c = get(s, r, col);
                    String t = text(b, c);
                    if (t.isEmpty()) {
                        return blank;
                    }
                    if (vals.contains(t.toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                    Val v = val(b, c);
                    return v.tag() == 1 && dates.stream().anyMatch(d -> dateMatch(d, DateUtil.getLocalDateTime(v.num(), b.wb.isDate1904())));
                };
            }
            case "customFilters" -> {
                boolean and = "1".equals(crit.getAttribute("and")) || "true".equals(crit.getAttribute("and"));
                List<Element> cs = kids(crit, "customFilter");
                return r -> {
                    XSSFCell c = get(s, r, col);
                    boolean acc = and;
                    for (Element cf : cs) {
                        String op = cf.getAttribute("operator");
                        boolean ok = compare(val(b, c), text(b, c), Math.max(0, List.of(OPS).indexOf(op.isEmpty() ? "equal" : op)),
                                cf.getAttribute("val"));
                        acc = and ? acc && ok : acc || ok;
                    }
                    return acc;
                };
            }
            case "top10" -> {
                boolean top = !"0".equals(crit.getAttribute("top")) && !"false".equals(crit.getAttribute("top"));
                boolean pct = "1".equals(crit.getAttribute("percent")) || "true".equals(crit.getAttribute("percent"));
                double n = Double.parseDouble(crit.getAttribute("val"));
                nums.sort(top ? (x, y) -> Double.compare(y, x) : Double::compare);
                int count = (int) Math.max(1, Math.min(nums.size(), pct ? Math.floor(nums.size() * n / 100) : n));
                double edge = nums.isEmpty() ? 0 : nums.get(count - 1);
                return r -> {
                    Val v = val(b, get(s, r, col));
                    return v.tag() == 1 && (top ? v.num() >= edge : v.num() <= edge);
                };
            }
            case "dynamicFilter" -> {
                String type = crit.getAttribute("type");
                double avg = nums.stream().mapToDouble(Double::doubleValue).average().orElse(Double.NaN);
                LocalDate[] span = type.endsWith("Average") ? null : span(type, LocalDate.now());
                return r -> {
                    Val v = val(b, get(s, r, col));
                    if (v.tag() != 1) {
                        return false;
                    }
                    if (span == null) {
                        return type.startsWith("above") ? v.num() > avg : v.num() < avg;
                    }
                    LocalDate d = DateUtil.getLocalDateTime(v.num(), b.wb.isDate1904()).toLocalDate();
                    return !d.isBefore(span[0]) && d.isBefore(span[1]);
                };
            }
            case "colorFilter" -> {
                boolean fill = !"0".equals(crit.getAttribute("cellColor")) && !"false".equals(crit.getAttribute("cellColor"));
                CTDxf dxf = b.wb.getStylesSource().getDxfAt(Integer.parseInt(crit.getAttribute("dxfId")));
                CTColor c = fill ? (dxf.isSetFill() && dxf.getFill().isSetPatternFill() && dxf.getFill().getPatternFill().isSetFgColor()
                        ? dxf.getFill().getPatternFill().getFgColor() : null)
                        : (dxf.isSetFont() && dxf.getFont().sizeOfColorArray() > 0 ? dxf.getFont().getColorArray(0) : null);
                String want = c == null || c.getRgb() == null ? null
                        : HexFormat.of().withUpperCase().formatHex(c.getRgb()).substring(2);
                return r -> {
                    String got = rgb(get(s, r, col), fill);
                    return want == null ? got == null : want.equalsIgnoreCase(got);
                };
            }
            default -> {
                return r -> true;
            }
        }
    }

    /** [start, end) of a dynamic date filter type relative to {@code today}. */
    private static LocalDate[] span(String type, LocalDate t) {
        switch (type) {
            case "today", "yesterday", "tomorrow" -> {
                LocalDate d = t.plusDays(type.equals("today") ? 0 : type.equals("yesterday") ? -1 : 1);
                return new LocalDate[]{d, d.plusDays(1)};
            }
            case "yearToDate" -> {
                return new LocalDate[]{t.withDayOfYear(1), t.plusDays(1)};
            }
            default -> {
                int off = type.startsWith("last") ? -1 : type.startsWith("next") ? 1 : 0;
                LocalDate start;
                LocalDate end;
                if (type.endsWith("Week")) {
                    start = t.minusDays(t.getDayOfWeek().getValue() % 7).plusWeeks(off);
                    end = start.plusWeeks(1);
                } else if (type.endsWith("Month")) {
                    start = t.withDayOfMonth(1).plusMonths(off);
                    end = start.plusMonths(1);
                } else if (type.endsWith("Quarter")) {
                    start = t.withDayOfMonth(1).withMonth((t.getMonthValue() - 1) / 3 * 3 + 1).plusMonths(3L * off);
                    end = start.plusMonths(3);
                } else {
                    start = t.withDayOfYear(1).plusYears(off);
                    end = start.plusYears(1);
                }
                return new LocalDate[]{start, end};
            }
        }
    }

    /** Whether a date-time has the dateGroupItem's parts down to its grouping. */
    private static boolean dateMatch(Element item, LocalDateTime d) {
        int[] got = {d.getYear(), d.getMonthValue(), d.getDayOfMonth(), d.getHour(), d.getMinute(), d.getSecond()};
        String[] parts = {"year", "month", "day", "hour", "minute", "second"};
        int depth = List.of(parts).indexOf(item.getAttribute("dateTimeGrouping"));
        for (int i = 0; i <= depth; i++) {
            String a = item.getAttribute(parts[i]);
            if (a.isEmpty() || Integer.parseInt(a) != got[i]) {
                return false;
            }
        }
        return depth >= 0;
    }

    /**
     * One comparison (op as FilterOperator) of a cell against text v: numerically when both are
     * numbers, else on the text (case-insensitive; equal and notEqual take wildcards).
     */
    private static boolean compare(Val x, String shown, int op, String v) {
        Double n = number(v);
        int c;
        if (n != null && x.tag() == 1) {
            c = Double.compare(x.num(), n);
        } else if (op <= 1) {
            return pattern(v, false, true, false).matcher(shown).matches() == (op == 0);
        } else if (n != null || x.tag() != 2) {
            return false;
        } else {
            c = shown.compareToIgnoreCase(v);
        }
        return switch (op) {
            case 0 -> c == 0;
            case 1 -> c != 0;
            case 2 -> c > 0;
            case 3 -> c >= 0;
            case 4 -> c < 0;
            default -> c <= 0;
        };
    }

    // ---- Advanced filter ----

    /**
     * The data rows of the list range that match the criteria range (header names pick the
     * columns; cells of a criteria row are ANDed, rows ORed; text without an operator means
     * "begins with"); uniqueOnly drops repeated rows.
     */
    private static List<Integer> advanced(Book b, XSSFSheet s, int r1, int c1, int r2, int c2, int cr1, int cc1, int cr2,
            int cc2, boolean unique) {
        Map<String, Integer> heads = new HashMap<>();
        for (int c = c1; c <= c2; c++) {
            heads.putIfAbsent(text(b, get(s, r1, c)).trim().toLowerCase(Locale.ROOT), c);
        }
        List<Integer> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int r = r1 + 1; r <= r2; r++) {
            boolean any = cr2 <= cr1;
            for (int q = cr1 + 1; q <= cr2 && !any; q++) {
                boolean all = true;
                for (int j = cc1; j <= cc2 && all; j++) {
                    XSSFCell cc = get(s, q, j);
                    Val cv = val(b, cc);
                    Integer col = heads.get(text(b, get(s, cr1, j)).trim().toLowerCase(Locale.ROOT));
                    if (cv.tag() == 0 || col == null) {
                        continue;
                    }
                    XSSFCell dc = get(s, r, col);
                    String crit = cv.tag() == 1 ? "=" + cv.num() : text(b, cc);
                    int op = crit.startsWith("<>") ? 1 : crit.startsWith(">=") ? 3 : crit.startsWith("<=") ? 5
                            : crit.startsWith(">") ? 2 : crit.startsWith("<") ? 4 : crit.startsWith("=") ? 0 : -1;
                    String v = op < 0 ? crit + "*" : crit.substring(op == 0 || op == 2 || op == 4 ? 1 : 2);
                    all = compare(val(b, dc), text(b, dc), Math.max(op, 0), v);
                }
                any = all;
            }
            if (any && unique) {
                StringBuilder k = new StringBuilder();
                for (int c = c1; c <= c2; c++) {
                    k.append(key(val(b, get(s, r, c)))).append('\u0001');
                }
                any = seen.add(k.toString());
            }
            if (any) {
                out.add(r);
            }
        }
        return out;
    }

    public static int nativeApplyAdvancedFilter(long h, int si, int r1, int c1, int r2, int c2, int cr1, int cc1,
            int cr2, int cc2, boolean unique) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        List<Integer> keep = advanced(b, s, r1, c1, r2, c2, cr1, cc1, cr2, cc2, unique);
        for (int r = r1 + 1; r <= r2; r++) {
            XSSFRow row = s.getRow(r) != null ? s.getRow(r) : s.createRow(r);
            row.setZeroHeight(!keep.contains(r));
        }
        return keep.size();
    }

    /** Copies the header and the matching rows (values and styles) to (destRow, destCol); returns the rows copied. */
    public static int nativeAdvancedFilterCopyTo(long h, int si, int r1, int c1, int r2, int c2, int cr1, int cc1,
            int cr2, int cc2, int destRow, int destCol, boolean unique) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        List<Integer> rows = new ArrayList<>(advanced(b, s, r1, c1, r2, c2, cr1, cc1, cr2, cc2, unique));
        rows.add(0, r1);
        Val[][] vals = new Val[rows.size()][c2 - c1 + 1];
        XSSFCellStyle[][] styles = new XSSFCellStyle[rows.size()][c2 - c1 + 1];
        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j <= c2 - c1; j++) {
                XSSFCell c = get(s, rows.get(i), c1 + j);
                vals[i][j] = val(b, c);
                styles[i][j] = c == null ? null : c.getCellStyle();
            }
        }
        for (int i = 0; i < vals.length; i++) {
            for (int j = 0; j < vals[i].length; j++) {
                XSSFCell c = CoreNatives.cell(s, destRow + i, destCol + j);
                CoreNatives.writeValue(c, vals[i][j].tag(), vals[i][j].num(), vals[i][j].str());
                if (styles[i][j] != null) {
                    c.setCellStyle(styles[i][j]);
                }
            }
        }
        b.changed();
        return rows.size() - 1;
    }

    // ---- Subtotals and consolidation ----

    /**
     * firstRow is the header. Below each run of equal values in groupCol a row "key Total" with
     * =SUBTOTAL(fn, ...) per subtotal column is inserted, then a "Grand Total" row; the detail
     * rows get outline level 2 and the totals level 1. Returns the rows inserted.
     */
    public static int nativeApplySubtotals(long h, int si, int first, int last, int groupCol, int fn, int[] cols) {
        Book b = Book.of(h);
        XSSFSheet s = b.sheet(si);
        List<int[]> groups = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int r = first + 1; r <= last; r++) {
            String k = text(b, get(s, r, groupCol));
            if (groups.isEmpty() || !names.get(names.size() - 1).equalsIgnoreCase(k)) {
                groups.add(new int[]{r, r});
                names.add(k);
            }
            groups.get(groups.size() - 1)[1] = r;
        }
        for (int g = groups.size(); g >= 0; g--) {
            int at = g == groups.size() ? last + 1 : groups.get(g)[1] + 1;
            if (at <= s.getLastRowNum()) {
                s.shiftRows(at, s.getLastRowNum(), 1);
            }
        }
        int gt = last + groups.size() + 1;
        for (int g = 0; g <= groups.size(); g++) {
            int from = g == groups.size() ? first + 1 : groups.get(g)[0] + g;
            int to = g == groups.size() ? gt - 1 : groups.get(g)[1] + g;
            CoreNatives.cell(s, to + 1, groupCol).setCellValue(g == groups.size() ? "Grand Total" : names.get(g) + " Total");
            for (int c : cols) {
                String col = CellReference.convertNumToColString(c);
                CoreNatives.setFormula(CoreNatives.cell(s, to + 1, c),
                        "SUBTOTAL(" + fn + "," + col + (from + 1) + ":" + col + (to + 1) + ")");
            }
            if (g < groups.size()) {
                s.groupRow(from, to);
            }
        }
        if (!groups.isEmpty()) {
            s.groupRow(first + 1, gt - 1);
        }
        b.changed();
        return groups.size() + 1;
    }

    /** A ConsolidateFunction code (1 AVERAGE .. 11 VARP) over numbers; null when it has none to fold. */
    private static Double fold(int fn, List<Double> v, int filled) {
        if (fn == 2 || fn == 3) {
            return (double) (fn == 2 ? v.size() : filled);
        }
        if (v.isEmpty()) {
            return null;
        }
        double sum = 0;
        double prod = 1;
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        for (double d : v) {
            sum += d;
            prod *= d;
            max = Math.max(max, d);
            min = Math.min(min, d);
        }
        double mean = sum / v.size();
        double ss = 0;
        for (double d : v) {
            ss += (d - mean) * (d - mean);
        }
        int sample = v.size() - 1;
        return switch (fn) {
            case 1 -> mean;
            case 4 -> max;
            case 5 -> min;
            case 6 -> prod;
            case 7 -> sample == 0 ? Double.NaN : Math.sqrt(ss / sample);
            case 8 -> Math.sqrt(ss / v.size());
            case 10 -> sample == 0 ? Double.NaN : ss / sample;
            case 11 -> ss / v.size();
            default -> sum;
        };
    }

    /**
     * Folds the sources ([sheet, r1, c1, r2, c2] each) position by position over the largest
     * block and writes the values at (destRow, destCol); returns the block written.
     */
    public static int[] nativeConsolidateRanges(long h, int si, int destRow, int destCol, int[] flat, int fn) {
        Book b = Book.of(h);
        int rows = 0;
        int cols = 0;
        for (int i = 0; i + 4 < flat.length; i += 5) {
            rows = Math.max(rows, flat[i + 3] - flat[i + 1] + 1);
            cols = Math.max(cols, flat[i + 4] - flat[i + 2] + 1);
        }
        Double[][] res = new Double[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                List<Double> v = new ArrayList<>();
                int filled = 0;
                for (int i = 0; i + 4 < flat.length; i += 5) {
                    if (r <= flat[i + 3] - flat[i + 1] && c <= flat[i + 4] - flat[i + 2]) {
                        Val x = val(b, get(b.sheet(flat[i]), flat[i + 1] + r, flat[i + 2] + c));
                        filled += x.tag() == 0 ? 0 : 1;
                        if (x.tag() == 1) {
                            v.add(x.num());
                        }
                    }
                }
                res[r][c] = fold(fn, v, filled);
            }
        }
        XSSFSheet s = b.sheet(si);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Double d = res[r][c];
                CoreNatives.writeValue(CoreNatives.cell(s, destRow + r, destCol + c),
                        (byte) (d == null ? 0 : d.isNaN() ? 4 : 1), d == null ? 0 : d.isNaN() ? 2 : d, null);
            }
        }
        b.changed();
        return rows == 0 ? new int[0] : new int[]{destRow, destCol, destRow + rows - 1, destCol + cols - 1};
    }

    // ---- What-if: goal seek and scenarios ----

    /** Secant steps, then bisection over a widening bracket; the changing cell is left at the solution (NaN: none found, value restored). */
    public static double nativeGoalSeek(long h, int ts, int tr, int tc, double target, int cs, int cr, int cc) {
        Book b = Book.of(h);
        XSSFCell t = CoreNatives.cell(b.sheet(ts), tr, tc);
        XSSFCell x = CoreNatives.cell(b.sheet(cs), cr, cc);
        double x0 = x.getCellType() == CellType.NUMERIC ? x.getNumericCellValue() : 0;
        double tol = 1e-9 * Math.max(1, Math.abs(target));
        DoubleUnaryOperator f = v -> {
            x.setCellValue(v);
            b.changed();
            CellValue cv = CoreNatives.evaluate(b, t);
            return cv != null && cv.getCellType() == CellType.NUMERIC ? cv.getNumberValue() - target : Double.NaN;
        };
        double p = x0;
        double q = x0 == 0 ? 1 : x0 * 1.01;
        double fp = f.applyAsDouble(p);
        for (int i = 0; i < 100 && !Double.isNaN(fp); i++) {
            if (Math.abs(fp) <= tol) {
                f.applyAsDouble(p);
                return p;
            }
            double fq = f.applyAsDouble(q);
            if (Double.isNaN(fq) || fq == fp) {
                break;
            }
            double next = q - fq * (q - p) / (fq - fp);
            p = q;
            fp = fq;
            q = next;
        }
        for (double w = 1; w < 1e12; w *= 4) {
            double lo = x0 - w;
            double hi = x0 + w;
            double flo = f.applyAsDouble(lo);
            double fhi = f.applyAsDouble(hi);
            if (flo * fhi <= 0) {
                for (int i = 0; i < 200 && hi - lo > 1e-12 * Math.max(1, Math.abs(lo)); i++) {
                    double mid = (lo + hi) / 2;
                    double fm = f.applyAsDouble(mid);
                    if (flo * fm <= 0) {
                        hi = mid;
                    } else {
                        lo = mid;
                        flo = fm;
                    }
                }
                f.applyAsDouble((lo + hi) / 2);
                return (lo + hi) / 2;
            }
        }
        f.applyAsDouble(x0);
        return Double.NaN;
    }

    /** The stand-in's scenario store, keyed by stable sheet id. */
    public static final class Scenarios {
        public Map<String, List<Scenario>> sheets = new LinkedHashMap<>();
    }

    /** One scenario: A1 refs on its sheet and the values shown for them. */
    public static final class Scenario {
        public String name;
        public String[] refs;
        public String[] values;
    }

    private static List<Scenario> scenarios(Book b, int si) {
        return b.model("scenarios", Scenarios.class, Scenarios::new).sheets
                .computeIfAbsent(String.valueOf(b.sheetId(si)), k -> new ArrayList<>());
    }

    /** Returns the new scenario's index, -1 when the arrays differ in length. */
    public static int nativeAddScenario(long h, int si, String name, String[] refs, String[] values) {
        Book b = Book.of(h);
        if (refs.length != values.length) {
            return -1;
        }
        for (String r : refs) {
            CellReference ref = null;
            try {
                ref = new CellReference(r);
            } catch (RuntimeException e) {
                // Reported below.
            }
            if (ref == null || ref.getRow() < 0 || ref.getCol() < 0) {
                throw new AxyraException("bad scenario cell: " + r);
            }
        }
        Scenario sc = new Scenario();
        sc.name = name;
        sc.refs = refs.clone();
        sc.values = values.clone();
        List<Scenario> list = scenarios(b, si);
        list.add(sc);
        return list.size() - 1;
    }

    public static int nativeScenarioCount(long h, int si) {
        return scenarios(Book.of(h), si).size();
    }

    public static String nativeScenarioName(long h, int si, int i) {
        List<Scenario> list = scenarios(Book.of(h), si);
        return i < 0 || i >= list.size() ? null : list.get(i).name;
    }

    /** Writes the scenario's values into its cells (numbers where they parse); false for a bad index. */
    public static boolean nativeShowScenario(long h, int si, int i) {
        Book b = Book.of(h);
        List<Scenario> list = scenarios(b, si);
        if (i < 0 || i >= list.size()) {
            return false;
        }
        Scenario sc = list.get(i);
        for (int k = 0; k < sc.refs.length; k++) {
            CellReference ref = new CellReference(sc.refs[k]);
            Double d = sc.values[k] == null ? null : number(sc.values[k]);
            CoreNatives.writeValue(CoreNatives.cell(b.sheet(si), ref.getRow(), ref.getCol()),
                    (byte) (sc.values[k] == null ? 0 : d != null ? 1 : 2), d == null ? 0 : d, sc.values[k]);
        }
        b.changed();
        return true;
    }

    // ---- Tracing ----

    /** The areas [sheet, r1, c1, r2, c2] a formula on sheet si reads, through defined names too. */
    private static List<int[]> areas(Book b, int si, String f) {
        List<int[]> out = new ArrayList<>();
        try {
            collect(b, XSSFEvaluationWorkbook.create(b.wb), si, parse(b, si, f), out, 0);
        } catch (RuntimeException e) {
            // A formula POI cannot parse reads nothing it can name.
        }
        return out;
    }

    private static void collect(Book b, XSSFEvaluationWorkbook ew, int si, Ptg[] ptgs, List<int[]> out, int depth) {
        for (Ptg p : ptgs) {
            int s = sheetOf(b.wb, p, si);
            if (p instanceof RefPtgBase r && s >= 0) {
                out.add(new int[]{s, r.getRow(), r.getColumn(), r.getRow(), r.getColumn()});
            } else if (p instanceof AreaPtgBase a && s >= 0) {
                out.add(new int[]{s, a.getFirstRow(), a.getFirstColumn(), a.getLastRow(), a.getLastColumn()});
            } else if (p instanceof NamePtg n && depth < 8) {
                EvaluationName name = ew.getName(n);
                if (name != null && name.hasFormula()) {
                    collect(b, ew, si, name.getNameDefinition(), out, depth + 1);
                }
            }
        }
    }

    private static long key(int s, int r, int c) {
        return ((long) s << 34) | ((long) r << 14) | c;
    }

    private static int[] triples(Set<Long> keys) {
        int[] out = new int[keys.size() * 3];
        int i = 0;
        for (long k : new TreeSet<>(keys)) {
            out[i++] = (int) (k >>> 34);
            out[i++] = (int) ((k >>> 14) & 0xFFFFF);
            out[i++] = (int) (k & 0x3FFF);
        }
        return out;
    }

    /** The cells read by the formula at (row, col); whole rows and columns are clipped to the used range. */
    public static int[] nativeCellPrecedents(long h, int si, int row, int col) {
        Book b = Book.of(h);
        XSSFCell cell = get(b.sheet(si), row, col);
        Set<Long> out = new HashSet<>();
        if (cell != null && cell.getCellType() == CellType.FORMULA) {
            for (int[] a : areas(b, si, cell.getCellFormula())) {
                int[] used = CoreNatives.nativeUsedRange(h, a[0]);
                int r2 = a[3] == MAXR ? (used.length == 4 ? used[2] : -1) : a[3];
                int c2 = a[4] == MAXC ? (used.length == 4 ? used[3] : -1) : a[4];
                for (int r = a[1]; r <= r2; r++) {
                    for (int c = a[2]; c <= c2; c++) {
                        out.add(key(a[0], r, c));
                    }
                }
            }
        }
        return triples(out);
    }

    /** Every formula cell of the workbook by key, with the areas it reads. */
    private static Map<Long, List<int[]>> formulas(Book b) {
        Map<Long, List<int[]>> out = new HashMap<>();
        for (int k = 0; k < b.wb.getNumberOfSheets(); k++) {
            for (Row row : b.wb.getSheetAt(k)) {
                for (Cell c : row) {
                    if (c.getCellType() == CellType.FORMULA) {
                        out.put(key(k, c.getRowIndex(), c.getColumnIndex()), areas(b, k, c.getCellFormula()));
                    }
                }
            }
        }
        return out;
    }

    private static Set<Long> dependents(Map<Long, List<int[]>> all, long cell) {
        int s = (int) (cell >>> 34);
        int r = (int) ((cell >>> 14) & 0xFFFFF);
        int c = (int) (cell & 0x3FFF);
        Set<Long> out = new HashSet<>();
        all.forEach((k, areas) -> {
            for (int[] a : areas) {
                if (a[0] == s && r >= a[1] && r <= a[3] && c >= a[2] && c <= a[4]) {
                    out.add(k);
                }
            }
        });
        return out;
    }

    public static int[] nativeCellDependents(long h, int si, int row, int col) {
        return triples(dependents(formulas(Book.of(h)), key(si, row, col)));
    }

    public static int[] nativeCellAllDependents(long h, int si, int row, int col) {
        Map<Long, List<int[]>> all = formulas(Book.of(h));
        Set<Long> seen = new HashSet<>();
        ArrayDeque<Long> todo = new ArrayDeque<>(List.of(key(si, row, col)));
        while (!todo.isEmpty()) {
            for (long d : dependents(all, todo.poll())) {
                if (seen.add(d)) {
                    todo.add(d);
                }
            }
        }
        return triples(seen);
    }

    // ---- Formula text: R1C1 and localized names ----

    private static Book scratch;

    /** A one-sheet workbook to parse formulas that come with no workbook. */
    private static synchronized Book scratch() {
        if (scratch == null) {
            XSSFWorkbook wb = new XSSFWorkbook();
            wb.createSheet("Sheet1");
            scratch = new Book(wb);
        }
        return scratch;
    }

    private static final Pattern R1C1 = Pattern.compile(
            "(?<![A-Za-z0-9_.$\\]])([Rr](\\[-?\\d+\\]|\\d+)?)?([Cc](\\[-?\\d+\\]|\\d+)?)?(?![A-Za-z0-9_(\\[.])");

    /** toR1C1 true: A1 to R1C1, false: R1C1 to A1, relative to the 0-based anchor; a bad formula is an AxyraFormulaException. */
    public static String nativeConvertFormula(String formula, int anchorRow, int anchorCol, boolean toR1C1) {
        String lead = formula.trim().startsWith("=") ? "=" : "";
        String f = CoreNatives.stripEquals(formula);
        Book b = scratch();
        try {
            if (!toR1C1) {
                StringBuilder sb = new StringBuilder();
                for (String[] part : literals(f)) {
                    if (part[1] != null) {
                        sb.append(part[0]);
                        continue;
                    }
                    Matcher m = R1C1.matcher(part[0]);
                    while (m.find()) {
                        String rep = m.group();
                        if (!rep.isEmpty()) {
                            // A lone R or C part not beside a colon is a whole row or column.
                            boolean lone = (m.group(1) == null || m.group(3) == null) && !part[0].startsWith(":", m.end())
                                    && !(m.start() > 0 && part[0].charAt(m.start() - 1) == ':');
                            rep = (m.group(3) == null ? "" : a1Part(m.group(4), anchorCol, true))
                                    + (m.group(1) == null ? "" : a1Part(m.group(2), anchorRow, false));
                            rep = lone ? rep + ":" + rep : rep;
                        }
                        m.appendReplacement(sb, Matcher.quoteReplacement(rep));
                    }
                    m.appendTail(sb);
                }
                parse(b, 0, sb.toString());
                return lead + sb;
            }
            Ptg[] ptgs = parse(b, 0, f);
            for (int i = 0; i < ptgs.length; i++) {
                String sheet = ptgs[i] instanceof Pxg x && x.getSheetName() != null
                        ? SheetNameFormatter.format(x.getSheetName()) + "!" : "";
                if (ptgs[i] instanceof RefPtgBase r) {
                    ptgs[i] = rendered(sheet + r1c1(r.getRow(), r.isRowRelative(), r.getColumn(), r.isColRelative(), anchorRow, anchorCol));
                } else if (ptgs[i] instanceof AreaPtgBase a) {
                    boolean col = a.getFirstRow() == 0 && a.getLastRow() == MAXR;
                    boolean row = a.getFirstColumn() == 0 && a.getLastColumn() == MAXC;
                    ptgs[i] = rendered(sheet
                            + r1c1(col ? -1 : a.getFirstRow(), a.isFirstRowRelative(), row ? -1 : a.getFirstColumn(), a.isFirstColRelative(), anchorRow, anchorCol)
                            + ":" + r1c1(col ? -1 : a.getLastRow(), a.isLastRowRelative(), row ? -1 : a.getLastColumn(), a.isLastColRelative(), anchorRow, anchorCol));
                }
            }
            return lead + FormulaRenderer.toFormulaString(XSSFEvaluationWorkbook.create(b.wb), ptgs);
        } catch (FormulaParseException | IllegalArgumentException | IllegalStateException e) {
            throw new AxyraFormulaException("formula does not convert: " + formula + ": " + e.getMessage(), e);
        }
    }

    /** One R1C1 part ("R2", "R[-1]", "C3", ...) from a 0-based coordinate; -1 leaves the part out. */
    private static String r1c1(int row, boolean rowRel, int col, boolean colRel, int ar, int ac) {
        return (row < 0 ? "" : "R" + part(row, rowRel, ar)) + (col < 0 ? "" : "C" + part(col, colRel, ac));
    }

    private static String part(int v, boolean rel, int anchor) {
        return !rel ? String.valueOf(v + 1) : v == anchor ? "" : "[" + (v - anchor) + "]";
    }

    /** The A1 form of an R1C1 row or column spec (null: relative 0, "[k]": relative k, "n": absolute). */
    private static String a1Part(String spec, int anchor, boolean col) {
        boolean abs = spec != null && !spec.startsWith("[");
        int v = spec == null ? anchor : abs ? Integer.parseInt(spec) - 1 : anchor + Integer.parseInt(spec.substring(1, spec.length() - 1));
        if (v < 0 || v > (col ? MAXC : MAXR)) {
            throw new IllegalArgumentException("reference off the sheet: " + spec);
        }
        return (abs ? "$" : "") + (col ? CellReference.convertNumToColString(v) : String.valueOf(v + 1));
    }

    /** A token that renders as the given text. */
    private static Ptg rendered(String s) {
        return new Ptg() {
            @Override public int getSize() { return 0; }
            @Override public void write(LittleEndianOutput out) { }
            @Override public String toFormulaString() { return s; }
            @Override public byte getDefaultOperandClass() { return Ptg.CLASS_REF; }
            @Override public boolean isBaseToken() { return true; }
            @Override public Ptg copy() { return this; }
            @Override public byte getSid() { return 0; }
            @Override public Map<String, Supplier<?>> getGenericProperties() { return Map.of(); }
        };
    }

    /** Splits formula text into parts: {text, null} to translate, {literal, "q"} for "strings" and 'sheet names'. */
    private static List<String[]> literals(String f) {
        List<String[]> out = new ArrayList<>();
        int i = 0;
        while (i < f.length()) {
            char q = f.charAt(i);
            int j = i;
            if (q == '"' || q == '\'') {
                j++;
                while (j < f.length() && f.charAt(j) != q || j + 1 < f.length() && f.charAt(j + 1) == q) {
                    j += j < f.length() && f.charAt(j) == q ? 2 : 1;
                }
                out.add(new String[]{f.substring(i, Math.min(j + 1, f.length())), "q"});
                i = j + 1;
            } else {
                while (j < f.length() && f.charAt(j) != '"' && f.charAt(j) != '\'') {
                    j++;
                }
                out.add(new String[]{f.substring(i, j), null});
                i = j;
            }
        }
        return out;
    }

    /** Canonical=localized function names per language (names not listed are the same in both). */
    private static final Map<String, String> NAMES = Map.of(
            "de", "SUM=SUMME,AVERAGE=MITTELWERT,IF=WENN,COUNT=ANZAHL,COUNTA=ANZAHL2,ROUND=RUNDEN,TODAY=HEUTE,NOW=JETZT,"
                    + "AND=UND,OR=ODER,NOT=NICHT,TRUE=WAHR,FALSE=FALSCH,VLOOKUP=SVERWEIS,SUMIF=SUMMEWENN,COUNTIF=ZÄHLENWENN,"
                    + "IFERROR=WENNFEHLER,CONCATENATE=VERKETTEN,LEFT=LINKS,RIGHT=RECHTS,LEN=LÄNGE,ROUNDUP=AUFRUNDEN,"
                    + "ROUNDDOWN=ABRUNDEN,INDEX=INDEX,MATCH=VERGLEICH,PRODUCT=PRODUKT,INT=GANZZAHL,SUBTOTAL=TEILERGEBNIS",
            "fr", "SUM=SOMME,AVERAGE=MOYENNE,IF=SI,COUNT=NB,COUNTA=NBVAL,ROUND=ARRONDI,TODAY=AUJOURDHUI,NOW=MAINTENANT,"
                    + "AND=ET,OR=OU,NOT=NON,TRUE=VRAI,FALSE=FAUX,VLOOKUP=RECHERCHEV,SUMIF=SOMME.SI,COUNTIF=NB.SI,"
                    + "IFERROR=SIERREUR,CONCATENATE=CONCATENER,LEFT=GAUCHE,RIGHT=DROITE,LEN=NBCAR,MATCH=EQUIV,PRODUCT=PRODUIT,"
                    + "INT=ENT,SUBTOTAL=SOUS.TOTAL",
            "es", "SUM=SUMA,AVERAGE=PROMEDIO,IF=SI,COUNT=CONTAR,COUNTA=CONTARA,ROUND=REDONDEAR,TODAY=HOY,NOW=AHORA,AND=Y,"
                    + "OR=O,NOT=NO,TRUE=VERDADERO,FALSE=FALSO,VLOOKUP=BUSCARV,SUMIF=SUMAR.SI,COUNTIF=CONTAR.SI,"
                    + "IFERROR=SI.ERROR,CONCATENATE=CONCATENAR,LEFT=IZQUIERDA,RIGHT=DERECHA,LEN=LARGO,MATCH=COINCIDIR,"
                    + "PRODUCT=PRODUCTO,INT=ENTERO,SUBTOTAL=SUBTOTALES",
            "it", "SUM=SOMMA,AVERAGE=MEDIA,IF=SE,COUNT=CONTA.NUMERI,COUNTA=CONTA.VALORI,ROUND=ARROTONDA,TODAY=OGGI,NOW=ADESSO,"
                    + "AND=E,OR=O,NOT=NON,TRUE=VERO,FALSE=FALSO,VLOOKUP=CERCA.VERT,SUMIF=SOMMA.SE,COUNTIF=CONTA.SE,"
                    + "IFERROR=SE.ERRORE,CONCATENATE=CONCATENA,LEFT=SINISTRA,RIGHT=DESTRA,LEN=LUNGHEZZA,MATCH=CONFRONTA,"
                    + "PRODUCT=PRODOTTO,INT=INT,SUBTOTAL=SUBTOTALE");

    /**
     * toCanonical true: localized to canonical, false: canonical to localized. Function names
     * follow the language's table; where the locale's decimal separator is ',' the argument
     * separator is ';'.
     */
    public static String nativeLocalizeFormula(String formula, String localeTag, boolean toCanonical) {
        Locale loc = CoreNatives.locale(localeTag);
        Map<String, String> names = new HashMap<>();
        for (String pair : NAMES.getOrDefault(loc.getLanguage(), "").split(",")) {
            String[] kv = pair.split("=");
            if (kv.length == 2) {
                names.put(toCanonical ? kv[1] : kv[0], toCanonical ? kv[0] : kv[1]);
            }
        }
        boolean comma = DecimalFormatSymbols.getInstance(loc).getDecimalSeparator() == ',';
        char from = comma && toCanonical ? ',' : '.';
        Pattern token = Pattern.compile("[\\p{L}_\\\\][\\p{L}\\p{N}_.]*|\\d+(?:" + Pattern.quote(String.valueOf(from))
                + "\\d+)?(?:[Ee][+-]?\\d+)?|.", Pattern.DOTALL);
        StringBuilder sb = new StringBuilder();
        for (String[] part : literals(formula)) {
            if (part[1] != null) {
                sb.append(part[0]);
                continue;
            }
            Matcher m = token.matcher(part[0]);
            while (m.find()) {
                String t = m.group();
                if (comma && Character.isDigit(t.charAt(0))) {
                    t = t.replace(from, toCanonical ? '.' : ',');
                } else if (comma && t.equals(toCanonical ? ";" : ",")) {
                    t = toCanonical ? "," : ";";
                } else if (!part[0].startsWith("!", m.end())) {
                    t = names.getOrDefault(t.toUpperCase(loc), t);
                }
                sb.append(t);
            }
        }
        return sb.toString();
    }
}
