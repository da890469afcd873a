package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.DataLabels;
import io.obrifen.axyra.sheets.content.ErrorBars;
import io.obrifen.axyra.sheets.content.LegendPosition;
import io.obrifen.axyra.sheets.content.Trendline;
import io.obrifen.axyra.sheets.internal.AxyraNative;
import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.style.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live view of one chart, either on a {@link Sheet} (a worksheet chart) or on a {@link Workbook}
 * (a chart-sheet chart).
 *
 * <p>A view caches the chart's properties; reads come from that cache, and each mutation writes through
 * to the engine and re-reads. A worksheet vs chart-sheet chart is told apart by which constructor built
 * the view; the two route through different native calls but share every read and mutation below.
 */
public final class ChartView {

    /**
     * A null sheet is the only marker of a chart-sheet chart; every native call branches on it.
     */
    private final Sheet sheet;            // null for a chart-sheet chart
    private final Workbook workbook;
    /**
     * The view re-reads by this position each time, so it follows whatever chart sits at this
     * index, not a fixed chart.
     */
    private final int chartIndex;         // 0-based
    private Map<String, Object> chartProps;

    /** A worksheet chart, on {@code sheet} at 0-based {@code chartIndex}. */
    ChartView(Sheet sheet, int chartIndex) {
        this.sheet = sheet;
        this.workbook = sheet.workbook();
        this.chartIndex = chartIndex;
        // An out-of-range index fails here with AxyraException, so no view is built for a missing
        // chart.
        reload();
    }

    /** A chart-sheet chart, on {@code workbook} at 0-based {@code chartSheetIndex}. */
    ChartView(Workbook workbook, int chartSheetIndex) {
        this.sheet = null;
        this.workbook = workbook;
        this.chartIndex = chartSheetIndex;
        reload();
    }

    private long handle() {
        return workbook.handle();
    }

    /** Re-reads the chart from the engine, replacing the cached view. */
    public void reload() {
        String json = sheet != null
                ? AxyraNative.nativeChartAt(handle(), sheet.index(), chartIndex)
                : AxyraNative.nativeChartSheetChartAt(handle(), chartIndex);
        // A null result from the engine means nothing exists at that index; the message names
        // which kind of index it was.
        if (json == null) {
            throw new AxyraException((sheet != null ? "chart" : "chart sheet")
                    + " index out of range: " + chartIndex);
        }
        chartProps = Json.decode(json, "chart");
    }

    /** Writes the cached map back through, then re-reads it. */
    private void push() {
        // The whole cached map is encoded, not just the changed key, so any earlier edit to
        // chartProps goes out with this one.
        if (sheet != null) {
            AxyraNative.nativeUpdateChart(handle(), sheet.index(), chartIndex,
                    Json.encode(chartProps, "chart"));
        } else {
            AxyraNative.nativeUpdateChartSheetChart(handle(), chartIndex,
                    Json.encode(chartProps, "chart"));
        }
        // Reloading swaps in a fresh map, so nested maps fetched before a write are stale
        // afterwards, and local-only keys such as the clear* markers vanish unless the engine
        // returns them.
        reload();
    }

    /** The chart's 0-based position among its sheet's charts (or the workbook's chart sheets). */
    public int index() {
        return chartIndex;
    }

    /** The chart type token; {@code "column"} when unset. */
    public String type() {
        Object v = chartProps.get("type");
        return v == null ? "column" : v.toString();
    }

    /** The chart title, or {@code null} when there is no title. */
    public String title() {
        return (String) chartProps.get("title");
    }

    /** The legend position. */
    public LegendPosition legendPosition() {
        Object v = chartProps.get("legendPosition");
        // A missing key becomes an empty string, so from() is never passed null.
        return LegendPosition.from(v == null ? "" : v.toString());
    }

    /** Whether the series carry data labels. */
    public boolean showDataLabels() {
        // A missing or non-boolean value reads as false.
        return Boolean.TRUE.equals(chartProps.get("showDataLabels"));
    }

