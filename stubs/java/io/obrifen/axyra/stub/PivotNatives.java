package io.obrifen.axyra.stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.obrifen.axyra.sheets.AxyraException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the native engine (tests and the example only), pivot tables. POI does not
 * compute pivot tables, so this is the stand-in's own plain logic: the pivot definitions are a
 * model saved with the file (see {@link Book#model}), keyed on the stable id of the sheet that
 * holds them, and a refresh writes the output cells at the pivot's location from the current
 * source rows (filters, groups, sorts, aggregation, show-values-as, calculated fields and items,
 * subtotals and grand totals).
 */
public final class PivotNatives {

    private static final List<String> FUNCTIONS = List.of("sum", "count", "average", "max", "min", "product",
        "countNums", "stdDev", "stdDevp", "var", "varp");
    private static final List<String> FUNCTION_LABELS = List.of("Sum", "Count", "Average", "Max", "Min", "Product",
        "Count", "StdDev", "StdDevp", "Var", "Varp");
    private static final Set<String> SHOW_AS = Set.of("normal", "percentOfTotal", "percentOfRow", "percentOfCol",
        "percentOfParent", "difference", "percentDiff", "runTotal", "rankAscending", "rankDescending", "index");
    private static final List<String> DATE_LEVELS = List.of("years", "quarters", "months", "days", "hours",
        "minutes", "seconds");
    private static final int[] DATE_BASE = {10000, 5, 13, 32, 24, 60, 60};

    private PivotNatives() {}

    // ---- Model (Jackson-mapped, saved with the file) ----

    /** All pivot definitions of a workbook, by the stable id of the sheet that holds them. */
    public static final class Pivots {
        public Map<Long, List<Pivot>> sheets = new LinkedHashMap<>();
    }

    /** One pivot definition. */
    public static final class Pivot {
        public String name;
        public String location;
        public String sourceRef;
        public long sourceSheet;
        public String sourceArea;
        public List<String> fields = new ArrayList<>();
        public List<Axis> rows = new ArrayList<>();
        public List<Axis> columns = new ArrayList<>();
        public List<Axis> pages = new ArrayList<>();
        public List<Data> data = new ArrayList<>();
        public String layout = "compact";
        public boolean grandRow = true;
        public boolean grandColumn = true;
        public String grandCaption;
        public Style style = new Style();
        public List<Calc> calcFields = new ArrayList<>();
        public List<Calc> calcItems = new ArrayList<>();
        /** Per source field settings (filters, sort, group), by source index. */
        public Map<Integer, Opts> opts = new TreeMap<>();
        /** Size of the output written by the last refresh, cleared by the next. */
        public int outRows;
        public int outColumns;
    }

    /** A field on the row, column or page axis. */
    public static final class Axis {
        public int src;
        public String caption;
        public boolean subtotals = true;
    }

    /** A value field. */
    public static final class Data {
        public int src;
        public String fn;
        public String customName;
        public String showAs;
        public String baseField;
        public String baseItem;
    }

    /** A calculated field (field null) or calculated item of {@code field}. */
    public static final class Calc {
        public String field;
        public String name;
        public String formula;
    }

    /** Pivot style; the default is the one new pivots get. */
    public static final class Style {
        public String name = "PivotStyleLight16";
        public boolean rowHeaders = true;
        public boolean colHeaders = true;
        public boolean rowStripes;
        public boolean colStripes;
        public boolean lastColumn = true;
    }

    /** Settings of one source field; a null member means "none". */
    public static final class Opts {
        public List<String> visible;
        public String page;
        public String labelOp;
        public String labelValue;
        public String valueOp;
        public int valueData;
        public double value1;
        public double value2;
        public Integer topData;
        public double topValue;
        public boolean topPercent;
        public boolean topBottom;
        public Boolean sortAscending;
        public int sortData = -1;
        public List<String> dateBy;
        public Double groupStart;
        public Double groupEnd;
        public Double groupInterval;
    }

    private static List<Pivot> list(Book book, int sheet) {
        return book.model("pivots", Pivots.class, Pivots::new).sheets
            .computeIfAbsent(book.sheetId(sheet), k -> new ArrayList<>());
    }

    private static Pivot pivot(long handle, int sheet, int i) {
        List<Pivot> l = list(Book.of(handle), sheet);
        return i >= 0 && i < l.size() ? l.get(i) : null;
    }

    private static int field(Pivot p, String name) {
        for (int i = 0; name != null && i < p.fields.size(); i++) {
            if (p.fields.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static Opts opts(Pivot p, int src) {
        return p.opts.computeIfAbsent(src, k -> new Opts());
    }

    private static List<Axis> axis(Pivot p, String token) {
        return switch (token == null ? "" : token) {
            case "row" -> p.rows;
            case "column" -> p.columns;
            case "page" -> p.pages;
            default -> null;
        };
    }

    /** Whether source field {@code src} is on the row or column axis. */
    private static boolean onRowsOrColumns(Pivot p, int src) {
        return src >= 0 && (p.rows.stream().anyMatch(a -> a.src == src) || p.columns.stream().anyMatch(a -> a.src == src));
    }

    /** Moves the pivot sources on sheet {@code sheet} as its rows or columns shift; {@code move} maps an area (null: gone). */
    static void moveSources(Book book, int sheet, UnaryOperator<CellRangeAddress> move) {
        long id = book.sheetId(sheet);
        for (List<Pivot> l : book.model("pivots", Pivots.class, Pivots::new).sheets.values()) {
            for (Pivot p : l) {
                CellRangeAddress a = p.sourceSheet == id ? move.apply(CellRangeAddress.valueOf(p.sourceArea)) : null;
                if (a != null) {
                    p.sourceArea = a.formatAsString();
                    p.sourceRef = p.sourceRef.substring(0, p.sourceRef.lastIndexOf('!') + 1) + p.sourceArea;
                }
            }
        }
    }

    // ---- Create, list, find ----

    /** Appends a pivot named {@code name} at {@code location} over {@code sourceRef} (callers' order). */
    public static void nativeAddPivotTable(long handle, int sheet, String name, String location, String sourceRef) {
        Book book = Book.of(handle);
        Pivot p = new Pivot();
        p.name = name;
        p.location = location;
        p.sourceRef = sourceRef;
        try {
            new CellReference(location);
            AreaReference area = new AreaReference(sourceRef, SpreadsheetVersion.EXCEL2007);
            String sheetName = area.getFirstCell().getSheetName();
            int src = sheetName == null ? sheet : book.wb.getSheetIndex(sheetName);
            if (src < 0) {
                throw new AxyraException("no sheet named " + sheetName);
            }
            p.sourceSheet = book.sheetId(src);
            p.sourceArea = new AreaReference(new CellReference(area.getFirstCell().getRow(), area.getFirstCell().getCol()),
                new CellReference(area.getLastCell().getRow(), area.getLastCell().getCol()),
                SpreadsheetVersion.EXCEL2007).formatAsString();
        } catch (RuntimeException e) {
            throw new AxyraException("bad pivot source or location: " + sourceRef + ", " + location + ": " + e.getMessage(), e);
        }
        p.fields = headers(book, p);
        list(book, sheet).add(p);
    }

    public static int nativePivotCount(long handle, int sheet) {
        return list(Book.of(handle), sheet).size();
    }

    public static String nativePivotName(long handle, int sheet, int i) {
        Pivot p = pivot(handle, sheet, i);
        return p == null ? null : p.name;
    }

    public static String nativePivotLocation(long handle, int sheet, int i) {
        Pivot p = pivot(handle, sheet, i);
        return p == null ? null : p.location;
    }

    public static String nativePivotSource(long handle, int sheet, int i) {
        Pivot p = pivot(handle, sheet, i);
        return p == null ? null : p.sourceRef;
    }

    public static int nativePivotIndexByName(long handle, int sheet, String name) {
        List<Pivot> l = list(Book.of(handle), sheet);
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).name != null && l.get(i).name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The PIVOT JSON of pivot {@code i}, or null when out of range. */
    public static String nativePivotInfo(long handle, int sheet, int i) {
        Pivot p = pivot(handle, sheet, i);
        if (p == null) {
            return null;
        }
        ObjectNode o = Book.JSON.createObjectNode();
        o.put("name", p.name);
        o.put("location", p.location);
        o.put("sourceRef", p.sourceRef);
        p.fields.forEach(o.putArray("sourceFields")::add);
        o.put("layout", p.layout);
        o.put("grandTotalRow", p.grandRow);
        o.put("grandTotalColumn", p.grandColumn);
        if (p.grandCaption != null) {
            o.put("grandTotalCaption", p.grandCaption);
        }
        if (p.style != null) {
            ObjectNode st = o.putObject("style");
            st.put("name", p.style.name);
            st.put("showRowHeaders", p.style.rowHeaders);
            st.put("showColHeaders", p.style.colHeaders);
            st.put("showRowStripes", p.style.rowStripes);
            st.put("showColStripes", p.style.colStripes);
            st.put("showLastColumn", p.style.lastColumn);
        }
        axisJson(p, p.rows, o.putArray("rowFields"), true);
        axisJson(p, p.columns, o.putArray("columnFields"), true);
        axisJson(p, p.pages, o.putArray("filterFields"), false);
        ArrayNode data = o.putArray("dataFields");
        for (Data d : p.data) {
            ObjectNode f = data.addObject();
            f.put("name", p.fields.get(d.src));
            f.put("sourceIndex", d.src);
            f.put("aggregation", d.fn);
            f.put("customName", d.customName);
            f.put("displayName", displayName(p, d));
            if (d.showAs != null) {
                f.put("showDataAs", d.showAs);
                f.put("baseField", d.baseField);
                f.put("baseItem", d.baseItem);
            }
        }
        ArrayNode cf = o.putArray("calculatedFields");
        p.calcFields.forEach(c -> cf.addObject().put("name", c.name).put("formula", c.formula));
        ArrayNode ci = o.putArray("calculatedItems");
        p.calcItems.forEach(c -> ci.addObject().put("field", c.field).put("name", c.name).put("formula", c.formula));
        return o.toString();
    }

    private static void axisJson(Pivot p, List<Axis> axis, ArrayNode out, boolean settings) {
        for (Axis a : axis) {
            ObjectNode f = out.addObject();
            f.put("name", p.fields.get(a.src));
            f.put("sourceIndex", a.src);
            f.put("caption", a.caption);
            f.put("showSubtotals", a.subtotals);
            Opts o = p.opts.get(a.src);
            if (!settings || o == null) {
                continue;
            }
            if (o.dateBy != null) {
                f.putObject("group").put("kind", "date").put("by", o.dateBy.get(o.dateBy.size() - 1));
            } else if (o.groupInterval != null) {
                f.putObject("group").put("kind", "numeric").put("start", o.groupStart).put("end", o.groupEnd)
                    .put("interval", o.groupInterval);
            }
            if (o.labelOp != null) {
                f.putObject("labelFilter").put("op", o.labelOp).put("value", o.labelValue);
            }
            if (o.valueOp != null) {
                f.putObject("valueFilter").put("dataField", o.valueData).put("op", o.valueOp)
                    .put("value1", o.value1).put("value2", o.value2);
            }
            if (o.topData != null) {
                f.putObject("topNFilter").put("dataField", o.topData).put("value", o.topValue)
                    .put("byPercent", o.topPercent).put("bottom", o.topBottom);
            }
            if (o.sortAscending != null) {
                f.putObject("sort").put("ascending", o.sortAscending).put("byValueDataField", o.sortData);
            }
        }
    }

    private static String displayName(Pivot p, Data d) {
        return d.customName != null ? d.customName
            : FUNCTION_LABELS.get(FUNCTIONS.indexOf(d.fn)) + " of " + p.fields.get(d.src);
    }

    // ---- Fields and layout ----

    /** Puts a source field on an axis ("row", "column", "page"), taking it off the others. */
    public static boolean nativePivotAddField(long handle, int sheet, int i, String field, String axisToken) {
        Pivot p = pivot(handle, sheet, i);
        List<Axis> target = p == null ? null : axis(p, axisToken);
        int src = p == null ? -1 : field(p, field);
        if (target == null || src < 0) {
            return false;
        }
        for (List<Axis> l : List.of(p.rows, p.columns, p.pages)) {
            l.removeIf(a -> a.src == src);
        }
        Axis a = new Axis();
        a.src = src;
        target.add(a);
        return true;
    }

    /** Adds a value field: (field, AggregateFunction token, custom name or null), the callers' order. */
    public static boolean nativePivotAddDataField(long handle, int sheet, int i, String field, String function,
            String customName) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        String fn = FUNCTIONS.stream().filter(f -> f.equalsIgnoreCase(function)).findFirst().orElse(null);
        if (src < 0 || fn == null) {
            return false;
        }
        Data d = new Data();
        d.src = src;
        d.fn = fn;
        d.customName = customName;
        p.data.add(d);
        return true;
    }

    /** Removes the field at {@code position} of an axis ("row", "column", "page", "data"). */
    public static boolean nativePivotRemoveField(long handle, int sheet, int i, String axisToken, int position) {
        Pivot p = pivot(handle, sheet, i);
        List<?> l = p == null ? null : "data".equals(axisToken) ? p.data : axis(p, axisToken);
        if (l == null || position < 0 || position >= l.size()) {
            return false;
        }
        l.remove(position);
        return true;
    }

    /** Moves a field within one axis ("row", "column", "data"). */
    public static boolean nativePivotMoveField(long handle, int sheet, int i, String axisToken, int from, int to) {
        Pivot p = pivot(handle, sheet, i);
        @SuppressWarnings("unchecked")
        List<Object> l = p == null ? null : (List<Object>) ("data".equals(axisToken) ? p.data : axis(p, axisToken));
        if (l == null || from < 0 || to < 0 || from >= l.size() || to >= l.size()) {
            return false;
        }
        l.add(to, l.remove(from));
        return true;
    }

    public static boolean nativePivotSetLayout(long handle, int sheet, int i, String layout) {
        Pivot p = pivot(handle, sheet, i);
        if (p == null || !List.of("compact", "outline", "tabular").contains(layout)) {
            return false;
        }
        p.layout = layout;
        return true;
    }

    public static boolean nativePivotSetGrandTotals(long handle, int sheet, int i, boolean row, boolean column) {
        Pivot p = pivot(handle, sheet, i);
        if (p == null) {
            return false;
        }
        p.grandRow = row;
        p.grandColumn = column;
        return true;
    }

    public static boolean nativePivotSetGrandTotalCaption(long handle, int sheet, int i, String caption) {
        Pivot p = pivot(handle, sheet, i);
        if (p == null) {
            return false;
        }
        p.grandCaption = caption;
        return true;
    }

    /** Shows or hides the subtotals of the field at {@code position} on the "row" or "column" axis. */
    public static boolean nativePivotSetFieldSubtotals(long handle, int sheet, int i, String axisToken, int position,
            boolean show) {
        Axis a = axisAt(handle, sheet, i, axisToken, position);
        if (a == null || "page".equals(axisToken)) {
            return false;
        }
        a.subtotals = show;
        return true;
    }

    /** Sets (null: clears) the caption of the field at {@code position} on an axis. */
    public static boolean nativePivotSetFieldCaption(long handle, int sheet, int i, String axisToken, int position,
            String caption) {
        Axis a = axisAt(handle, sheet, i, axisToken, position);
        if (a == null) {
            return false;
        }
        a.caption = caption;
        return true;
    }

    private static Axis axisAt(long handle, int sheet, int i, String axisToken, int position) {
        Pivot p = pivot(handle, sheet, i);
        List<Axis> l = p == null ? null : axis(p, axisToken);
        return l == null || position < 0 || position >= l.size() ? null : l.get(position);
    }

    public static boolean nativeSetPivotStyle(long handle, int sheet, int i, String name, boolean rowHeaders,
            boolean colHeaders, boolean rowStripes, boolean colStripes, boolean lastColumn) {
        Pivot p = pivot(handle, sheet, i);
        if (p == null) {
            return false;
        }
        if (name == null) {
            p.style = null;
            return true;
        }
        p.style = new Style();
        p.style.name = name;
        p.style.rowHeaders = rowHeaders;
        p.style.colHeaders = colHeaders;
        p.style.rowStripes = rowStripes;
        p.style.colStripes = colStripes;
        p.style.lastColumn = lastColumn;
        return true;
    }

    // ---- Filters and sorts ----

    /** Shows only the listed items of a field (the callers send the VISIBLE items); none clears it. */
    public static boolean nativeSetPivotItemFilter(long handle, int sheet, int i, String field, String[] visible) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        if (src < 0) {
            return false;
        }
        opts(p, src).visible = visible == null || visible.length == 0 ? null : new ArrayList<>(Arrays.asList(visible));
        return true;
    }

    /** The visible items of a field: the filter's list, else every item of the current source. */
    public static String[] nativePivotItemFilter(long handle, int sheet, int i, String field) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        if (src < 0) {
            return new String[0];
        }
        Opts o = p.opts.get(src);
        if (o != null && o.visible != null) {
            return o.visible.toArray(new String[0]);
        }
        Run run = Run.load(Book.of(handle), p, sheet);
        return run == null ? new String[0] : run.sorted(src, run.distinct(src, run.all)).toArray(new String[0]);
    }

    /** Selects one item of a page (filter-axis) field; null selects all. */
    public static boolean nativeSetPivotPageFilter(long handle, int sheet, int i, String field, String item) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        if (src < 0 || p.pages.stream().noneMatch(a -> a.src == src)) {
            return false;
        }
        opts(p, src).page = item;
        return true;
    }

    public static String nativePivotPageFilter(long handle, int sheet, int i, String field) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        Opts o = src < 0 ? null : p.opts.get(src);
        return o == null ? null : o.page;
    }

    /** Label filter on a row or column field; a null op clears it. */
    public static boolean nativeSetPivotLabelFilter(long handle, int sheet, int i, String field, String op,
            String value) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        if (!(src >= 0 && onRowsOrColumns(p, src))
                || op != null && (value == null || !List.of("beginsWith", "contains", "equals", "endsWith").contains(op))) {
            return false;
        }
        Opts o = opts(p, src);
        o.labelOp = op;
        o.labelValue = op == null ? null : value;
        return true;
    }

    /** Value filter on a row or column field by a data field's item totals; a null op clears it. */
    public static boolean nativeSetPivotValueFilter(long handle, int sheet, int i, String field, int dataField,
            String op, double value1, double value2) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        if (!(src >= 0 && onRowsOrColumns(p, src)) || op != null && (dataField < 0 || dataField >= dataCount(p)
                || !List.of("ge", "gt", "le", "lt", "eq", "ne", "between").contains(op))) {
            return false;
        }
        Opts o = opts(p, src);
        o.valueOp = op;
        o.valueData = dataField;
        o.value1 = value1;
        o.value2 = value2;
        return true;
    }

    /** Top or bottom N items (or N percent) of a row or column field; data field -1 clears it. */
    public static boolean nativeSetPivotTopNFilter(long handle, int sheet, int i, String field, int dataField,
            double value, boolean byPercent, boolean bottom) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        if (!(src >= 0 && onRowsOrColumns(p, src)) || dataField >= dataCount(p) || dataField >= 0 && !(value > 0)) {
            return false;
        }
        Opts o = opts(p, src);
        o.topData = dataField < 0 ? null : dataField;
        o.topValue = value;
        o.topPercent = byPercent;
        o.topBottom = bottom;
        return true;
    }

    /** Sorts a row or column field: order 1 ascending, 0 descending, -1 clear; by label or a data field. */
    public static boolean nativeSetPivotFieldSort(long handle, int sheet, int i, String field, int order,
            int byDataField) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        if (!(src >= 0 && onRowsOrColumns(p, src)) || byDataField >= dataCount(p)) {
            return false;
        }
        Opts o = opts(p, src);
        o.sortAscending = order < 0 ? null : order == 1;
        o.sortData = byDataField < 0 ? -1 : byDataField;
        return true;
    }

    /** Data fields and calculated fields: the value columns of the output. */
    private static int dataCount(Pivot p) {
        return p.data.size() + p.calcFields.size();
    }

    // ---- Show values as, calculated fields and items ----

    public static boolean nativeSetPivotShowDataAs(long handle, int sheet, int i, int dataField, String token,
            String baseField, String baseItem) {
        Pivot p = pivot(handle, sheet, i);
        if (p == null || dataField < 0 || dataField >= p.data.size() || !SHOW_AS.contains(token)
                || baseField != null && field(p, baseField) < 0) {
            return false;
        }
        Data d = p.data.get(dataField);
        boolean normal = token.equals("normal");
        d.showAs = normal ? null : token;
        d.baseField = normal ? null : baseField;
        d.baseItem = normal ? null : baseItem;
        return true;
    }

    /** Adds a calculated field over the source fields' sums, e.g. "Revenue - Cost"; false if bad. */
    public static boolean nativePivotAddCalculatedField(long handle, int sheet, int i, String name, String formula) {
        Pivot p = pivot(handle, sheet, i);
        if (p == null || name == null || name.isBlank() || field(p, name) >= 0 || calc(p.calcFields, null, name) != null
                || evaluate(Book.of(handle), sheet, formula, n -> field(p, n) >= 0 ? 1.0 : null) == null) {
            return false;
        }
        p.calcFields.add(newCalc(null, name, formula));
        return true;
    }

    public static boolean nativePivotRemoveCalculatedField(long handle, int sheet, int i, String name) {
        Pivot p = pivot(handle, sheet, i);
        return p != null && p.calcFields.remove(calc(p.calcFields, null, name));
    }

    /** Adds a calculated item of a field over its other items, e.g. "East + West"; false if bad. */
    public static boolean nativePivotAddCalculatedItem(long handle, int sheet, int i, String field, String name,
            String formula) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        Run run = src < 0 ? null : Run.load(Book.of(handle), p, sheet);
        if (run == null || name == null || name.isBlank() || calc(p.calcItems, p.fields.get(src), name) != null) {
            return false;
        }
        List<String> items = run.distinct(src, run.all);
        if (items.stream().anyMatch(name::equalsIgnoreCase) || evaluate(Book.of(handle), sheet, formula,
                n -> items.stream().anyMatch(n::equalsIgnoreCase) ? 1.0 : null) == null) {
            return false;
        }
        p.calcItems.add(newCalc(p.fields.get(src), name, formula));
        return true;
    }

    public static boolean nativePivotRemoveCalculatedItem(long handle, int sheet, int i, String field, String name) {
        Pivot p = pivot(handle, sheet, i);
        return p != null && field != null && p.calcItems.remove(calc(p.calcItems, field, name));
    }

    private static Calc newCalc(String field, String name, String formula) {
        Calc c = new Calc();
        c.field = field;
        c.name = name;
        c.formula = CoreNatives.stripEquals(formula);
        return c;
    }

    private static Calc calc(List<Calc> l, String field, String name) {
        for (Calc c : l) {
            if (c.name.equalsIgnoreCase(name) && (field == null || field.equalsIgnoreCase(c.field))) {
                return c;
            }
        }
        return null;
    }

    /**
     * Evaluates a pivot formula: each name (bare, or quoted as 'two words') is replaced by
     * {@code values}' number for it. Null when the formula does not parse, names an unknown
     * name or gives no number.
     */
    private static Double evaluate(Book book, int sheet, String formula, Function<String, Double> values) {
        if (formula == null) {
            return null;
        }
        String f = CoreNatives.stripEquals(formula);
        StringBuilder out = new StringBuilder();
        int n = f.length();
        for (int k = 0; k < n; ) {
            char ch = f.charAt(k);
            int start = k;
            String name = null;
            if (ch == '"') {
                for (k++; k < n && f.charAt(k) != '"'; k++) { }
                out.append(f, start, Math.min(++k, n));
                continue;
            } else if (ch == '\'') {
                StringBuilder q = new StringBuilder();
                for (k++; k < n; k++) {
                    if (f.charAt(k) == '\'') {
                        if (k + 1 < n && f.charAt(k + 1) == '\'') {
                            k++;
                        } else {
                            break;
                        }
                    }
                    q.append(f.charAt(k));
                }
                k++;
                name = q.toString();
            } else if (Character.isLetter(ch) || ch == '_') {
                while (k < n && (Character.isLetterOrDigit(f.charAt(k)) || f.charAt(k) == '_' || f.charAt(k) == '.')) {
                    k++;
                }
                int next = k;
                while (next < n && f.charAt(next) == ' ') {
                    next++;
                }
                if (next < n && f.charAt(next) == '(') {
                    out.append(f, start, k);
                    continue;
                }
                name = f.substring(start, k);
            } else if (Character.isDigit(ch) || ch == '.') {
                while (k < n && (Character.isDigit(f.charAt(k)) || f.charAt(k) == '.')) {
                    k++;
                }
                if (k < n && (f.charAt(k) == 'e' || f.charAt(k) == 'E')) {
                    k++;
                    while (k < n && (Character.isDigit(f.charAt(k)) || f.charAt(k) == '+' || f.charAt(k) == '-')) {
                        k++;
                    }
                }
                out.append(f, start, k);
                continue;
            } else {
                out.append(ch);
                k++;
                continue;
            }
            Double v = values.apply(name);
            if (v == null) {
                return null;
            }
            out.append('(').append(v.isNaN() ? "0" : Double.toString(v)).append(')');
        }
        try {
            ValueEval v = CoreNatives.evaluateText(book, sheet, out.toString());
            return v instanceof NumberEval num ? num.getNumberValue() : null;
        } catch (RuntimeException e) {
            return null; // does not parse, or names a function the evaluator lacks
        }
    }

    // ---- Groups ----

    /** Groups a field's date serials by the comma list of levels, coarse to fine, e.g. "years,months". */
    public static boolean nativePivotGroupFieldDate(long handle, int sheet, int i, String field, String levels) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        List<String> by = levels == null ? List.of() : Arrays.asList(levels.split(","));
        if (src < 0 || by.isEmpty() || !DATE_LEVELS.containsAll(by)) {
            return false;
        }
        Opts o = opts(p, src);
        o.dateBy = new ArrayList<>(by);
        o.groupStart = o.groupEnd = o.groupInterval = null;
        return true;
    }

    /** Groups a field's numbers into ranges of {@code interval} from {@code start} to {@code end}. */
    public static boolean nativePivotGroupFieldNumeric(long handle, int sheet, int i, String field, double start,
            double end, double interval) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        if (src < 0 || !(interval > 0) || !(end > start)) {
            return false;
        }
        Opts o = opts(p, src);
        o.dateBy = null;
        o.groupStart = start;
        o.groupEnd = end;
        o.groupInterval = interval;
        return true;
    }

    /** Removes a field's group; false when the field is unknown or not grouped. */
    public static boolean nativePivotUngroupField(long handle, int sheet, int i, String field) {
        Pivot p = pivot(handle, sheet, i);
        int src = p == null ? -1 : field(p, field);
        Opts o = src < 0 ? null : p.opts.get(src);
        if (o == null || o.dateBy == null && o.groupInterval == null) {
            return false;
        }
        o.dateBy = null;
        o.groupStart = o.groupEnd = o.groupInterval = null;
        return true;
    }

    // ---- Refresh ----

    /**
     * Recomputes pivot {@code i} from its source and writes the output at its location; returns
     * the number of cells written, or -1 when the source can't be resolved (e.g. its sheet is gone).
     */
    public static int nativePivotRefresh(long handle, int sheet, int i) {
        Book book = Book.of(handle);
        Pivot p = pivot(handle, sheet, i);
        if (p == null) {
            return -1;
        }
        Run run = Run.load(book, p, sheet);
        if (run == null) {
            return -1;
        }
        p.fields = headers(book, p);
        XSSFSheet s = book.sheet(sheet);
        CellReference at = new CellReference(p.location);
        for (int r = 0; r < p.outRows; r++) {
            XSSFRow row = s.getRow(at.getRow() + r);
            for (int c = 0; row != null && c < p.outColumns; c++) {
                XSSFCell cell = row.getCell(at.getCol() + c);
                if (cell != null) {
                    CoreNatives.clearContent(cell);
                }
            }
        }
        Map<Long, Object> grid = run.render();
        int rows = 0;
        int cols = 0;
        for (Map.Entry<Long, Object> e : grid.entrySet()) {
            int r = (int) (e.getKey() >> 20);
            int c = (int) (e.getKey() & 0xFFFFF);
            XSSFCell cell = CoreNatives.cell(s, at.getRow() + r, at.getCol() + c);
            if (e.getValue() instanceof Double d) {
                CoreNatives.writeValue(cell, (byte) 1, d, null);
            } else {
                CoreNatives.writeValue(cell, (byte) 2, 0, (String) e.getValue());
            }
            rows = Math.max(rows, r + 1);
            cols = Math.max(cols, c + 1);
        }
        p.outRows = rows;
        p.outColumns = cols;
        book.changed();
        return grid.size();
    }

    /** The header texts of the source's first row (blank ones named ColumnN); the old ones if unresolvable. */
    private static List<String> headers(Book book, Pivot p) {
        int idx = book.sheetIndexOfId(p.sourceSheet);
        if (idx < 0) {
            return p.fields;
        }
        AreaReference a = new AreaReference(p.sourceArea, SpreadsheetVersion.EXCEL2007);
        XSSFRow row = book.sheet(idx).getRow(a.getFirstCell().getRow());
        DataFormatter fmt = new DataFormatter(book.locale());
        List<String> out = new ArrayList<>();
        for (int c = a.getFirstCell().getCol(); c <= a.getLastCell().getCol(); c++) {
            XSSFCell cell = row == null ? null : row.getCell(c);
            String h = cell == null ? "" : fmt.formatCellValue(cell, book.evaluator()).trim();
            out.add(h.isEmpty() ? "Column" + (out.size() + 1) : h);
        }
        return out;
    }

    /** One source row: tagged values, and each field's item label (after grouping). */
    private record Rec(byte[] tags, double[] nums, String[] labels) {}

    /** One line of an axis: its item key, whether it carries values, and the labels it writes. */
    private record Line(List<String> key, boolean values, Map<Integer, String> labels) {}

    /** One refresh (or item listing): the pivot over the current source rows. */
    private static final class Run {
        final Book book;
        final Pivot p;
        final int sheet;
        final List<Rec> all = new ArrayList<>();
        List<Rec> recs;
        final List<Map<String, Object>> sortKeys = new ArrayList<>();
        final Map<String, Double> memo = new HashMap<>();
        /** Item order at each axis node: "r" or "c", level and key prefix. */
        final Map<String, List<String>> order = new HashMap<>();
        int[] rows;
        int[] cols;

        private Run(Book book, Pivot p, int sheet) {
            this.book = book;
            this.p = p;
            this.sheet = sheet;
        }

        /** Reads the source rows, or null when the source sheet is gone or the area is bad. */
        static Run load(Book book, Pivot p, int sheet) {
            int idx = book.sheetIndexOfId(p.sourceSheet);
            if (idx < 0) {
                return null;
            }
            Run run = new Run(book, p, sheet);
            AreaReference a;
            try {
                a = new AreaReference(p.sourceArea, SpreadsheetVersion.EXCEL2007);
            } catch (RuntimeException e) {
                return null;
            }
            XSSFSheet s = book.sheet(idx);
            int c1 = a.getFirstCell().getCol();
            int n = a.getLastCell().getCol() - c1 + 1;
            DataFormatter fmt = new DataFormatter(book.locale());
            for (int f = 0; f < n; f++) {
                run.sortKeys.add(new HashMap<>());
            }
            for (int r = a.getFirstCell().getRow() + 1; r <= a.getLastCell().getRow(); r++) {
                XSSFRow row = s.getRow(r);
                Rec rec = new Rec(new byte[n], new double[n], new String[n]);
                String[] strs = new String[n];
                for (int f = 0; f < n; f++) {
                    XSSFCell cell = row == null ? null : row.getCell(c1 + f);
                    CoreNatives.readValue(book, cell, f, rec.tags, rec.nums, strs);
                    String text = rec.tags[f] == 0 ? null : fmt.formatCellValue(cell, book.evaluator());
                    rec.labels[f] = run.label(f, rec.tags[f], rec.nums[f], text);
                }
                run.all.add(rec);
            }
            run.recs = run.all;
            return run;
        }

        /** A value's item label in field f, grouped per the field's settings; records its sort key. */
        String label(int f, byte tag, double num, String text) {
            Opts o = p.opts.get(f);
            String label;
            Object key;
            if (tag == 1 && o != null && o.dateBy != null) {
                LocalDateTime t = DateUtil.getLocalDateTime(num, book.wb.isDate1904());
                Locale loc = book.locale();
                int[] parts = {t.getYear(), (t.getMonthValue() + 2) / 3, t.getMonthValue(), t.getDayOfMonth(),
                    t.getHour(), t.getMinute(), t.getSecond()};
                List<String> words = new ArrayList<>();
                double k = 0;
                for (String level : o.dateBy) {
                    int li = DATE_LEVELS.indexOf(level);
                    k = k * DATE_BASE[li] + parts[li];
                    words.add(switch (level) {
                        case "quarters" -> "Qtr" + parts[1];
                        case "months" -> t.getMonth().getDisplayName(TextStyle.SHORT, loc);
                        case "days" -> o.dateBy.contains("months") ? String.valueOf(parts[3])
                            : parts[3] + "-" + t.getMonth().getDisplayName(TextStyle.SHORT, loc);
                        case "hours" -> String.format("%02d", parts[4]);
                        case "minutes" -> String.format(":%02d", parts[5]);
                        case "seconds" -> String.format(":%02d", parts[6]);
                        default -> String.valueOf(parts[0]);
                    });
                }
                label = String.join(" ", words);
                key = k;
            } else if (tag == 1 && o != null && o.groupInterval != null) {
                double lo = Math.floor((num - o.groupStart) / o.groupInterval) * o.groupInterval + o.groupStart;
                boolean whole = lo == Math.rint(lo) && o.groupInterval == Math.rint(o.groupInterval);
                lo -= lo == o.groupEnd && !whole ? o.groupInterval : 0;
                if (num < o.groupStart) {
                    label = "<" + fmtNum(o.groupStart);
                    key = Double.NEGATIVE_INFINITY;
                } else if (num > o.groupEnd) {
                    label = ">" + fmtNum(o.groupEnd);
                    key = Double.POSITIVE_INFINITY;
                } else {
                    label = fmtNum(lo) + "-" + fmtNum(whole ? lo + o.groupInterval - 1 : lo + o.groupInterval);
                    key = lo;
                }
            } else {
                label = tag == 0 ? "(blank)" : text;
                key = tag == 1 ? (Object) num : label.toLowerCase();
            }
            sortKeys.get(f).putIfAbsent(label, key);
            return label;
        }

        /** The distinct item labels of field f among {@code rs}, in first-seen order. */
        List<String> distinct(int f, List<Rec> rs) {
            LinkedHashMap<String, Boolean> seen = new LinkedHashMap<>();
            rs.forEach(r -> seen.put(r.labels[f], true));
            return new ArrayList<>(seen.keySet());
        }

        /** Items in the default order: numbers, then text (case-insensitive), then blanks. */
        List<String> sorted(int f, List<String> items) {
            Map<String, Object> keys = sortKeys.get(f);
            items.sort(Comparator.comparing((String s) -> "(blank)".equals(s) ? 2 : keys.get(s) instanceof Double ? 0 : 1)
                .thenComparing((a, b) -> {
                    Object x = keys.get(a);
                    Object y = keys.get(b);
                    return x instanceof Double dx && y instanceof Double dy ? Double.compare(dx, dy)
                        : String.valueOf(x).compareTo(String.valueOf(y));
                }));
            return items;
        }

        // ---- Filters ----

        /** Applies the page, item, label, value and top-N filters to the records. */
        void filter() {
            List<Rec> rs = new ArrayList<>(all);
            for (Axis a : p.pages) {
                Opts o = p.opts.get(a.src);
                if (o != null && o.page != null) {
                    rs.removeIf(r -> !r.labels[a.src].equalsIgnoreCase(o.page));
                }
            }
            p.opts.forEach((f, o) -> {
                if (o.visible != null && f < sortKeys.size()) {
                    rs.removeIf(r -> o.visible.stream().noneMatch(r.labels[f]::equalsIgnoreCase));
                }
            });
            for (int f : axisFields()) {
                Opts o = p.opts.get(f);
                if (o != null && o.labelOp != null) {
                    String v = o.labelValue.toLowerCase();
                    rs.removeIf(r -> {
                        String l = r.labels[f].toLowerCase();
                        return !switch (o.labelOp) {
                            case "beginsWith" -> l.startsWith(v);
                            case "endsWith" -> l.endsWith(v);
                            case "contains" -> l.contains(v);
                            default -> l.equals(v);
                        };
                    });
                }
            }
            recs = rs;
            for (int f : axisFields()) {
                Opts o = p.opts.get(f);
                if (o != null && o.valueOp != null && o.valueData < dataCount(p)) {
                    Map<String, Double> totals = totals(f, o.valueData);
                    keep(f, totals.keySet().stream().filter(item -> test(o, totals.get(item))).toList());
                }
                if (o != null && o.topData != null && o.topData < dataCount(p)) {
                    Map<String, Double> totals = totals(f, o.topData);
                    List<String> keep = new ArrayList<>(totals.keySet());
                    keep.removeIf(item -> totals.get(item) == null);
                    keep.sort(Comparator.comparing(totals::get));
                    if (!o.topBottom) {
                        Collections.reverse(keep);
                    }
                    int take = (int) Math.min(keep.size(), Math.round(o.topValue));
                    if (o.topPercent) {
                        double all = keep.stream().mapToDouble(totals::get).sum();
                        double sum = 0;
                        for (take = 0; take < keep.size() && sum < all * o.topValue / 100; take++) {
                            sum += totals.get(keep.get(take));
                        }
                    }
                    keep(f, keep.subList(0, take));
                }
            }
            memo.clear();
        }

        /** Each item's total of value column d in field f, over the records kept so far. */
        private Map<String, Double> totals(int f, int d) {
            Map<String, Double> totals = new LinkedHashMap<>();
            for (String item : distinct(f, recs)) {
                totals.put(item, aggregate(d, recs.stream().filter(r -> r.labels[f].equals(item)).toList()));
            }
            return totals;
        }

        /** Keeps the records whose item in field f is one of {@code items}. */
        private void keep(int f, List<String> items) {
            Set<String> kept = Set.copyOf(items);
            recs = recs.stream().filter(r -> kept.contains(r.labels[f])).toList();
        }

        private static boolean test(Opts o, Double v) {
            if (v == null) {
                return false;
            }
            return switch (o.valueOp) {
                case "ge" -> v >= o.value1;
                case "gt" -> v > o.value1;
                case "le" -> v <= o.value1;
                case "lt" -> v < o.value1;
                case "eq" -> v == o.value1;
                case "ne" -> v != o.value1;
                default -> v >= Math.min(o.value1, o.value2) && v <= Math.max(o.value1, o.value2);
            };
        }

        private int[] axisFields() {
            return java.util.stream.Stream.concat(p.rows.stream(), p.columns.stream()).mapToInt(a -> a.src).toArray();
        }

        // ---- Values ----

        /** Data field (or, past the data fields, calculated field) {@code d} over the records {@code rs}. */
        Double aggregate(int d, List<Rec> rs) {
            if (rs.isEmpty()) {
                return null;
            }
            if (d >= p.data.size()) {
                Calc c = p.calcFields.get(d - p.data.size());
                return evaluate(book, sheet, c.formula, n -> {
                    int f = field(p, n);
                    return f < 0 ? null : rs.stream().filter(r -> r.tags[f] == 1).mapToDouble(r -> r.nums[f]).sum();
                });
            }
            Data df = p.data.get(d);
            int f = df.src;
            if (df.fn.equals("count")) {
                return (double) rs.stream().filter(r -> r.tags[f] != 0).count();
            }
            double[] xs = rs.stream().filter(r -> r.tags[f] == 1).mapToDouble(r -> r.nums[f]).toArray();
            int n = xs.length;
            double sum = Arrays.stream(xs).sum();
            double mean = n == 0 ? 0 : sum / n;
            double ss = Arrays.stream(xs).map(x -> (x - mean) * (x - mean)).sum();
            return switch (df.fn) {
                case "countNums" -> (double) n;
                case "average" -> n == 0 ? null : mean;
                case "max" -> n == 0 ? 0.0 : Arrays.stream(xs).max().getAsDouble();
                case "min" -> n == 0 ? 0.0 : Arrays.stream(xs).min().getAsDouble();
                case "product" -> n == 0 ? 0.0 : Arrays.stream(xs).reduce(1, (a, b) -> a * b);
                case "stdDev" -> n < 2 ? null : Math.sqrt(ss / (n - 1));
                case "stdDevp" -> n < 1 ? null : Math.sqrt(ss / n);
                case "var" -> n < 2 ? null : ss / (n - 1);
                case "varp" -> n < 1 ? null : ss / n;
                default -> sum;
            };
        }

        /** The aggregate of value column d at a row key and column key (item prefixes). */
        Double value(int d, List<String> rk, List<String> ck) {
            String mk = d + "\u0001" + String.join("\u0002", rk) + "\u0001" + String.join("\u0002", ck);
            if (memo.containsKey(mk)) {
                return memo.get(mk);
            }
            Double v = null;
            boolean calcItem = false;
            for (int side = 0; side < 2 && !calcItem; side++) {
                List<String> key = side == 0 ? rk : ck;
                int[] fields = side == 0 ? rows : cols;
                for (int l = 0; l < key.size() && !calcItem; l++) {
                    Calc c = calc(p.calcItems, p.fields.get(fields[l]), key.get(l));
                    if (c != null) {
                        calcItem = true;
                        int level = l;
                        boolean row = side == 0;
                        v = evaluate(book, sheet, c.formula, item -> {
                            List<String> other = new ArrayList<>(row ? rk : ck);
                            other.set(level, match(fields[level], item));
                            Double x = row ? value(d, other, ck) : value(d, rk, other);
                            return x == null ? 0.0 : x;
                        });
                    }
                }
            }
            if (!calcItem) {
                v = aggregate(d, recs.stream().filter(r -> matches(r, rk, rows) && matches(r, ck, cols)).toList());
            }
            memo.put(mk, v);
            return v;
        }

        /** The item label of field f that {@code name} names (case-insensitive), else the name. */
        private String match(int f, String name) {
            return sortKeys.get(f).keySet().stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
        }

        private static boolean matches(Rec r, List<String> key, int[] fields) {
            for (int l = 0; l < key.size(); l++) {
                if (!r.labels[fields[l]].equals(key.get(l))) {
                    return false;
                }
            }
            return true;
        }

        /** The value shown for value column d, per its "show values as" setting. */
        Double shown(int d, List<String> rk, List<String> ck) {
            Double v = value(d, rk, ck);
            String as = d < p.data.size() ? p.data.get(d).showAs : null;
            if (v == null || as == null) {
                return v;
            }
            Data df = p.data.get(d);
            switch (as) {
                case "percentOfTotal": return ratio(v, value(d, List.of(), List.of()));
                case "percentOfRow": return ratio(v, value(d, rk, List.of()));
                case "percentOfCol": return ratio(v, value(d, List.of(), ck));
                case "index": {
                    Double rt = value(d, rk, List.of());
                    Double ct = value(d, List.of(), ck);
                    Double gt = value(d, List.of(), List.of());
                    return rt == null || ct == null || gt == null ? null : ratio(v * gt, rt * ct);
                }
                default: break;
            }
            // The rest work along a base field: its level on the row (else column) axis.
            int bf = df.baseField != null ? field(p, df.baseField)
                : rows.length > 0 ? rows[rows.length - 1] : cols.length > 0 ? cols[cols.length - 1] : -1;
            boolean row = indexOf(rows, bf) >= 0;
            int level = row ? indexOf(rows, bf) : indexOf(cols, bf);
            List<String> key = row ? rk : ck;
            if (as.equals("percentOfParent") && level >= 0) {
                return level >= key.size() ? 1.0
                    : ratio(v, row ? value(d, rk.subList(0, level), ck) : value(d, rk, ck.subList(0, level)));
            }
            if (level < 0 || level >= key.size()) {
                return null;
            }
            List<String> siblings = order.getOrDefault((row ? "r" : "c") + level + key.subList(0, level), List.of());
            Function<String, Double> at = item -> {
                List<String> other = new ArrayList<>(key);
                other.set(level, item);
                return row ? value(d, other, ck) : value(d, rk, other);
            };
            switch (as) {
                case "difference":
                case "percentDiff": {
                    String base = df.baseItem == null ? null : match(bf, df.baseItem);
                    Double b = base == null ? null : at.apply(base);
                    if (b == null || base.equals(key.get(level))) {
                        return null;
                    }
                    return as.equals("difference") ? v - b : ratio(v - b, b);
                }
                case "runTotal": {
                    double sum = 0;
                    for (String item : siblings) {
                        Double x = at.apply(item);
                        sum += x == null ? 0 : x;
                        if (item.equals(key.get(level))) {
                            break;
                        }
                    }
                    return sum;
                }
                default: {
                    int rank = 1;
                    for (String item : siblings) {
                        Double x = at.apply(item);
                        if (x != null && (as.equals("rankAscending") ? x < v : x > v)) {
                            rank++;
                        }
                    }
                    return (double) rank;
                }
            }
        }

        private static Double ratio(double a, Double b) {
            return b == null || b == 0 ? null : a / b;
        }

        private static int indexOf(int[] a, int x) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] == x) {
                    return i;
                }
            }
            return -1;
        }

        // ---- Axes ----

        /** The items under a key prefix at a level of an axis: filtered, with calculated items, sorted. */
        List<String> items(boolean row, int level, List<String> prefix) {
            int[] fields = row ? rows : cols;
            int f = fields[level];
            List<String> plain = sorted(f, distinct(f, recs.stream().filter(r -> matches(r, prefix, fields)).toList()));
            Opts o = p.opts.get(f);
            if (o != null && o.sortAscending != null) {
                if (o.sortData >= 0 && o.sortData < dataCount(p)) {
                    Map<String, Double> by = new HashMap<>();
                    for (String item : plain) {
                        List<String> key = new ArrayList<>(prefix);
                        key.add(item);
                        Double v = row ? value(o.sortData, key, List.of()) : value(o.sortData, List.of(), key);
                        by.put(item, v == null ? Double.NEGATIVE_INFINITY : v);
                    }
                    plain.sort(Comparator.comparing(by::get));
                }
                if (!o.sortAscending) {
                    Collections.reverse(plain);
                }
            }
            for (Calc c : p.calcItems) {
                if (c.field.equalsIgnoreCase(p.fields.get(f))
                        && (o == null || o.visible == null || o.visible.stream().anyMatch(c.name::equalsIgnoreCase))) {
                    plain.add(c.name);
                }
            }
            order.put((row ? "r" : "c") + level + prefix, plain);
            return plain;
        }

        /**
         * The lines of an axis. Rows in compact and outline form put each parent item on its own
         * line (with its subtotals when shown); tabular rows and columns put a parent's label on
         * its first child line and add an "X Total" line after the group when subtotals are shown.
         */
        void walk(boolean row, int level, List<String> prefix, Map<Integer, String> pending, List<Line> out) {
            int[] fields = row ? rows : cols;
            List<Axis> axes = row ? p.rows : p.columns;
            boolean parentLines = row && !p.layout.equals("tabular");
            int at = row && p.layout.equals("compact") ? 0 : level;
            for (String item : items(row, level, prefix)) {
                List<String> key = new ArrayList<>(prefix);
                key.add(item);
                pending.put(at, item);
                if (level == fields.length - 1 || parentLines) {
                    boolean leaf = level == fields.length - 1;
                    out.add(new Line(key, leaf || axes.get(level).subtotals, new TreeMap<>(pending)));
                    pending.clear();
                }
                if (level < fields.length - 1) {
                    walk(row, level + 1, key, pending, out);
                    if (!parentLines && axes.get(level).subtotals) {
                        out.add(new Line(key, true, new TreeMap<>(Map.of(at, item + " Total"))));
                    }
                }
            }
        }

        List<Line> lines(boolean row) {
            int n = row ? rows.length : cols.length;
            List<Line> out = new ArrayList<>();
            if (n == 0) {
                out.add(new Line(List.of(), true, Map.of()));
                return out;
            }
            walk(row, 0, List.of(), new TreeMap<>(), out);
            if (row ? p.grandRow : p.grandColumn) {
                out.add(new Line(List.of(), true, Map.of(0, p.grandCaption != null ? p.grandCaption : "Grand Total")));
            }
            return out;
        }

        // ---- Output ----

        /** The output cells, by (row &lt;&lt; 20 | column) from the location: Double or String. */
        Map<Long, Object> render() {
            rows = p.rows.stream().mapToInt(a -> a.src).toArray();
            cols = p.columns.stream().mapToInt(a -> a.src).toArray();
            filter();
            Map<Long, Object> g = new TreeMap<>();
            int top = 0;
            for (Axis a : p.pages) {
                Opts o = p.opts.get(a.src);
                put(g, top, 0, caption(a));
                put(g, top++, 1, o == null || o.page == null ? "(All)" : o.page);
            }
            top += p.pages.isEmpty() ? 0 : 1;
            int nd = dataCount(p);
            int nv = Math.max(nd, cols.length > 0 ? 1 : 0);
            boolean compact = p.layout.equals("compact");
            int labelCols = rows.length == 0 ? 0 : compact ? 1 : rows.length;
            List<Line> rowLines = lines(true);
            List<Line> colLines = lines(false);
            int head = cols.length > 0 ? 1 + cols.length + (nd > 1 ? 1 : 0) : 1;
            int first = top;
            if (cols.length > 0) {
                put(g, top, 0, nd == 1 ? dataName(0) : null);
                if (labelCols > 0) {
                    put(g, top, labelCols, "Column Labels");
                }
            }
            int last = top + head - 1;
            for (int l = 0; l < labelCols; l++) {
                put(g, last, l, compact ? "Row Labels" : caption(p.rows.get(l)));
            }
            for (int j = 0; j < colLines.size(); j++) {
                Line cl = colLines.get(j);
                int c0 = labelCols + j * nv;
                cl.labels.forEach((lvl, text) -> put(g, first + 1 + lvl, c0, text));
                for (int d = 0; nd > 1 && d < nd; d++) {
                    put(g, last, c0 + d, dataName(d));
                }
                if (cols.length == 0 && nd == 1) {
                    put(g, last, c0, dataName(0));
                }
            }
            for (int i = 0; i < rowLines.size(); i++) {
                Line rl = rowLines.get(i);
                int r = last + 1 + i;
                rl.labels.forEach((lvl, text) -> put(g, r, lvl, text));
                for (int j = 0; rl.values && j < colLines.size(); j++) {
                    for (int d = 0; d < nd; d++) {
                        put(g, r, labelCols + j * nv + d, shown(d, rl.key, colLines.get(j).key));
                    }
                }
            }
            return g;
        }

        private String dataName(int d) {
            return d < p.data.size() ? displayName(p, p.data.get(d)) : p.calcFields.get(d - p.data.size()).name;
        }

        private String caption(Axis a) {
            return a.caption != null ? a.caption : p.fields.get(a.src);
        }

        private static void put(Map<Long, Object> g, int r, int c, Object v) {
            if (v != null) {
                g.put(((long) r << 20) | c, v);
            }
        }
    }

    private static String fmtNum(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }
}
