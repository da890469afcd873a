package io.obrifen.axyra.stub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import io.obrifen.axyra.sheets.AxyraException;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.SheetNameFormatter;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.XDDFSolidFillProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.Grouping;
import org.apache.poi.xddf.usermodel.chart.RadarStyle;
import org.apache.poi.xddf.usermodel.chart.ScatterStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFRadarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFScatterChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTDrawing;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTTwoCellAnchor;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine (tests and the example only), charts part: worksheet charts, pivot
 * charts, chart sheets, the chart PNG renderer (plain Java2D), sparklines, slicers and timelines.
 * POI's API creates none of the chart sheets, sparklines, slicers or timelines and does not carry
 * every chart property, so all of them live in the stand-in's own {@link Model}, saved with the file
 * and read back on open. A chart is kept as the CHART map the callers send (Chart.toJson); before
 * each write, the worksheet charts of the plain types are also written as real XDDF chart parts.
 */
public final class ChartNatives {

    /** The model key in the book. */
    private static final String KEY = "charts";
    private static final String[] TITLES = {"title", "categoryAxisTitle", "valueAxisTitle"};
    /** One-shot markers ChartView sends on a series, each with the key it clears. */
    private static final String[] CLEARS = {"clearTrendlines", "trendlines", "clearErrorBars", "errorBars",
        "clearDataLabels", "dataLabels"};
    private static final List<String> SPARK_KINDS = List.of("line", "column", "winLoss");
    private static final Color[] PALETTE = {new Color(0x4472C4), new Color(0xED7D31), new Color(0xA5A5A5),
        new Color(0xFFC000), new Color(0x5B9BD5), new Color(0x70AD47)};

    private ChartNatives() {}

    /** The stand-in's own model of everything in this area. */
    public static final class Model {
        /** Worksheet charts (CHART maps, in index order) by stable sheet id. */
        public Map<Long, List<Map<String, Object>>> charts = new LinkedHashMap<>();
        /** Sparkline groups (the group-info maps, in index order) by stable sheet id. */
        public Map<Long, List<Map<String, Object>>> sparklines = new LinkedHashMap<>();
        /** Chart sheets, in their own index space: {name, chart}. */
        public List<Map<String, Object>> chartSheets = new ArrayList<>();
        /** Slicers: the SLICER keys, with sheetId in place of sheetIndex. */
        public List<Map<String, Object>> slicers = new ArrayList<>();
        /** Timelines: the timeline keys, with sheetId in place of sheetIndex, plus start and end. */
        public List<Map<String, Object>> timelines = new ArrayList<>();
        /** The chart parts last written for the charts, by stable sheet id, replaced on every write. */
        public Map<Long, List<String>> parts = new LinkedHashMap<>();
    }

    /** The book's model, its chart parts written before every write. */
    private static Model model(Book book) {
        book.writeHooks.putIfAbsent(KEY, () -> writeParts(book));
        return book.model(KEY, Model.class, Model::new);
    }

    private static List<Map<String, Object>> charts(Book book, int sheet) {
        return model(book).charts.computeIfAbsent(book.sheetId(sheet), k -> new ArrayList<>());
    }

    // ---- Worksheet charts ----

    public static void nativeAddChart(long handle, int sheet, String json) {
        charts(Book.of(handle), sheet).add(chart(json, null));
    }

    public static int nativeAddPivotChart(long handle, int sheet, int pivot, String type, int r1, int c1, int r2,
            int c2) {
        Book book = Book.of(handle);
        XSSFSheet s = book.sheet(sheet);
        String name = PivotNatives.nativePivotName(handle, sheet, pivot);
        String location = PivotNatives.nativePivotLocation(handle, sheet, pivot);
        if (name == null) {
            return -1;
        }
        Map<String, Object> c = new LinkedHashMap<>();
        if (type != null) {
            c.put("type", type);
        }
        c.put("fromRow", r1);
        c.put("fromCol", c1);
        c.put("toRow", r2);
        c.put("toCol", c2);
        c.put("series", pivotSeries(book, s, new CellReference(location)));
        c.put("pivotSource", SheetNameFormatter.format(s.getSheetName()) + "!" + name);
        List<Map<String, Object>> list = charts(book, sheet);
        list.add(c);
        return list.size() - 1;
    }

    public static int nativeChartCount(long handle, int sheet) {
        return charts(Book.of(handle), sheet).size();
    }

    public static String nativeChartAt(long handle, int sheet, int i) {
        List<Map<String, Object>> list = charts(Book.of(handle), sheet);
        return i < 0 || i >= list.size() ? null : json(list.get(i));
    }

    public static void nativeUpdateChart(long handle, int sheet, int i, String json) {
        List<Map<String, Object>> list = charts(Book.of(handle), sheet);
        check(i, list.size(), "chart");
        list.set(i, chart(json, list.get(i).get("pivotSource")));
    }

    public static boolean nativeRemoveChart(long handle, int sheet, int i) {
        List<Map<String, Object>> list = charts(Book.of(handle), sheet);
        if (i < 0 || i >= list.size()) {
            return false;
        }
        list.remove(i);
        return true;
    }