    /** Whether the chart is rendered in 3D. */
    public boolean is3d() {
        return Boolean.TRUE.equals(chartProps.get("is3d"));
    }

    /** The bar/column grouping; {@code "clustered"} when unset. */
    public String grouping() {
        Object v = chartProps.get("grouping");
        return v == null ? "clustered" : v.toString();
    }

    /** The gap width between bar/column groups, as a percentage. */
    public int gapWidth() {
        // Absent or non-numeric values fall back to 150; fractional numbers are truncated by
        // intOf.
        return intOf(chartProps.get("gapWidth"), 150);
    }

    /** The series overlap, as a percentage. */
    public int overlap() {
        return intOf(chartProps.get("overlap"), 0);
    }

    /** The doughnut hole size, as a percentage. */
    public int holeSize() {
        return intOf(chartProps.get("holeSize"), 50);
    }

    /** The category (X) axis title, or {@code null} when none. */
    public String categoryAxisTitle() {
        return (String) chartProps.get("categoryAxisTitle");
    }

    /** The value (Y) axis title, or {@code null} when none. */
    public String valueAxisTitle() {
        return (String) chartProps.get("valueAxisTitle");
    }

    /** The value-axis scale minimum, or {@code null} when automatic. */
    public Double valueAxisMin() {
        // Any stored number is widened to Double; a missing or non-numeric value means automatic
        // scaling.
        return doubleOf(chartProps.get("valueAxisMin"));
    }

    /** The value-axis scale maximum, or {@code null} when automatic. */
    public Double valueAxisMax() {
        return doubleOf(chartProps.get("valueAxisMax"));
    }

    /** The two-cell anchor as {@code [fromRow, fromCol, toRow, toCol]}. */
    public int[] anchor() {
        // Each coordinate falls back to 0 on its own, so a partly stored anchor still yields four
        // values.
        return new int[]{intOf(chartProps.get("fromRow"), 0), intOf(chartProps.get("fromCol"), 0),
                intOf(chartProps.get("toRow"), 0), intOf(chartProps.get("toCol"), 0)};
    }

    /** The anchor sub-cell offsets as {@code [fromColOff, fromRowOff, toColOff, toRowOff]}. */
    public int[] anchorOffsets() {
        return new int[]{intOf(chartProps.get("fromColOff"), 0), intOf(chartProps.get("fromRowOff"), 0),
                intOf(chartProps.get("toColOff"), 0), intOf(chartProps.get("toRowOff"), 0)};
    }

    /** The chart-area (frame) solid fill, or {@code null} when unset. */
    public Color chartAreaFill() {
        return colorFromHex(chartProps.get("chartAreaFill"));
    }

    /** The chart-area frame outline colour, or {@code null} when unset. */
    public Color chartAreaLineColor() {
        return colorFromHex(chartProps.get("chartAreaLineColor"));
    }

    /** Whether the chart-area frame outline is explicitly invisible. */
    public boolean chartAreaNoLine() {
        return Boolean.TRUE.equals(chartProps.get("chartAreaNoLine"));
    }

    /** Whether the chart-area frame is explicitly transparent. */
    public boolean chartAreaNoFill() {
        return Boolean.TRUE.equals(chartProps.get("chartAreaNoFill"));
    }

    /** The plot-area solid fill, or {@code null} when unset. */
    public Color plotAreaFill() {
        return colorFromHex(chartProps.get("plotAreaFill"));
    }

    /** The plot-area frame outline colour, or {@code null} when unset. */
    public Color plotAreaLineColor() {
        return colorFromHex(chartProps.get("plotAreaLineColor"));
    }

    /** Whether the plot-area frame outline is explicitly invisible. */
    public boolean plotAreaNoLine() {
        return Boolean.TRUE.equals(chartProps.get("plotAreaNoLine"));
    }

