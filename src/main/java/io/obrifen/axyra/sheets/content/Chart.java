package io.obrifen.axyra.sheets.content;

import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.style.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A spreadsheet chart spec. Immutable; built fluently per chart type and serialized to JSON.
 *
 * <p>A chart has a <b>type</b> token, an optional <b>title</b>, a list of <b>series</b> (a values
 * range, optionally with a categories range) and chart-wide options:
 *
 * <pre>{@code
 * Chart.column()
 *         .title("Quarterly revenue")
 *         .series("Revenue", "B2:B5", "A2:A5")
 *         .build();
 * }</pre>
 */
public final class Chart {

    /**
     * Whole spec keyed by the JSON property names. Charts from build() get their own copy of the
     * builder's top-level map, so later builder calls add no keys here.
     */
    private final Map<String, Object> m;

    private Chart(Map<String, Object> m) {
        this.m = m;
    }

    // ---- type entry points ------------------------------------------------------------------

    public static Builder column() {
        return new Builder("column");
    }

    public static Builder bar() {
        return new Builder("bar");
    }

    public static Builder line() {
        return new Builder("line");
    }

    public static Builder pie() {
        return new Builder("pie");
    }

    public static Builder area() {
        return new Builder("area");
    }

    public static Builder scatter() {
        return new Builder("scatter");
    }

    public static Builder doughnut() {
        return new Builder("doughnut");
    }

    public static Builder radar() {
        return new Builder("radar");
    }

    public static Builder bubble() {
        return new Builder("bubble");
    }

    public static Builder combo() {
        return new Builder("combo");
    }

    public static Builder surface() {
        return new Builder("surface");
    }

    public static Builder stock() {
        return new Builder("stock");
    }

    public static Builder waterfall() {
        return new Builder("waterfall");
    }

    public static Builder histogram() {
        return new Builder("histogram");
    }

    public static Builder funnel() {
        return new Builder("funnel");
    }

    public static Builder treemap() {
        return new Builder("treemap");
    }

    public static Builder sunburst() {
        return new Builder("sunburst");
    }

    public static Builder boxWhisker() {
        return new Builder("boxWhisker");
    }

    public static Builder pareto() {
        return new Builder("pareto");
    }

    public static Builder map() {
        return new Builder("map");
    }

    /** Generic entry point by type token, for types without a dedicated factory. */
    public static Builder of(String type) {
        return new Builder(type);
    }

    /** A builder pre-filled with this chart's spec. */
    public Builder toBuilder() {
        // A spec with no "type" key is rebuilt as a column chart.
        Builder b = new Builder(String.valueOf(m.getOrDefault("type", "column")));
        b.m.putAll(m);
        // deep copy so the clone's series, with their point and trendline lists, can be edited
        // without mutating this
        Object series = b.m.remove("series");
        if (series instanceof List<?> list) {
            for (Object s : list) {
                if (s instanceof Map<?, ?> one) {
                    // Entries that are not maps are dropped from the clone.
                    b.series.add((Map<String, Object>) deepCopy(one));
                }
            }
        }
        return b;
    }