    public static void nativeClearCharts(long handle, int sheet) {
        charts(Book.of(handle), sheet).clear();
    }

    /**
     * A CHART map as stored: empty titles are none, the clear markers are applied and dropped, and
     * pivotSource is only the engine's own.
     */
    private static Map<String, Object> chart(String json, Object pivotSource) {
        Map<String, Object> m = parse(json, "chart");
        for (String k : TITLES) {
            if (m.get(k) == null || "".equals(m.get(k))) {
                m.remove(k);
            }
        }
        m.remove("pivotSource");
        if (pivotSource != null) {
            m.put("pivotSource", pivotSource);
        }
        for (Map<?, ?> s : maps(m.get("series"))) {
            for (int k = 0; k < CLEARS.length; k += 2) {
                if (Boolean.TRUE.equals(s.remove(CLEARS[k]))) {
                    s.remove(CLEARS[k + 1]);
                }
            }
        }
        return m;
    }

    /**
     * Series over a pivot's output block at {@code at}: one per value column under the header row,
     * over the labelled rows holding numbers; grand totals are left out. The scan goes on past one
     * blank row, the one under the page-field block.
     */
    private static List<Map<String, Object>> pivotSeries(Book book, XSSFSheet s, CellReference at) {
        int col = at.getCol();
        int first = -1;
        int last = -1;
        for (int r = at.getRow(); value(book, s, r, col) != null || value(book, s, r + 1, col) != null; r++) {
            boolean data = value(book, s, r, col + 1) instanceof Double && !isTotal(value(book, s, r, col));
            if (data && (first < 0 || last == r - 1)) {
                first = first < 0 ? r : first;
                last = r;
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int c = col + 1; first > at.getRow() && value(book, s, first, c) instanceof Double; c++) {
            Object head = value(book, s, first - 1, c);
            if (isTotal(head)) {
                break;
            }
            Map<String, Object> ser = new LinkedHashMap<>();
            if (head != null) {
                ser.put("name", text(head));
            }
            ser.put("values", new CellRangeAddress(first, last, c, c).formatAsString());
            ser.put("categories", new CellRangeAddress(first, last, col, col).formatAsString());
            out.add(ser);
        }
        return out;
    }

    private static boolean isTotal(Object v) {
        return v instanceof String t && t.startsWith("Grand Total");
    }

    // ---- Sheet copies ----

    /**
     * Gives sheet {@code copy}, just cloned by POI from sheet {@code source}, deep copies of the source's
     * charts and sparkline groups; the copies POI made of the source's written chart parts go at the
     * next write, as the copy's own are written.
     */
    public static void copySheet(Book book, int source, int copy) {
        Model m = model(book);
        long from = book.sheetId(source);
        long to = book.sheetId(copy);
        m.charts.put(to, copyOf(m.charts.getOrDefault(from, List.of())));
        m.sparklines.put(to, copyOf(m.sparklines.getOrDefault(from, List.of())));
        // POI clones the drawing's charts in order, so the k-th chart of the copy is the k-th of the source.
        XSSFDrawing src = book.sheet(source).getDrawingPatriarch();
        List<String> old = m.parts.getOrDefault(from, List.of());
        List<String> cloned = new ArrayList<>();
        for (int k = 0; src != null && k < src.getCharts().size(); k++) {
            if (old.contains(src.getCharts().get(k).getPackagePart().getPartName().getName())) {
                cloned.add(book.sheet(copy).getDrawingPatriarch().getCharts().get(k).getPackagePart().getPartName()
                        .getName());
            }
        }
        m.parts.put(to, cloned);
    }

    private static List<Map<String, Object>> copyOf(List<Map<String, Object>> list) {
        return Book.JSON.convertValue(Book.JSON.valueToTree(list), new TypeReference<>() {});
    }

    // ---- Chart parts in the file ----

    /**
     * Before a write: replaces the chart parts written last time with real XDDF charts for the
     * worksheet charts of the plain types (title, legend, axes, series and fills). The model is what
     * reads back; a chart POI cannot draw is left to the model alone.
     */
    private static void writeParts(Book book) {
        Model m = model(book);
        // All old parts go first, so that POI numbers the new ones clear of them.
        for (int i = 0; i < book.wb.getNumberOfSheets(); i++) {
            List<String> old = m.parts.getOrDefault(book.sheetId(i), List.of());
            XSSFDrawing d = book.wb.getSheetAt(i).getDrawingPatriarch();
            for (XSSFChart ch : d == null ? List.<XSSFChart>of() : d.getCharts()) {
                if (old.contains(ch.getPackagePart().getPartName().getName())) {
                    removePart(d, ch);
                }
            }
        }
        m.parts.clear();
        for (int i = 0; i < book.wb.getNumberOfSheets(); i++) {
            List<String> now = new ArrayList<>();
            for (Map<String, Object> c : m.charts.getOrDefault(book.sheetId(i), List.of())) {
                XSSFChart ch = writeChart(book, book.wb.getSheetAt(i), c);
                if (ch != null) {
                    now.add(ch.getPackagePart().getPartName().getName());
                }
            }
            m.parts.put(book.sheetId(i), now);
        }
    }

    private static void removePart(XSSFDrawing d, XSSFChart ch) {
        String rid = "\"" + d.getRelationId(ch) + "\"";
        CTDrawing ct = d.getCTDrawing();
        for (int k = ct.sizeOfTwoCellAnchorArray() - 1; k >= 0; k--) {
            CTTwoCellAnchor a = ct.getTwoCellAnchorArray(k);
            if (a.isSetGraphicFrame() && a.getGraphicFrame().xmlText().contains(rid)) {
                ct.removeTwoCellAnchor(k);
            }
        }
        try {
            Method rm = POIXMLDocumentPart.class.getDeclaredMethod("removeRelation", POIXMLDocumentPart.class,
                    boolean.class);
            rm.setAccessible(true);
            rm.invoke(d, ch, true);
        } catch (ReflectiveOperationException e) {
            throw new AxyraException("cannot remove chart part: " + e.getMessage(), e);
        }
    }

    private static XSSFChart writeChart(Book book, XSSFSheet s, Map<String, Object> c) {
        String type = String.valueOf(c.getOrDefault("type", "column"));
        ChartTypes t = switch (type) {
            case "column", "bar" -> ChartTypes.BAR;
            case "line" -> ChartTypes.LINE;
            case "pie" -> ChartTypes.PIE;
            case "doughnut" -> ChartTypes.DOUGHNUT;
            case "area" -> ChartTypes.AREA;
            case "scatter" -> ChartTypes.SCATTER;
            case "radar" -> ChartTypes.RADAR;
            default -> null;
        };
        List<Map<?, ?>> series = maps(c.get("series"));
        if (t == null || series.isEmpty()) {
            return null;
        }
        int r1 = num(c, "fromRow", 0);
        int c1 = num(c, "fromCol", 0);
        XSSFDrawing d = s.createDrawingPatriarch();
        XSSFChart ch;
        try {
            ch = d.createChart(d.createAnchor(num(c, "fromColOff", 0), num(c, "fromRowOff", 0), num(c, "toColOff", 0),
                    num(c, "toRowOff", 0), c1, r1, num(c, "toCol", c1 + 8), num(c, "toRow", r1 + 15)));
        } catch (RuntimeException e) {
            // E.g. a part name taken by a chart of the opened file.
            return null;
        }
        try {
            fill(book, s, c, ch, t, series);
            return ch;
        } catch (RuntimeException e) {
            // Left to the model alone (e.g. a reference POI cannot chart).
            removePart(d, ch);
            return null;
        }
    }

    private static void fill(Book book, XSSFSheet s, Map<String, Object> c, XSSFChart ch, ChartTypes t,
            List<Map<?, ?>> series) {
        if (c.get("title") != null) {
            ch.setTitleText(text(c.get("title")));
        }
        if (!Boolean.FALSE.equals(c.get("legendVisible")) && !"none".equals(c.get("legendPosition"))) {
            ch.getOrAddLegend().setPosition(switch (String.valueOf(c.get("legendPosition"))) {
                case "bottom" -> org.apache.poi.xddf.usermodel.chart.LegendPosition.BOTTOM;
                case "top" -> org.apache.poi.xddf.usermodel.chart.LegendPosition.TOP;
                case "left" -> org.apache.poi.xddf.usermodel.chart.LegendPosition.LEFT;
                case "topRight" -> org.apache.poi.xddf.usermodel.chart.LegendPosition.TOP_RIGHT;
                default -> org.apache.poi.xddf.usermodel.chart.LegendPosition.RIGHT;
            });
        }
        XDDFChartData data;
        if (t == ChartTypes.PIE || t == ChartTypes.DOUGHNUT) {
            data = ch.createData(t, null, null);
        } else {
            XDDFChartAxis x = t == ChartTypes.SCATTER ? ch.createValueAxis(AxisPosition.BOTTOM)
                    : ch.createCategoryAxis(AxisPosition.BOTTOM);
            XDDFValueAxis y = ch.createValueAxis(AxisPosition.LEFT);
            y.setCrosses(AxisCrosses.AUTO_ZERO);
            x.setVisible(!Boolean.FALSE.equals(c.get("categoryAxisVisible")));
            y.setVisible(!Boolean.FALSE.equals(c.get("valueAxisVisible")));
            if (c.get("categoryAxisTitle") != null) {
                x.setTitle(text(c.get("categoryAxisTitle")));
            }
            if (c.get("valueAxisTitle") != null) {
                y.setTitle(text(c.get("valueAxisTitle")));
            }
            if (c.get("valueAxisMin") instanceof Number n) {
                y.setMinimum(n.doubleValue());
            }
            if (c.get("valueAxisMax") instanceof Number n) {
                y.setMaximum(n.doubleValue());
            }
            data = ch.createData(t, x, y);
        }
        if (data instanceof XDDFBarChartData bar) {
            bar.setBarDirection("bar".equals(c.get("type")) ? BarDirection.BAR : BarDirection.COL);
            bar.setGapWidth(num(c, "gapWidth", 150));
        } else if (data instanceof XDDFLineChartData line) {
            line.setGrouping(switch (String.valueOf(c.get("grouping"))) {
                case "stacked" -> Grouping.STACKED;
                case "percentStacked" -> Grouping.PERCENT_STACKED;
                default -> Grouping.STANDARD;
            });
        } else if (data instanceof XDDFScatterChartData scatter) {
            scatter.setStyle(ScatterStyle.LINE_MARKER);
        } else if (data instanceof XDDFRadarChartData radar) {
            radar.setStyle(RadarStyle.MARKER);
        }
        for (Map<?, ?> ser : series) {
            XDDFNumericalDataSource<Double> vals = XDDFDataSourcesFactory.fromNumericCellRange(
                    refSheet(book, s, ser.get("values")), area(text(ser.get("values"))));
            String[] index = new String[vals.getPointCount()];
            Arrays.setAll(index, k -> String.valueOf(k + 1));
            XDDFDataSource<?> cats = ser.get("categories") == null ? XDDFDataSourcesFactory.fromArray(index)
                    : XDDFDataSourcesFactory.fromStringCellRange(refSheet(book, s, ser.get("categories")),
                        area(text(ser.get("categories"))));
            XDDFChartData.Series xs = data.addSeries(cats, vals);
            if (ser.get("name") != null) {
                xs.setTitle(text(ser.get("name")), null);
            }
            Color fill = rgb(ser.get("fillColor"), null);
            if (fill != null) {
                xs.setFillProperties(new XDDFSolidFillProperties(XDDFColor.from(
                        new byte[]{(byte) fill.getRed(), (byte) fill.getGreen(), (byte) fill.getBlue()})));
            }
        }
        ch.plot(data);
    }

    /** The sheet a reference names, or {@code s} when it names none. */
    private static XSSFSheet refSheet(Book book, XSSFSheet s, Object ref) {
        String r = text(ref);
        if (!r.contains("!")) {
            return s;
        }
        XSSFSheet named = book.wb.getSheet(new CellReference(r.substring(0, r.lastIndexOf('!') + 1) + "A1")
                .getSheetName());
        if (named == null) {
            throw new AxyraException("no sheet for " + r);
        }
        return named;
    }

    private static int num(Map<String, Object> m, String key, int fallback) {
        return m.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    // ---- Chart sheets ----

    public static int nativeAddChartSheet(long handle, String name, String json) {
        Book book = Book.of(handle);
        Model m = model(book);
        try {
            WorkbookUtil.validateSheetName(name);
        } catch (IllegalArgumentException e) {
            throw new AxyraException("invalid chart sheet name: " + e.getMessage());
        }
        if (book.wb.getSheetIndex(name) >= 0 || named(m.chartSheets, name) != null) {
            throw new AxyraException("sheet name already in use: " + name);
        }
        Map<String, Object> cs = new LinkedHashMap<>();
        cs.put("name", name);
        cs.put("chart", chart(json, null));
        m.chartSheets.add(cs);
        return m.chartSheets.size() - 1;
    }

    public static int nativeChartSheetCount(long handle) {
        return model(Book.of(handle)).chartSheets.size();
    }

    public static String nativeChartSheetName(long handle, int i) {
        Map<String, Object> cs = chartSheet(handle, i);
        return cs == null ? null : (String) cs.get("name");
    }

    public static String nativeChartSheetChartAt(long handle, int i) {
        Map<String, Object> cs = chartSheet(handle, i);
        return cs == null || cs.get("chart") == null ? null : json(cs.get("chart"));
    }

    public static void nativeUpdateChartSheetChart(long handle, int i, String json) {
        Map<String, Object> cs = chartSheet(handle, i);
        if (cs == null) {
            throw new AxyraException("chart sheet index out of range: " + i);
        }
        Object old = cs.get("chart") instanceof Map<?, ?> c ? c.get("pivotSource") : null;
        cs.put("chart", chart(json, old));
    }

    public static boolean nativeRemoveChartSheet(long handle, int i) {
        List<Map<String, Object>> list = model(Book.of(handle)).chartSheets;
        if (i < 0 || i >= list.size()) {
            return false;
        }
        list.remove(i);
        return true;
    }

    private static Map<String, Object> chartSheet(long handle, int i) {
        List<Map<String, Object>> list = model(Book.of(handle)).chartSheets;
        return i < 0 || i >= list.size() ? null : list.get(i);
    }

    // ---- Chart rendering ----

    public static byte[] nativeRenderChartToPng(long handle, int sheet, int i, int width, int height) {
        Book book = Book.of(handle);
        List<Map<String, Object>> list = charts(book, sheet);
        check(i, list.size(), "chart");
        if (width <= 0 || height <= 0) {
            throw new AxyraException("image size must be positive: " + width + "x" + height);
        }
        Map<String, Object> c = list.get(i);
        List<Map<?, ?>> series = maps(c.get("series"));
        List<String> names = new ArrayList<>();
        List<double[]> values = new ArrayList<>();
        List<Color> colors = new ArrayList<>();
        for (Map<?, ?> s : series) {
            List<Object> cells = cells(book, sheet, s.get("values"));
            double[] v = new double[cells.size()];
            for (int k = 0; k < v.length; k++) {
                v[k] = cells.get(k) instanceof Double d ? d : Double.NaN;
            }
            values.add(v);
            names.add(s.get("name") == null ? "Series" + (names.size() + 1) : text(s.get("name")));
            colors.add(rgb(s.get("fillColor"), PALETTE[colors.size() % PALETTE.length]));
        }
        List<String> cats = new ArrayList<>();
        for (Object v : series.isEmpty() ? List.of() : cells(book, sheet, series.get(0).get("categories"))) {
            cats.add(text(v));
        }
        String type = String.valueOf(c.getOrDefault("type", "column"));
        boolean pie = type.equals("pie") || type.equals("doughnut");

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(rgb(c.get("chartAreaFill"), Color.WHITE));
        g.fillRect(0, 0, width, height);
        int top = 6;
        Object title = c.get("title") != null ? c.get("title")
                : Boolean.TRUE.equals(c.get("autoTitle")) && names.size() == 1 ? names.get(0) : null;
        if (title != null) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 16)));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.BLACK);
            g.drawString(text(title), (width - fm.stringWidth(text(title))) / 2, top + fm.getAscent());
            top += fm.getHeight() + 4;
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, height / 30)));
        FontMetrics fm = g.getFontMetrics();
        int right = width - 6;
        if (!Boolean.FALSE.equals(c.get("legendVisible")) && !"none".equals(c.get("legendPosition"))) {
            List<String> keys = pie ? cats : names;
            int lw = 0;
            for (String k : keys) {
                lw = Math.max(lw, fm.stringWidth(k) + fm.getAscent() + 10);
            }
            right -= lw;
            for (int k = 0; k < keys.size(); k++) {
                int y = top + k * (fm.getHeight() + 2);
                g.setColor(pie ? pointColor(series.get(0), k) : colors.get(k));
                g.fillRect(right + 6, y + 2, fm.getAscent() - 2, fm.getAscent() - 2);
                g.setColor(Color.BLACK);
                g.drawString(keys.get(k), right + 6 + fm.getAscent() + 2, y + fm.getAscent());
            }
        }
        int left = pie ? 6 : 6 + fm.stringWidth("-00000");
        int bottom = height - 6 - (pie ? 0 : fm.getHeight());
        if (right - left < 4 || bottom - top < 4) {
            return png(img, g);
        }
        if (c.get("plotAreaFill") != null) {
            g.setColor(rgb(c.get("plotAreaFill"), Color.WHITE));
            g.fillRect(left, top, right - left, bottom - top);
        }
        if (pie) {
            drawPie(g, c, values.isEmpty() ? new double[0] : values.get(0), series, left, top, right, bottom);
        } else {
            drawPlot(g, c, type, values, colors, cats, fm, left, top, right, bottom);
        }
        return png(img, g);
    }

    private static void drawPie(Graphics2D g, Map<String, Object> c, double[] v, List<Map<?, ?>> series,
            int left, int top, int right, int bottom) {
        double total = 0;
        for (double d : v) {
            total += Double.isNaN(d) ? 0 : Math.abs(d);
        }
        int size = Math.min(right - left, bottom - top);
        int x = left + (right - left - size) / 2;
        int y = top + (bottom - top - size) / 2;
        double start = 90;
        for (int k = 0; k < v.length && total > 0; k++) {
            double sweep = (Double.isNaN(v[k]) ? 0 : Math.abs(v[k])) / total * 360;
            g.setColor(pointColor(series.get(0), k));
            g.fillArc(x, y, size, size, (int) Math.round(start), -(int) Math.round(sweep));
            start -= sweep;
        }
        if ("doughnut".equals(c.get("type"))) {
            int hole = size * (c.get("holeSize") instanceof Number n ? n.intValue() : 50) / 100;
            g.setColor(rgb(c.get("chartAreaFill"), Color.WHITE));
            g.fillOval(x + (size - hole) / 2, y + (size - hole) / 2, hole, hole);
        }
    }

    private static void drawPlot(Graphics2D g, Map<String, Object> c, String type, List<double[]> values,
            List<Color> colors, List<String> cats, FontMetrics fm, int left, int top, int right, int bottom) {
        double min = 0;
        double max = 0;
        int points = 0;
        for (double[] v : values) {
            points = Math.max(points, v.length);
            for (double d : v) {
                if (!Double.isNaN(d)) {
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                }
            }
        }
        min = c.get("valueAxisMin") instanceof Number n ? n.doubleValue() : min;
        max = c.get("valueAxisMax") instanceof Number n ? n.doubleValue() : max;
        if (max <= min) {
            max = min + 1;
        }
        boolean bar = type.equals("bar");
        int along = bar ? bottom - top : right - left;
        int across = bar ? right - left : bottom - top;
        int zero = (int) Math.round((Math.min(Math.max(min, 0), max) - min) / (max - min) * across);
        g.setColor(Color.DARK_GRAY);
        if (!Boolean.FALSE.equals(c.get("valueAxisVisible"))) {
            g.drawString(fmt(bar ? min : max), 4, bar ? bottom + fm.getAscent() : top + fm.getAscent());
            g.drawString(fmt(bar ? max : min), bar ? right - fm.stringWidth(fmt(max)) : 4,
                    bottom + (bar ? fm.getAscent() : 0));
        }
        if (!Boolean.FALSE.equals(c.get("categoryAxisVisible"))) {
            if (bar) {
                g.drawLine(left + zero, top, left + zero, bottom);
            } else {
                g.drawLine(left, bottom - zero, right, bottom - zero);
            }
            for (int k = 0; k < cats.size() && k < points && !bar; k++) {
                g.drawString(cats.get(k), left + k * along / points + 2, bottom + fm.getAscent());
            }
        }
        if (points == 0) {
            return;
        }
        double slot = (double) along / points;
        boolean lines = List.of("line", "area", "scatter", "radar", "stock").contains(type);
        for (int s = 0; s < values.size(); s++) {
            double[] v = values.get(s);
            g.setColor(colors.get(s));
            g.setStroke(new BasicStroke(2f));
            Polygon line = new Polygon();
            for (int k = 0; k < v.length; k++) {
                if (Double.isNaN(v[k])) {
                    continue;
                }
                int at = (int) Math.round((v[k] - min) / (max - min) * across);
                if (lines) {
                    line.addPoint(left + (int) (slot * k + slot / 2), bottom - at);
                } else {
                    int w = Math.max(1, (int) (slot * 0.7 / values.size()));
                    int pos = (int) (slot * k + slot * 0.15) + s * w;
                    int lo = Math.min(zero, at);
                    if (bar) {
                        g.fillRect(left + lo, top + pos, Math.max(1, Math.abs(at - zero)), w);
                    } else {
                        g.fillRect(left + pos, bottom - Math.max(zero, at), w, Math.max(1, Math.abs(at - zero)));
                    }
                }
            }
            if (type.equals("area") && line.npoints > 0) {
                line.addPoint(line.xpoints[line.npoints - 1], bottom);
                line.addPoint(line.xpoints[0], bottom);
                g.fillPolygon(line);
            } else if (lines) {
                g.drawPolyline(line.xpoints, line.ypoints, line.npoints);
            }
        }
    }

    private static Color pointColor(Map<?, ?> series, int k) {
        for (Map<?, ?> dp : maps(series.get("dataPoints"))) {
            if (dp.get("idx") instanceof Number n && n.intValue() == k && dp.get("fillColor") != null) {
                return rgb(dp.get("fillColor"), null);
            }
        }
        return PALETTE[k % PALETTE.length];
    }

    private static byte[] png(BufferedImage img, Graphics2D g) {
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new AxyraException("cannot encode PNG: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    private static String fmt(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e9 ? String.valueOf((long) d) : String.format("%.2f", d);
    }

    /** An "RRGGBB" colour, or {@code fallback} when absent or malformed. */
    private static Color rgb(Object hex, Color fallback) {
        try {
            return hex instanceof String h && h.length() == 6 ? new Color(Integer.parseInt(h, 16)) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The values of the cells of an A1 reference (sheet-qualified, or on sheet {@code sheet}), row by
     * row: Double, String, Boolean or null; empty when the reference does not resolve.
     */
    private static List<Object> cells(Book book, int sheet, Object ref) {
        List<Object> out = new ArrayList<>();
        if (!(ref instanceof String r) || r.isBlank()) {
            return out;
        }
        try {
            AreaReference a = new AreaReference(CoreNatives.stripEquals(r), SpreadsheetVersion.EXCEL2007);
            CellReference f = a.getFirstCell();
            CellReference l = a.getLastCell();
            XSSFSheet s = f.getSheetName() == null ? book.sheet(sheet) : book.wb.getSheet(f.getSheetName());
            for (int row = f.getRow(); s != null && row <= l.getRow(); row++) {
                for (int col = f.getCol(); col <= l.getCol(); col++) {
                    out.add(value(book, s, row, col));
                }
            }
        } catch (IllegalArgumentException e) {
            // Not a plain cell reference: nothing to draw.
        }
        return out;
    }

    /** A cell's value (a formula's result): Double, String, Boolean, or null when blank or an error. */
    private static Object value(Book book, XSSFSheet s, int r, int c) {
        XSSFRow row = s.getRow(r);
        byte[] tags = new byte[1];
        double[] nums = new double[1];
        String[] strs = new String[1];
        CoreNatives.readValue(book, row == null ? null : row.getCell(c), 0, tags, nums, strs);
        return switch (tags[0]) {
            case 1 -> nums[0];
            case 2 -> strs[0].isEmpty() ? null : strs[0];
            case 3 -> nums[0] != 0;
            default -> null;
        };
    }

    private static String text(Object v) {
        return v == null ? "" : v instanceof Double d ? fmt(d) : v.toString();
    }

    // ---- Sparklines ----

    public static void nativeAddSparkline(long handle, int sheet, String type, String dataRef, String locationRef) {
        Book book = Book.of(handle);
        long id = book.sheetId(sheet);
        if (!SPARK_KINDS.contains(type)) {
            throw new AxyraException("unknown sparkline type: " + type);
        }
        CellRangeAddress data = area(dataRef);
        CellRangeAddress loc = area(locationRef);
        String prefix = dataRef.contains("!") ? dataRef.substring(0, dataRef.lastIndexOf('!') + 1) : "";
        int n = loc.getNumberOfCells();
        int rows = data.getLastRow() - data.getFirstRow() + 1;
        int cols = data.getLastColumn() - data.getFirstColumn() + 1;
        boolean down = loc.getFirstColumn() == loc.getLastColumn();
        if (n > 1 && !down && loc.getFirstRow() != loc.getLastRow()) {
            throw new AxyraException("sparkline location must be one row or one column: " + locationRef);
        }
        // Each sparkline takes one row of the data, or one column.
        boolean byRow = rows == n && (down || cols != n);
        if (n > 1 && !byRow && cols != n) {
            throw new AxyraException("sparkline data " + dataRef + " does not fit location " + locationRef);
        }
        List<Map<String, Object>> lines = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            CellRangeAddress d = n == 1 ? data : byRow
                    ? new CellRangeAddress(data.getFirstRow() + k, data.getFirstRow() + k, data.getFirstColumn(),
                        data.getLastColumn())
                    : new CellRangeAddress(data.getFirstRow(), data.getLastRow(), data.getFirstColumn() + k,
                        data.getFirstColumn() + k);
            int r = loc.getFirstRow() + (down ? k : 0);
            int c = loc.getFirstColumn() + (down ? 0 : k);
            lines.add(Map.of("dataRange", prefix + d.formatAsString(),
                    "location", new CellReference(r, c).formatAsString(false)));
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("kind", type);
        for (String flag : List.of("showMarkers", "showHigh", "showLow", "showFirst", "showLast", "showNegative")) {
            group.put(flag, false);
        }
        group.put("sparklines", lines);
        model(book).sparklines.computeIfAbsent(id, k -> new ArrayList<>()).add(group);
    }

    public static boolean nativeSetSparklineStyle(long handle, int sheet, int group, String json) {
        Map<String, Object> g = sparklineGroup(handle, sheet, group);
        if (g == null) {
            return false;
        }
        Map<String, Object> style = parse(json, "sparkline style");
        style.keySet().removeAll(List.of("kind", "sparklines"));
        g.putAll(style);
        return true;
    }

    public static int nativeSparklineGroupCount(long handle, int sheet) {
        Book book = Book.of(handle);
        return model(book).sparklines.getOrDefault(book.sheetId(sheet), List.of()).size();
    }

    public static String nativeSparklineGroupInfo(long handle, int sheet, int group) {
        Map<String, Object> g = sparklineGroup(handle, sheet, group);
        return g == null ? null : json(g);
    }

    private static Map<String, Object> sparklineGroup(long handle, int sheet, int group) {
        Book book = Book.of(handle);
        List<Map<String, Object>> list = model(book).sparklines.getOrDefault(book.sheetId(sheet), List.of());
        return group < 0 || group >= list.size() ? null : list.get(group);
    }

    /** A range on the sheet, its sheet prefix (if any) set aside. */
    private static CellRangeAddress area(String ref) {
        if (ref == null || ref.isBlank()) {
            throw new AxyraException("missing range reference");
        }
        try {
            return CellRangeAddress.valueOf(ref.substring(ref.lastIndexOf('!') + 1));
        } catch (RuntimeException e) {
            throw new AxyraException("invalid range reference: " + ref);
        }
    }

    // ---- Slicers ----

    public static void nativeAddSlicer(long handle, String name, String source) {
        addSlicer(Book.of(handle), name, source, "", "", -1, 0, 0, 0, 0);
    }

    public static void nativeAddSlicerAnchored(long handle, String name, String source, String pivotTable,
            String cacheName, int sheet, int row, int col, int endRow, int endCol) {
        addSlicer(Book.of(handle), name, source, pivotTable, cacheName, sheet, row, col, endRow, endCol);
    }

    private static void addSlicer(Book book, String name, String source, String pivotTable, String cacheName,
            int sheet, int row, int col, int endRow, int endCol) {
        Model m = model(book);
        if (source == null || source.isBlank()) {
            throw new AxyraException("a slicer needs a source");
        }
        // "Table1[Region]" is captioned by its column, anything else by itself.
        int b = source.indexOf('[');
        String caption = b > 0 && source.endsWith("]") ? source.substring(b + 1, source.length() - 1) : source;
        Map<String, Object> s = item(book, m.slicers, name, sheet, row, col, endRow, endCol);
        s.put("caption", caption);
        s.put("cacheName", cacheName == null || cacheName.isEmpty() ? "Slicer_" + caption.replaceAll("\\W", "_")
                : cacheName);
        s.put("source", source);
        s.put("pivotTable", pivotTable == null ? "" : pivotTable);
        s.put("style", "SlicerStyleLight1");
        s.put("selectedItems", new ArrayList<String>());
    }

    public static int nativeSlicerCount(long handle) {
        return model(Book.of(handle)).slicers.size();
    }

    public static String nativeSlicersJson(long handle) {
        Book book = Book.of(handle);
        return listJson(book, model(book).slicers);
    }

    public static boolean nativeSetSlicerStyle(long handle, String name, String style) {
        Map<String, Object> s = named(model(Book.of(handle)).slicers, name);
        if (s == null) {
            return false;
        }
        s.put("style", style == null ? "" : style);
        return true;
    }

    public static boolean nativeSetSlicerSelection(long handle, String name, String[] items) {
        Map<String, Object> s = named(model(Book.of(handle)).slicers, name);
        if (s == null) {
            return false;
        }
        s.put("selectedItems", items == null ? new ArrayList<String>() : new ArrayList<>(List.of(items)));
        return true;
    }

    public static String[] nativeSlicerSelection(long handle, String name) {
        Map<String, Object> s = named(model(Book.of(handle)).slicers, name);
        List<String> out = new ArrayList<>();
        if (s != null && s.get("selectedItems") instanceof List<?> items) {
            items.forEach(o -> out.add(String.valueOf(o)));
        }
        return out.toArray(new String[0]);
    }

    // ---- Timelines ----

    public static void nativeAddTimeline(long handle, String name, String source, String dateField) {
        addTimeline(Book.of(handle), name, source, dateField, -1, 0, 0, 0, 0);
    }

    public static void nativeAddTimelineAnchored(long handle, String name, String source, String dateField,
            int sheet, int row, int col, int endRow, int endCol) {
        addTimeline(Book.of(handle), name, source, dateField, sheet, row, col, endRow, endCol);
    }

    private static void addTimeline(Book book, String name, String source, String dateField, int sheet, int row,
            int col, int endRow, int endCol) {
        Model m = model(book);
        if (dateField == null || dateField.isBlank()) {
            throw new AxyraException("a timeline needs a date field");
        }
        Map<String, Object> t = item(book, m.timelines, name, sheet, row, col, endRow, endCol);
        t.put("caption", dateField);
        t.put("cacheName", "NativeTimeline_" + dateField.replaceAll("\\W", "_"));
        t.put("source", source == null ? "" : source);
        t.put("dateField", dateField);
        t.put("level", "months");
    }

    public static int nativeTimelineCount(long handle) {
        return model(Book.of(handle)).timelines.size();
    }

    public static String nativeTimelinesJson(long handle) {
        Book book = Book.of(handle);
        return listJson(book, model(book).timelines);
    }

    public static boolean nativeSetTimelineRange(long handle, String name, double start, double end) {
        Map<String, Object> t = named(model(Book.of(handle)).timelines, name);
        if (t == null || start > end) {
            return false;
        }
        t.put("start", Double.isNaN(start) ? null : start);
        t.put("end", Double.isNaN(end) ? null : end);
        return true;
    }

    public static double nativeTimelineRangeBound(long handle, String name, boolean wantStart) {
        Map<String, Object> t = named(model(Book.of(handle)).timelines, name);
        Object v = t == null ? null : t.get(wantStart ? "start" : "end");
        return v instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    // ---- Shared helpers ----

    /**
     * A new named slicer or timeline appended to {@code list}, placed on sheet {@code sheet} (-1 =
     * unplaced); a missing or taken name is an AxyraException.
     */
    private static Map<String, Object> item(Book book, List<Map<String, Object>> list, String name, int sheet,
            int row, int col, int endRow, int endCol) {
        if (name == null || name.isBlank()) {
            throw new AxyraException("a name is required");
        }
        if (named(list, name) != null) {
            throw new AxyraException("name already in use: " + name);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        if (sheet >= 0) {
            m.put("sheetId", book.sheetId(sheet));
            m.put("row", row);
            m.put("col", col);
            m.put("endRow", endRow);
            m.put("endCol", endCol);
        }
        list.add(m);
        return m;
    }

    /** The entry named {@code name} (case-insensitively), or null. */
    private static Map<String, Object> named(List<Map<String, Object>> list, String name) {
        for (Map<String, Object> m : list) {
            if (String.valueOf(m.get("name")).equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    /** The slicer or timeline maps as the callers read them (sheetIndex for sheetId), or null when none. */
    private static String listJson(Book book, List<Map<String, Object>> list) {
        if (list.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : list) {
            Map<String, Object> o = new LinkedHashMap<>(m);
            Object id = o.remove("sheetId");
            o.put("sheetIndex", id instanceof Number n ? book.sheetIndexOfId(n.longValue()) : -1);
            o.remove("start");
            o.remove("end");
            out.add(o);
        }
        return json(out);
    }

    private static void check(int i, int size, String what) {
        if (i < 0 || i >= size) {
            throw new AxyraException(what + " index out of range: " + i);
        }
    }

    private static List<Map<?, ?>> maps(Object list) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (list instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Map<?, ?> m) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String json, String what) {
        try {
            Map<String, Object> m = Book.JSON.readValue(json, LinkedHashMap.class);
            if (m == null) {
                throw new AxyraException("missing " + what + " JSON");
            }
            return m;
        } catch (IOException | IllegalArgumentException e) {
            throw new AxyraException("invalid " + what + " JSON: " + e.getMessage(), e);
        }
    }

    private static String json(Object v) {
        try {
            return Book.JSON.writeValueAsString(v);
        } catch (JsonProcessingException e) {
            throw new AxyraException("cannot encode JSON: " + e.getMessage(), e);
        }
    }
}
