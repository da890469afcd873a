package io.obrifen.axyra.sheets.content;

import java.util.Map;

/**
 * A read-only snapshot of one pivot-table timeline slicer: name, caption, cache name, source and
 * date field, level, pivot-cache binding and anchor.
 *
 * @param name        the timeline name
 * @param caption     the timeline caption
 * @param cacheName   the timeline-cache name
 * @param source      the source field/header name
 * @param dateField   the date field name
 * @param level       the bound time level ({@code years/quarters/months/days/…})
 * @param pivotCacheId the pivot cache it is bound to ({@code null} when unbound)
 * @param sheetIndex  the worksheet the timeline anchors on, or {@code -1} when unset
 * @param row         top-left anchor row (0-based)
 * @param col         top-left anchor column (0-based)
 * @param endRow      bottom-right anchor row (0-based)
 * @param endCol      bottom-right anchor column (0-based)
 */
public record Timeline(
        String name,
        String caption,
        String cacheName,
        String source,
        String dateField,
        String level,
        Integer pivotCacheId,
        int sheetIndex,
        int row,
        int col,
        int endRow,
        int endCol) {

    /** Binds one timelines entry's read map verbatim. */
    public static Timeline fromMap(Map<String, Object> m) {
        // Kept as Integer so an absent cache id is null, which keeps "unbound" distinct from cache
        // 0.
        Object pc = m.get("pivotCacheId");
        // Missing strings become "", never null. sheetIndex falls back to -1, and anchor cells
        // fall back to 0.
        return new Timeline(
                str(m.get("name")),
                str(m.get("caption")),
                str(m.get("cacheName")),
                str(m.get("source")),
                str(m.get("dateField")),
                str(m.get("level")),
                pc instanceof Number n ? n.intValue() : null,
                intOf(m.get("sheetIndex"), -1),
                intOf(m.get("row"), 0),
                intOf(m.get("col"), 0),
                intOf(m.get("endRow"), 0),
                intOf(m.get("endCol"), 0));
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static int intOf(Object o, int fallback) {
        // intValue truncates fractional values, so 2.7 becomes 2.
        return o instanceof Number n ? n.intValue() : fallback;
    }
}
