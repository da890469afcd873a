package io.obrifen.axyra.sheets.content;

import java.util.List;
import java.util.Map;

/**
 * A read-only view of a SmartArt diagram anchor.
 *
 * @param layoutFamily the diagram layout family (e.g. {@code "process"}, {@code "cycle"})
 * @param layoutId     the diagram layout id (e.g. {@code "cycle1"})
 * @param quickStyle   the quick-style id, or {@code null}
 * @param colorStyle   the color style id, or {@code null}
 * @param fromRow      the anchor start row
 * @param fromCol      the anchor start column
 * @param toRow        the anchor end row
 * @param toCol        the anchor end column
 * @param nodeTexts    the visible text of each node
 */
public record SmartArt(String layoutFamily, String layoutId, String quickStyle, String colorStyle,
                       int fromRow, int fromCol, int toRow, int toCol, List<String> nodeTexts) {

    /** Binds one SmartArt's read map verbatim. */
    public static SmartArt fromMap(Map<String, Object> m) {
        // Missing layout ids become "". quickStyle and colorStyle stay null when absent. A missing
        // or non-numeric anchor becomes 0.
        return new SmartArt(
                str(m.get("layoutFamily")),
                str(m.get("layoutId")),
                nullableStr(m.get("quickStyle")),
                nullableStr(m.get("colorStyle")),
                intOf(m.get("fromRow"), 0),
                intOf(m.get("fromCol"), 0),
                intOf(m.get("toRow"), 0),
                intOf(m.get("toCol"), 0),
                strings(m.get("nodeTexts")));
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static String nullableStr(Object o) {
        return o == null ? null : o.toString();
    }

    private static int intOf(Object o, int fallback) {
        // intValue truncates, so 3.9 becomes 3.
        return o instanceof Number n ? n.intValue() : fallback;
    }

    private static List<String> strings(Object o) {
        if (o instanceof List<?> list) {
            // Null elements become "" and are kept, so node positions are preserved. Stream.toList
            // returns an unmodifiable list.
            return list.stream().map(SmartArt::str).toList();
        }
        // Anything other than a List gives an empty, immutable list.
        return List.of();
    }
}
