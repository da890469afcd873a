package io.obrifen.axyra.sheets.content;

import io.obrifen.axyra.sheets.internal.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A read-only view of one in-cell sparkline group: {@link #style} carries the styling settings, and
 * {@link #type} + {@link #sparklines} expose the group's structure.
 *
 * @param type         {@code "line"} / {@code "column"} / {@code "winLoss"}
 * @param showMarkers  markers on every data point (line sparklines)
 * @param showHigh     marker on the highest point
 * @param showLow      marker on the lowest point
 * @param showFirst    marker on the first point
 * @param showLast     marker on the last point
 * @param showNegative markers on negative points
 * @param seriesColor  main series color, or {@code null} when unset
 * @param negativeColor color of negative points/bars, or {@code null}
 * @param axisColor    horizontal-axis color, or {@code null}
 * @param markersColor data-point marker color, or {@code null}
 * @param firstColor   first-point accent color, or {@code null}
 * @param lastColor    last-point accent color, or {@code null}
 * @param highColor    highest-point accent color, or {@code null}
 * @param lowColor     lowest-point accent color, or {@code null}
 * @param minAxisType  vertical-axis minimum scaling, or {@code null}
 * @param maxAxisType  vertical-axis maximum scaling, or {@code null}
 * @param manualMin    value used when {@code minAxisType} is custom
 * @param manualMax    value used when {@code maxAxisType} is custom
 * @param dateAxisRange range reference providing date-axis values, or {@code null}
 * @param sparklines   the group's data/location pairs
 */
public record SparklineGroup(
        String type,
        boolean showMarkers, boolean showHigh, boolean showLow, boolean showFirst, boolean showLast, boolean showNegative,
        String seriesColor, String negativeColor, String axisColor, String markersColor,
        String firstColor, String lastColor, String highColor, String lowColor,
        String minAxisType, String maxAxisType, Double manualMin, Double manualMax,
        String dateAxisRange,
        List<Sparkline> sparklines) {

    /** The styling facet of this group as a {@link SparklineStyle}. */
    public SparklineStyle style() {
        // Arguments are positional and follow SparklineStyle's order, colors first and then flags,
        // not this record's order. Many adjacent String and boolean parameters mean a swap still
        // compiles.
        return new SparklineStyle(seriesColor, negativeColor, axisColor, markersColor, firstColor, lastColor,
                highColor, lowColor, showMarkers, showHigh, showLow, showFirst, showLast, showNegative,
                minAxisType, maxAxisType, manualMin, manualMax, dateAxisRange);
    }

    /**
     * Decodes a sparkline-group JSON payload into a snapshot.
     */
    public static SparklineGroup fromJson(String json) {
        // JSON keys differ from component names: "kind" feeds type, and "colorSeries" through
        // "colorLow" feed the color components.
        var m = Json.decode(json, "sparklineGroup");
        List<Sparkline> lines = new ArrayList<>();
        Object raw = m.get("sparklines");
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                // Non-map entries are skipped. A missing or non-string dataRange or location
                // becomes "", not null.
                if (o instanceof Map<?, ?> sm) {
                    lines.add(new Sparkline(
                            sm.get("dataRange") instanceof String d ? d : "",
                            sm.get("location") instanceof String l ? l : ""));
                }
            }
        }
        return new SparklineGroup(
                m.get("kind") instanceof String k ? k : "line",
                Boolean.TRUE.equals(m.get("showMarkers")),
                Boolean.TRUE.equals(m.get("showHigh")),
                Boolean.TRUE.equals(m.get("showLow")),
                Boolean.TRUE.equals(m.get("showFirst")),
                Boolean.TRUE.equals(m.get("showLast")),
                Boolean.TRUE.equals(m.get("showNegative")),
                str(m, "colorSeries"), str(m, "colorNegative"), str(m, "colorAxis"),
                str(m, "colorMarkers"), str(m, "colorFirst"), str(m, "colorLast"),
                str(m, "colorHigh"), str(m, "colorLow"),
                str(m, "minAxisType"), str(m, "maxAxisType"),
                dbl(m, "manualMin"), dbl(m, "manualMax"),
                str(m, "dateAxisRange"),
                List.copyOf(lines));
    }

    private static String str(Map<String, Object> m, String key) {
        // Only real strings are kept. A number or other type reads as null rather than being
        // converted with toString.
        return m.get(key) instanceof String s ? s : null;
    }

    private static Double dbl(Map<String, Object> m, String key) {
        // Absent or non-numeric manual bounds stay null.
        return m.get(key) instanceof Number n ? n.doubleValue() : null;
    }
}