    /** Whether the plot-area fill is explicitly transparent. */
    public boolean plotAreaNoFill() {
        return Boolean.TRUE.equals(chartProps.get("plotAreaNoFill"));
    }

    /** The number of series. */
    public int seriesCount() {
        return seriesList().size();
    }

    /** The name of the 0-based series, or {@code null} when unnamed. */
    public String seriesName(int seriesIndex) {
        return (String) series(seriesIndex).get("name");
    }

    /** The range the series values are read from. */
    public String seriesValues(int seriesIndex) {
        return (String) series(seriesIndex).get("values");
    }

    /** The range the series categories are read from, or {@code null} when none. */
    public String seriesCategories(int seriesIndex) {
        return (String) series(seriesIndex).get("categories");
    }

    /** The series solid fill, or {@code null} when unset. */
    public Color seriesFill(int seriesIndex) {
        return colorFromHex(series(seriesIndex).get("fillColor"));
    }

    /**
     * The per-data-point solid fills recorded for the series, keyed by 0-based point index.
     * Only points that carry their own fill appear in the map.
     */
    public Map<Integer, Color> seriesPointFills(int seriesIndex) {
        Map<Integer, Color> out = new LinkedHashMap<>();
        Object raw = series(seriesIndex).get("dataPoints");
        // Entries that are not maps, or have no six-digit fill, are skipped; a missing idx maps to
        // 0, and a repeated idx keeps the last fill.
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> dp) {
                    Color c = colorFromHex(dp.get("fillColor"));
                    if (c != null) {
                        out.put(intOf(dp.get("idx"), 0), c);
                    }
                }
            }
        }
        return out;
    }

    /**
     * The 3D view of a chart as {@code [rotX, rotY, depthPercent]},
     * or {@code null} when it has no 3D view.
     */
    public int[] view3D() {
        if (chartProps.get("view3d") instanceof Map<?, ?> v) {
            // A present view with missing fields yields 0 for the rotations and 100 for depth.
            return new int[]{intOf(v.get("rotX"), 0), intOf(v.get("rotY"), 0),
                    intOf(v.get("depthPercent"), 100)};
        }
        return null;
    }

    /**
     * The manual plot-area layout as {@code [x, y, w, h]} fractions, or {@code null} when unset.
     */
    public double[] plotAreaLayout() {
        return layoutOf("plotLayout");
    }

    /**
     * The manual legend position/size as {@code [x, y, w, h]} fractions, or {@code null} when unset.
     */
    public double[] legendLayout() {
        return layoutOf("legendLayout");
    }

    /**
     * The manual chart-title position/size as {@code [x, y, w, h]} fractions, or {@code null} when unset.
     */
    public double[] titleLayout() {
        return layoutOf("titleLayout");
    }

    private double[] layoutOf(String key) {
        if (chartProps.get(key) instanceof Map<?, ?> l) {
            // Any missing or non-numeric coordinate reads as 0 rather than making the whole layout
            // null.
            return new double[]{frac(l.get("x")), frac(l.get("y")), frac(l.get("w")), frac(l.get("h"))};
        }
        return null;
    }

    private static double frac(Object o) {
        return o instanceof Number n ? n.doubleValue() : 0d;
    }

    /**
     * The per-data-point explosion percentages for the series, keyed by 0-based point index.
     * Only points with a non-zero explosion appear.
     */
    public Map<Integer, Integer> seriesPointExplosions(int seriesIndex) {
        Map<Integer, Integer> out = new LinkedHashMap<>();
        Object raw = series(seriesIndex).get("dataPoints");
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                // Non-numeric and zero explosions are skipped; as with fills, a repeated idx keeps
                // the last value.
                if (o instanceof Map<?, ?> dp && dp.get("explosion") instanceof Number n
                        && n.intValue() != 0) {
                    out.put(intOf(dp.get("idx"), 0), n.intValue());
                }
            }
        }
        return out;
    }

    /** Whether the chart title is auto-generated. */
    public boolean titleAuto() {
        return Boolean.TRUE.equals(chartProps.get("autoTitle"));
    }

    /** Whether the chart legend is drawn; defaults to {@code true} when unset. */
    public boolean legendVisible() {
        Object v = chartProps.get("legendVisible");
        // Only an explicit non-true value hides it; a stored non-boolean also reads as hidden.
        return v == null || Boolean.TRUE.equals(v);
    }

    /** Whether the category (X) axis is drawn; defaults to {@code true} when unset. */
    public boolean categoryAxisVisible() {
        Object v = chartProps.get("categoryAxisVisible");
        return v == null || Boolean.TRUE.equals(v);
    }

    /** Whether the value (Y) axis is drawn; defaults to {@code true} when unset. */
    public boolean valueAxisVisible() {
        Object v = chartProps.get("valueAxisVisible");
        return v == null || Boolean.TRUE.equals(v);
    }

    /** The trendlines on the series; empty when it has none. */
    public List<Trendline> trendlines(int seriesIndex) {
        List<Trendline> out = new ArrayList<>();
        Object raw = series(seriesIndex).get("trendlines");
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> tm) {
                    // Defaults per field: kind "linear", forward and backward 0, order 2, period
                    // 2, and both display flags false.
                    out.add(new Trendline(str(tm.get("kind"), "linear"), dbl(tm.get("forward"), 0d),
                            dbl(tm.get("backward"), 0d), intOf(tm.get("order"), 2),
                            intOf(tm.get("period"), 2), Boolean.TRUE.equals(tm.get("showEquation")),
                            Boolean.TRUE.equals(tm.get("showRSquared"))));
                }
            }
        }
        return out;
    }

    /**
     * The series-level data-label settings, or {@code null} when the series carries none.
     */
    public DataLabels seriesDataLabels(int seriesIndex) {
        Object raw = series(seriesIndex).get("dataLabels");
        if (raw instanceof Map<?, ?> dm) {
            // `rotation` is stored in 60000ths of a degree and `size` in 1/100 pt;
            // convert to degrees and points.
            Object rot = dm.get("rotation");
            // Rounds to whole degrees, e.g. 5400000 gives 90 and -2700000 gives -45; a missing or
            // non-numeric value stays null.
            Integer rotationDeg = rot instanceof Number rotNum
                    ? Integer.valueOf((int) Math.round(rotNum.doubleValue() / 60000d)) : null;
            Object sz = dm.get("size");
            // Not rounded, e.g. 1100 gives 11.0 pt and 1050 gives 10.5 pt.
            Double fontPt = sz instanceof Number sizeNum ? Double.valueOf(sizeNum.doubleValue() / 100d) : null;
            // Tri-state: null when no boolean is stored, so "not set" stays distinct from false.
            Boolean bold = dm.get("bold") instanceof Boolean boldValue ? boldValue : null;
            return new DataLabels(Boolean.TRUE.equals(dm.get("showValue")),
                    Boolean.TRUE.equals(dm.get("showCategoryName")),
                    Boolean.TRUE.equals(dm.get("showSeriesName")),
                    Boolean.TRUE.equals(dm.get("showPercent")),
                    Boolean.TRUE.equals(dm.get("showLegendKey")),
                    (String) dm.get("position"), (String) dm.get("numberFormat"), rotationDeg,
                    colorFromHex(dm.get("textColor")), bold, fontPt);
        }
        return null;
    }

    /** The error bars on the series, or {@code null} when it has none. */
    public ErrorBars errorBars(int seriesIndex) {
        Object raw = series(seriesIndex).get("errorBars");
        if (raw instanceof Map<?, ?> em) {
            // Defaults per field: direction "y", barType "both", valType "fixedVal"; val stays
            // null when absent.
            return new ErrorBars(str(em.get("direction"), "y"), str(em.get("barType"), "both"),
                    str(em.get("valType"), "fixedVal"), doubleOf(em.get("val")),
                    Boolean.TRUE.equals(em.get("endCap")));
        }
        return null;
    }

    // --- extended charts (read-only raw payloads) -------------------------------------------

    /** Whether this chart is an extended chart. */
    public boolean isExtendedChart() {
        // Only a String under this key counts, so a present key holding another type reads as
        // conventional.
        return chartProps.get("extendedChartEx") instanceof String;
    }

    /** The raw chart data of an extended chart, or {@code null} for a conventional chart. */
    public String extendedChartExData() {
        return (String) chartProps.get("extendedChartEx");
    }

    /** The colors data of an extended chart, or {@code null} when none was captured. */
    public String extendedColorsData() {
        return (String) chartProps.get("extendedColors");
    }

    /** The style data of an extended chart, or {@code null} when none was captured. */
    public String extendedStyleData() {
        return (String) chartProps.get("extendedStyle");
    }

    /**
     * Sets (replaces) the chart title; pass {@code null} or an empty string to clear it.
     */
    public ChartView setTitle(String title) {
        // Null is stored as an empty string rather than removing the key, unlike setAutoTitle.
        chartProps.put("title", title == null ? "" : title);
        push();
        return this;
    }

    /** Sets the legend position. */
    public ChartView setLegend(LegendPosition position) {
        // A null position throws NullPointerException before anything is written.
        chartProps.put("legendPosition", position.token());
        push();
        return this;
    }

    /** Shows or hides the legend. */
    public ChartView setLegendVisible(boolean visible) {
        chartProps.put("legendVisible", visible);
        push();
        return this;
    }

    /** Shows or hides the category (X) axis. */
    public ChartView setCategoryAxisVisible(boolean visible) {
        chartProps.put("categoryAxisVisible", visible);
        push();
        return this;
    }

    /** Shows or hides the value (Y) axis. */
    public ChartView setValueAxisVisible(boolean visible) {
        chartProps.put("valueAxisVisible", visible);
        push();
        return this;
    }

    /**
     * Toggles the auto-generated chart title. Enabling it also drops any literal title.
     */
    public ChartView setAutoTitle(boolean auto) {
        chartProps.put("autoTitle", auto);
        if (auto) {
            // Turning auto off later does not bring back the dropped title.
            chartProps.remove("title");
        }
        push();
        return this;
    }

    /** Sets the series solid fill; pass {@code null} to clear. */
    public ChartView setSeriesFill(int seriesIndex, Color fill) {
        // series() throws on a bad index before anything is changed, so no write happens.
        Map<String, Object> s = series(seriesIndex);
        if (fill == null) {
            s.remove("fillColor");
        } else {
            // Only RGB is stored; the colour's alpha is not kept.
            s.put("fillColor", hexOf(fill));
        }
        push();
        return this;
    }

    /** Shows or hides data labels on the series. */
    public ChartView setShowDataLabels(boolean show) {
        chartProps.put("showDataLabels", show);
        push();
        return this;
    }

    /** Switches the chart between a 2D and a 3D render. */
    public ChartView setThreeD(boolean threeD) {
        chartProps.put("is3d", threeD);
        push();
        return this;
    }

    /** Sets the gap width between bar/column groups, as a percentage. */
    public ChartView setGapWidth(int percent) {
        chartProps.put("gapWidth", percent);
        push();
        return this;
    }

    /** Sets the bar/column overlap percentage. */
    public ChartView setOverlap(int percent) {
        chartProps.put("overlap", percent);
        push();
        return this;
    }

    /** Sets the doughnut hole size percentage. */
    public ChartView setHoleSize(int percent) {
        chartProps.put("holeSize", percent);
        push();
        return this;
    }

    /** Sets the category (X) axis title; pass {@code null} or empty to clear. */
    public ChartView setCategoryAxisTitle(String title) {
        chartProps.put("categoryAxisTitle", title == null ? "" : title);
        push();
        return this;
    }

    /** Sets the value (Y) axis title; pass {@code null} or empty to clear. */
    public ChartView setValueAxisTitle(String title) {
        chartProps.put("valueAxisTitle", title == null ? "" : title);
        push();
        return this;
    }

    /** Sets the value-axis min/max scale. */
    public ChartView setValueAxisScale(double min, double max) {
        // Both bounds are always written together; the values are not checked against each other.
        chartProps.put("valueAxisMin", min);
        chartProps.put("valueAxisMax", max);
        push();
        return this;
    }

    /** Re-anchors the chart to the given cells. */
    public ChartView setAnchor(int fromRow, int fromColumn, int toRow, int toColumn) {
        // Sub-cell offsets are left as they were, so anchorOffsets() keeps its old values.
        chartProps.put("fromRow", fromRow);
        chartProps.put("fromCol", fromColumn);
        chartProps.put("toRow", toRow);
        chartProps.put("toCol", toColumn);
        push();
        return this;
    }

    /**
     * Re-points the series values and, when non-null, its name and categories.
     */
    public ChartView setSeries(int seriesIndex, String name, String valuesRef, String categoriesRef) {
        Map<String, Object> s = series(seriesIndex);
        if (name != null) {
            s.put("name", name);
        }
        // Unlike name and categories, values is always overwritten, even with null.
        s.put("values", valuesRef);
        // A null categoriesRef means "leave the category axis untouched".
        if (categoriesRef != null) {
            s.put("categories", categoriesRef);
        }
        push();
        return this;
    }

    /**
     * Appends a trendline to the series.
     */
    public ChartView addTrendline(int seriesIndex, Trendline trendline) {
        Map<String, Object> s = series(seriesIndex);
        Object raw = s.get("trendlines");
        // An existing list is reused in place, so the cached map is edited directly; the put below
        // only matters when a new list was created.
        List<Object> list = raw instanceof List<?> existing
                ? asObjectList(existing) : new ArrayList<>();
        Map<String, Object> tm = new LinkedHashMap<>();
        tm.put("kind", trendline.kind());
        tm.put("forward", trendline.forward());
        tm.put("backward", trendline.backward());
        tm.put("order", trendline.order());
        tm.put("period", trendline.period());
        tm.put("showEquation", trendline.showEquation());
        tm.put("showRSquared", trendline.showRSquared());
        list.add(tm);
        s.put("trendlines", list);
        push();
        return this;
    }

    /** Removes every trendline from the series. */
    public ChartView clearTrendlines(int seriesIndex) {
        Map<String, Object> s = series(seriesIndex);
        s.remove("trendlines");
        // Besides dropping the key, an explicit flag is sent, so the write carries a clear
        // instruction rather than only an absent entry.
        s.put("clearTrendlines", true);
        push();
        return this;
    }

    /**
     * Sets (replaces) the series error bars; pass {@code null} to remove them. The value is
     * written only when non-null.
     */
    public ChartView setErrorBars(int seriesIndex, ErrorBars errorBars) {
        Map<String, Object> s = series(seriesIndex);
        if (errorBars == null) {
            s.remove("errorBars");
            // Same pattern as clearTrendlines: the key is removed and a clear flag is set for the
            // engine.
            s.put("clearErrorBars", true);
        } else {
            Map<String, Object> em = new LinkedHashMap<>();
            em.put("direction", errorBars.direction());
            em.put("barType", errorBars.barType());
            em.put("valType", errorBars.valueType());
            // A null value is left out, so it reads back as null rather than 0.
            if (errorBars.value() != null) {
                em.put("val", errorBars.value());
            }
            em.put("endCap", errorBars.endCap());
            s.put("errorBars", em);
        }
        push();
        return this;
    }

    /** Sets (replaces) the series-level data labels; pass {@code null} to clear them. */
    public ChartView setSeriesDataLabels(int seriesIndex, DataLabels labels) {
        Map<String, Object> s = series(seriesIndex);
        if (labels == null) {
            s.remove("dataLabels");
            // Same pattern as clearTrendlines: the key is removed and a clear flag is set for the
            // engine.
            s.put("clearDataLabels", true);
        } else {
            Map<String, Object> dm = new LinkedHashMap<>();
            dm.put("showValue", labels.showValue());
            dm.put("showCategoryName", labels.showCategoryName());
            dm.put("showSeriesName", labels.showSeriesName());
            dm.put("showPercent", labels.showPercent());
            dm.put("showLegendKey", labels.showLegendKey());
            // The optional fields are written only when set, in the units seriesDataLabels reads:
            // rotation in 60000ths of a degree, colour as six hex digits, size in 1/100 pt.
            if (labels.position() != null) {
                dm.put("position", labels.position());
            }
            if (labels.numberFormat() != null) {
                dm.put("numberFormat", labels.numberFormat());
            }
            if (labels.rotation() != null) {
                dm.put("rotation", labels.rotation().intValue() * 60000);
            }
            if (labels.textColor() != null) {
                dm.put("textColor", hexOf(labels.textColor()));
            }
            if (labels.bold() != null) {
                dm.put("bold", labels.bold());
            }
            if (labels.fontSize() != null) {
                dm.put("size", (int) Math.round(labels.fontSize().doubleValue() * 100.0));
            }
            s.put("dataLabels", dm);
        }
        push();
        return this;
    }

    // --- internals -------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> seriesList() {
        // Even a read creates and stores an empty series list when the key is missing or not a
        // list, so the next write sends a "series" entry the engine did not supply.
        Object raw = chartProps.get("series");
        if (raw instanceof List<?> list) {
            // Unchecked cast: elements are not checked, so a non-map entry fails with
            // ClassCastException only when series() returns it.
            return (List<Map<String, Object>>) list;
        }
        List<Map<String, Object>> fresh = new ArrayList<>();
        chartProps.put("series", fresh);
        return fresh;
    }

    private Map<String, Object> series(int seriesIndex) {
        List<Map<String, Object>> list = seriesList();
        // Both negative and too-large indexes are rejected before the list is touched.
        if (seriesIndex < 0 || seriesIndex >= list.size()) {
            throw new AxyraException("series index out of range: " + seriesIndex);
        }
        return list.get(seriesIndex);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asObjectList(List<?> list) {
        // Same list object, only retyped, so adding to it edits the cached map.
        return (List<Object>) list;
    }

    private static int intOf(Object v, int fallback) {
        // Non-integer numbers are truncated, e.g. 12.7 becomes 12; anything non-numeric uses the
        // fallback.
        return v instanceof Number n ? n.intValue() : fallback;
    }

    private static Double doubleOf(Object v) {
        return v instanceof Number n ? Double.valueOf(n.doubleValue()) : null;
    }

    private static double dbl(Object v, double fallback) {
        return v instanceof Number n ? n.doubleValue() : fallback;
    }

    private static String str(Object v, String fallback) {
        return v instanceof String s ? s : fallback;
    }

    private static Color colorFromHex(Object v) {
        // Only exactly six hex digits are accepted; other lengths, e.g. eight-digit ARGB or a "#"
        // prefix, read as null, as does unparsable text.
        if (v instanceof String hex && hex.length() == 6) {
            try {
                // Alpha is forced opaque, e.g. "3366CC" becomes 0xFF3366CC.
                return Color.of(
                        0xFF000000 | Integer.parseInt(hex, 16));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static String hexOf(Color c) {
        // Alpha is dropped and the value is zero-padded uppercase, e.g. 0x80003366 becomes
        // "003366".
        return String.format("%06X", c.argb() & 0x00FFFFFF);
    }
}