    /** A copy of {@code o} with every nested map and list copied too; other values are shared. */
    private static Object deepCopy(Object o) {
        if (o instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), deepCopy(v)));
            return copy;
        }
        if (o instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(v -> copy.add(deepCopy(v)));
            return copy;
        }
        return o;
    }

    // ---- typed inspectors ---------------------------------------------------------------

    /** @return the chart type token (column, bar, line, pie, bubble, ...). */
    public String type() {
        Object v = m.get("type");
        // Unlike the other text inspectors, a missing type yields an empty string, not null.
        return v == null ? "" : v.toString();
    }

    /** @return the chart title, or {@code null}. */
    public String title() {
        Object v = m.get("title");
        return v == null ? null : v.toString();
    }

    /** @return whether Excel auto-titles the chart instead of a fixed {@link #title()}. */
    public boolean titleAuto() {
        // A missing key or a non-Boolean value both read as false.
        return Boolean.TRUE.equals(m.get("autoTitle"));
    }

    /** @return the number of series attached. */
    public int seriesCount() {
        Object v = m.get("series");
        // A missing or non-list "series" value counts as zero series.
        return v instanceof List<?> l ? l.size() : 0;
    }

    /** @return where Excel places the legend (default {@link LegendPosition#RIGHT}). */
    public LegendPosition legendPosition() {
        Object v = m.get("legendPosition");
        // Only an absent key defaults to RIGHT; any stored token is passed to LegendPosition.from
        // as is.
        return v == null ? LegendPosition.RIGHT : LegendPosition.from(v.toString());
    }

    /** @return whether data labels are shown on the series. */
    public boolean showDataLabels() {
        return Boolean.TRUE.equals(m.get("showDataLabels"));
    }

    /** @return whether the chart is rendered 3-D. */
    public boolean is3d() {
        return Boolean.TRUE.equals(m.get("is3d"));
    }

    /** @return the category (x) axis title, or {@code null}. */
    public String categoryAxisTitle() {
        Object v = m.get("categoryAxisTitle");
        return v == null ? null : v.toString();
    }

    /** @return the value (y) axis title, or {@code null}. */
    public String valueAxisTitle() {
        Object v = m.get("valueAxisTitle");
        return v == null ? null : v.toString();
    }

    /** @return the pivot source, or {@code null}. */
    public String pivotSource() {
        Object v = m.get("pivotSource");
        return v == null ? null : v.toString();
    }

    public String toJson() {
        return Json.encode(m, "chart");
    }

    @SuppressWarnings("unchecked")
    public static Chart fromJson(String json) {
        // The decoded map becomes the spec directly, so builder invariants such as title versus
        // autoTitle hold only if the JSON keeps them.
        return new Chart(Json.decode(json, "chart"));
    }

    public static final class Builder {
        private final Map<String, Object> m = new LinkedHashMap<>();
        /**
         * Series stay outside the map until build() so the series-level options can reach the last
         * one added.
         */
        private final List<Map<String, Object>> series = new ArrayList<>();

        Builder(String type) {
            m.put("type", type);
        }

        /** @param title the chart title (turns off auto title) */
        public Builder title(String title) {
            m.put("title", title);
            // A fixed title and the auto-title flag never coexist; the last call wins.
            m.remove("autoTitle");
            return this;
        }

        /**
         * @param on let Excel auto-generate the chart title instead of a fixed
         *     {@link #title(String)}. Turning it on removes a fixed title.
         */
        public Builder autoTitle(boolean on) {
            if (on) {
                m.put("autoTitle", true);
                // Turning auto title off only clears the flag and does not bring back an earlier
                // fixed title.
                m.remove("title");
            } else {
                m.remove("autoTitle");
            }
            return this;
        }

        /** @param position where Excel places the legend */
        public Builder legend(LegendPosition position) {
            // The position must be non-null because its token is read right away.
            m.put("legendPosition", position.token());
            return this;
        }

        /** @param visible whether to draw the legend at all */
        public Builder legendVisible(boolean visible) {
            m.put("legendVisible", visible);
            return this;
        }

        /** @param visible whether to draw the category (x) axis */
        public Builder categoryAxisVisible(boolean visible) {
            m.put("categoryAxisVisible", visible);
            return this;
        }

        /** @param visible whether to draw the value (y) axis */
        public Builder valueAxisVisible(boolean visible) {
            m.put("valueAxisVisible", visible);
            return this;
        }

        /** @param show whether to display data labels on the series */
        public Builder showDataLabels(boolean show) {
            m.put("showDataLabels", show);
            return this;
        }

        /** @param on render the chart in 3-D */
        public Builder threeD(boolean on) {
            m.put("is3d", on);
            return this;
        }

        /** @param grouping bar/column or line grouping token */
        public Builder grouping(String grouping) {
            m.put("grouping", grouping);
            return this;
        }

        /** @param percent bar/column gap width, as a percentage */
        public Builder gapWidth(int percent) {
            m.put("gapWidth", percent);
            return this;
        }

        /** @param percent series overlap, as a percentage */
        public Builder overlap(int percent) {
            m.put("overlap", percent);
            return this;
        }

        /** @param percent doughnut hole size, as a percentage */
        public Builder holeSize(int percent) {
            m.put("holeSize", percent);
            return this;
        }

        // ---- Geometry -------------------------------------------------------------------

        /**
         * Anchor the chart by zero-based cell coordinates (top-left {@code from*}, bottom-right
         * {@code to*}).
         */
        public Builder anchor(int fromRow, int fromColumn, int toRow, int toColumn) {
            // Stored as given; nothing checks that "to" lies below or right of "from".
            m.put("fromRow", fromRow);
            m.put("fromCol", fromColumn);
            m.put("toRow", toRow);
            m.put("toCol", toColumn);
            return this;
        }

        /** Fine offsets from the anchor cell corners, shifting the chart by a sub-cell amount. */
        public Builder anchorOffsets(int fromColOff, int fromRowOff, int toColOff, int toRowOff) {
            m.put("fromColOff", fromColOff);
            m.put("fromRowOff", fromRowOff);
            m.put("toColOff", toColOff);
            m.put("toRowOff", toRowOff);
            return this;
        }

        // ---- Overall appearance ---------------------------------------------------------

        /** @param fill chart-area (whole chart background) fill */
        public Builder chartAreaFill(Color fill) {
            // A null color is ignored and leaves any earlier fill in place; it does not clear it.
            if (fill != null) m.put("chartAreaFill", hex(fill));
            return this;
        }

        /** @param color chart-area border color */
        public Builder chartAreaBorder(Color color) {
            if (color != null) m.put("chartAreaLineColor", hex(color));
            return this;
        }

        /** Remove the chart-area border. */
        public Builder chartAreaNoBorder() {
            // No method clears this flag, and it is stored alongside any border color set before
            // or after.
            m.put("chartAreaNoLine", true);
            return this;
        }

        /** Make the chart area fill transparent (no fill). */
        public Builder chartAreaNoFill() {
            m.put("chartAreaNoFill", true);
            return this;
        }

        /** @param fill plot-area (inner plotting area) fill */
        public Builder plotAreaFill(Color fill) {
            if (fill != null) m.put("plotAreaFill", hex(fill));
            return this;
        }

        /** @param color plot-area border color */
        public Builder plotAreaBorder(Color color) {
            if (color != null) m.put("plotAreaLineColor", hex(color));
            return this;
        }

        /** Remove the plot-area border. */
        public Builder plotAreaNoBorder() {
            m.put("plotAreaNoLine", true);
            return this;
        }

        /** Make the plot area transparent (no fill). */
        public Builder plotAreaNoFill() {
            m.put("plotAreaNoFill", true);
            return this;
        }

        // ---- Series ---------------------------------------------------------------------

        /** @param name series legend name */
        public Builder series(String name, String valuesRef) {
            // Same as the three-argument form with no category range.
            return series(name, valuesRef, null);
        }

        /**
         * Add a series.
         *
         * @param name series name (the legend label)
         * @param valuesRef values range, e.g. {@code "B2:B5"}
         * @param categoriesRef optional category-axis range, e.g. {@code "A2:A5"}
         */
        public Builder series(String name, String valuesRef, String categoriesRef) {
            Map<String, Object> s = new LinkedHashMap<>();
            // A null name leaves the key out. The values range is stored even when null.
            if (name != null) s.put("name", name);
            s.put("values", valuesRef);
            if (categoriesRef != null) s.put("categories", categoriesRef);
            series.add(s);
            return this;
        }

        /**
         * Add a series with an explicit solid fill color (every data point). For per-point
         * colors instead, add a plain series then {@link #pointFill(int, Color)} and
         * {@link #pointExplosion(int, int)}.
         */
        public Builder series(String name, String valuesRef, String categoriesRef, Color fill) {
            series(name, valuesRef, categoriesRef);
            // Applies to the series just added, before any later series call can change which one
            // is last.
            if (fill != null) series.get(series.size() - 1).put("fillColor", hex(fill));
            return this;
        }

        // ---- Per point (pie, etc.) -------------------------------------------------------

        /** @param fill the fill color for data point {@code pointIndex} (0-based) of the last series */
        public Builder pointFill(int pointIndex, Color fill) {
            // A null fill creates no data-point entry at all. A non-null fill needs a series to
            // exist already.
            if (fill != null) pointOverride(pointIndex).put("fillColor", hex(fill));
            return this;
        }

        /** @param percent the explosion offset of data point {@code pointIndex} of the last series */
        public Builder pointExplosion(int pointIndex, int percent) {
            // Throws IllegalStateException when no series has been added yet.
            pointOverride(pointIndex).put("explosion", percent);
            return this;
        }

        /** The data-point override map for {@code pointIndex} on the last series, created on demand. */
        private Map<String, Object> pointOverride(int pointIndex) {
            Map<String, Object> s = lastSeries();
            @SuppressWarnings("unchecked")
            List<Object> pts = (List<Object>) s.computeIfAbsent("dataPoints", k -> new ArrayList<>());
            for (Object o : pts) { // reuse an existing idx entry so fill and explosion merge
                // Matched through Number.intValue so indexes held as a wider numeric type still
                // match the int passed in.
                if (o instanceof Map<?, ?> m && m.get("idx") instanceof Number n && n.intValue() == pointIndex) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> existing = (Map<String, Object>) o;
                    return existing;
                }
            }
            // New entries are appended in call order, not sorted by index.
            Map<String, Object> dp = new LinkedHashMap<>();
            dp.put("idx", pointIndex);
            pts.add(dp);
            return dp;
        }

        // ---- 3-D appearance ---------------------------------------------------------------

        /**
         * The 3-D view (rotation and depth). Turns on {@link #threeD(boolean)}.
         *
         * @param rotX elevation
         * @param rotY rotation around the vertical axis
         * @param depthPercent the depth, as a percentage
         */
        public Builder view3D(int rotX, int rotY, int depthPercent) {
            // Forces 3-D on. A later threeD(false) clears the flag but keeps the stored view.
            m.put("is3d", true);
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("rotX", rotX);
            v.put("rotY", rotY);
            v.put("depthPercent", depthPercent);
            // Replaces any earlier view rather than merging with it.
            m.put("view3d", v);
            return this;
        }

        // ---- Manual layout (free positioning of elements) --------------------------------

        /** The plot area's position ({@code x}, {@code y}) and size ({@code w}, {@code h}). */
        public Builder plotAreaLayout(double x, double y, double w, double h) {
            m.put("plotLayout", layoutMap(x, y, w, h));
            return this;
        }

        /** The legend's position ({@code x}, {@code y}) and size ({@code w}, {@code h}). */
        public Builder legendLayout(double x, double y, double w, double h) {
            m.put("legendLayout", layoutMap(x, y, w, h));
            return this;
        }

        /** The chart title's position ({@code x}, {@code y}) and size ({@code w}, {@code h}). */
        public Builder titleLayout(double x, double y, double w, double h) {
            m.put("titleLayout", layoutMap(x, y, w, h));
            return this;
        }

        /**
         * Values are stored unchecked; no range or unit is enforced here.
         */
        private static Map<String, Object> layoutMap(double x, double y, double w, double h) {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("x", x);
            l.put("y", y);
            l.put("w", w);
            l.put("h", h);
            return l;
        }

        private static String hex(Color color) {
            // Alpha is dropped and RGB is written as six upper-case hex digits, zero-padded. For
            // example, 0x80FF0000 becomes "FF0000" and 0xFF00000A becomes "00000A".
            return String.format("%06X", color.argb() & 0xFFFFFF);
        }

        // ---- Trendline / error bars / data labels, per series ------------------------------

        /** @param trendline a trendline on the last series (see {@link Trendline}) */
        public Builder trendline(Trendline trendline) {
            // Each call appends, so a series can carry several trendlines.
            Map<String, Object> s = lastSeries();
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) s.computeIfAbsent("trendlines", k -> new ArrayList<>());
            Map<String, Object> tm = new LinkedHashMap<>();
            tm.put("kind", trendline.kind());
            tm.put("forward", trendline.forward());
            tm.put("backward", trendline.backward());
            tm.put("order", trendline.order());
            tm.put("period", trendline.period());
            tm.put("showEquation", trendline.showEquation());
            tm.put("showRSquared", trendline.showRSquared());
            list.add(tm);
            return this;
        }

        /** @param errorBars error bars on the last series (see {@link ErrorBars}) */
        public Builder errorBars(ErrorBars errorBars) {
            Map<String, Object> s = lastSeries();
            Map<String, Object> em = new LinkedHashMap<>();
            em.put("direction", errorBars.direction());
            em.put("barType", errorBars.barType());
            em.put("valType", errorBars.valueType());
            // A null value leaves out "val" entirely instead of writing null.
            if (errorBars.value() != null) em.put("val", errorBars.value());
            em.put("endCap", errorBars.endCap());
            // One error-bar spec per series; a second call replaces the first.
            s.put("errorBars", em);
            return this;
        }

        /**
         * Data labels on the last series, distinct from the chart-wide
         * {@link #showDataLabels(boolean)}. Pass {@code null} to remove them.
         */
        public Builder dataLabels(DataLabels labels) {
            Map<String, Object> s = lastSeries();
            if (labels == null) {
                s.remove("dataLabels");
                return this;
            }
            Map<String, Object> dm = new LinkedHashMap<>();
            dm.put("showValue", labels.showValue());
            dm.put("showCategoryName", labels.showCategoryName());
            dm.put("showSeriesName", labels.showSeriesName());
            dm.put("showPercent", labels.showPercent());
            dm.put("showLegendKey", labels.showLegendKey());
            if (labels.position() != null) dm.put("position", labels.position());
            if (labels.numberFormat() != null) dm.put("numberFormat", labels.numberFormat());
            // Degrees are scaled by 60000, so a rotation of 45 is stored as 2700000.
            if (labels.rotation() != null) dm.put("rotation", labels.rotation().intValue() * 60000);
            // The text color is 6 hex digits; bold is three-state (null = default); size is
            // hundredths of a point.
            if (labels.textColor() != null) dm.put("textColor", hex(labels.textColor()));
            if (labels.bold() != null) dm.put("bold", labels.bold());
            // Points are scaled to hundredths and rounded, so 10.5 becomes 1050 and 11.333 becomes
            // 1133.
            if (labels.fontSize() != null) dm.put("size", (int) Math.round(labels.fontSize().doubleValue() * 100.0));
            s.put("dataLabels", dm);
            return this;
        }

        private Map<String, Object> lastSeries() {
            // Every per-series option goes through here, so calling one before the first series
            // throws instead of attaching it to nothing.
            if (series.isEmpty()) throw new IllegalStateException("add a series before attaching series options");
            return series.get(series.size() - 1);
        }

        // ---- Modern Excel appearance ----------------------------------------------------

        /**
         * Carry the chart's Excel-2016 <b>cx</b> parts verbatim, base64-encoded. A no-op when
         * {@code chartExBase64} is {@code null}.
         *
         * @param chartExBase64 the {@code chartEx} xml, base64
         * @param colorsBase64 the {@code chartColorStyle} xml, base64 (may be {@code null})
         * @param styleBase64 the {@code chartStyle} xml, base64 (may be {@code null})
         */
        public Builder extendedApparatus(String chartExBase64, String colorsBase64, String styleBase64) {
            // The color and style parts are kept only together with the chartEx part; given alone
            // they are dropped.
            if (chartExBase64 != null) {
                m.put("extendedChartEx", chartExBase64);
                if (colorsBase64 != null) m.put("extendedColors", colorsBase64);
                if (styleBase64 != null) m.put("extendedStyle", styleBase64);
            }
            return this;
        }

        /** @param title the category (x) axis title */
        public Builder categoryAxisTitle(String title) {
            m.put("categoryAxisTitle", title);
            return this;
        }

        /** @param title the value (y) axis title */
        public Builder valueAxisTitle(String title) {
            m.put("valueAxisTitle", title);
            return this;
        }

        /** Scale the value (y) axis to fixed min/max bounds instead of auto-scaling. */
        public Builder valueAxisScale(double min, double max) {
            // Nothing checks that min is below max.
            m.put("valueAxisMin", min);
            m.put("valueAxisMax", max);
            return this;
        }

        public Chart build() {
            // The series are copied deeply, so series added or edited on the builder after
            // build() do not reach this chart.
            m.put("series", deepCopy(series));
            return new Chart(new LinkedHashMap<>(m));
        }
    }
}
