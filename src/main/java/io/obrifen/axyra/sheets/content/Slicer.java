package io.obrifen.axyra.sheets.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A read-only snapshot of one slicer: name, caption, cache name, source field, bound pivot table,
 * style, selected items and anchor.
 *
 * @param name          the slicer name
 * @param caption       the slicer caption
 * @param cacheName     the slicer-cache name
 * @param source        the source field/header name
 * @param pivotTable    the pivot table it filters ({@code ""} when none)
 * @param style         the slicer style name
 * @param selectedItems the selected items
 * @param sheetIndex    the worksheet the slicer anchors on, or {@code -1} when unset
 * @param row           top-left anchor row (0-based)
 * @param col           top-left anchor column (0-based)
 * @param endRow        bottom-right anchor row (0-based)
 * @param endCol        bottom-right anchor column (0-based)
 */
public record Slicer(
        String name,
        String caption,
        String cacheName,
        String source,
        String pivotTable,
        String style,
        List<String> selectedItems,
        int sheetIndex,
        int row,
        int col,
        int endRow,
        int endCol) {

    /** Binds one slicers entry's read map verbatim. */
    public static Slicer fromMap(Map<String, Object> m) {
        // Missing strings become "", never null, and a missing selection an empty list. sheetIndex
        // falls back to -1, and anchor cells fall back to 0.
        List<String> selected = new ArrayList<>();
        if (m.get("selectedItems") instanceof List<?> items) {
            for (Object item : items) {
                selected.add(str(item));
            }
        }
        return new Slicer(
                str(m.get("name")),
                str(m.get("caption")),
                str(m.get("cacheName")),
                str(m.get("source")),
                str(m.get("pivotTable")),
                str(m.get("style")),
                selected,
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
        return o instanceof Number n ? n.intValue() : fallback;
    }
}
