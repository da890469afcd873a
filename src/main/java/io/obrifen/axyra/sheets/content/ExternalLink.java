package io.obrifen.axyra.sheets.content;

import java.util.List;
import java.util.Map;

/**
 * A workbook external-link summary.
 *
 * @param index                external-link index
 * @param name                 external workbook/link name
 * @param sheetNames           external sheet names
 * @param cachedValueCount     number of cached values
 * @param refreshErrorSheets   indexes of sheets whose refresh failed
 */
public record ExternalLink(int index, String name, List<String> sheetNames, int cachedValueCount,
                           List<Integer> refreshErrorSheets) {

    public static ExternalLink fromMap(Map<String, Object> m) {
        // Missing or non-numeric ints become 0, a missing name becomes "", and missing lists
        // become empty. No field is ever null.
        return new ExternalLink(intOf(m.get("index"), 0), str(m.get("name")),
                strings(m.get("sheetNames")), intOf(m.get("cachedValueCount"), 0),
                ints(m.get("refreshErrorSheets")));
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static int intOf(Object o, int fallback) {
        return o instanceof Number n ? n.intValue() : fallback;
    }

    private static List<String> strings(Object o) {
        if (o instanceof List<?> list) {
            // A null element becomes "" through str. The returned list is unmodifiable.
            return list.stream().map(ExternalLink::str).toList();
        }
        return List.of();
    }

    private static List<Integer> ints(Object o) {
        if (o instanceof List<?> list) {
            // Non-numeric entries are dropped and fractions truncated, so [1, "x", 2.7] gives [1,
            // 2].
            return list.stream().filter(e -> e instanceof Number).map(e -> ((Number) e).intValue()).toList();
        }
        return List.of();
    }
}
