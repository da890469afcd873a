package io.obrifen.axyra.sheets.content;

import io.obrifen.axyra.sheets.internal.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A read-only, by-value snapshot of one structured table.
 *
 * @param name             the table name
 * @param firstRow         absolute top row of the table range
 * @param firstColumn      absolute left column of the table range
 * @param lastRow          absolute bottom row of the table range
 * @param lastColumn       absolute right column of the table range
 * @param columns          the column names, left-to-right
 * @param headerRowCount   number of header rows
 * @param totalsRowShown   whether the totals row is shown
 * @param style            the table's style info
 * @param tableColumns     per-column totals-row function codes and labels, left-to-right
 */
public record Table(
        String name,
        int firstRow,
        int firstColumn,
        int lastRow,
        int lastColumn,
        List<String> columns,
        int headerRowCount,
        boolean totalsRowShown,
        TableStyleInfo style,
        List<TableColumn> tableColumns) {

    /** Decodes a table JSON payload, binding it verbatim. */
    public static Table fromJson(String json) {
        var m = Json.decode(json, "table");
        List<TableColumn> cols = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Object rawCols = m.get("columns");
        if (rawCols instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> cm) {
                    // The casts throw ClassCastException on a non-string value; an absent key
                    // stays null. names and cols are filled in the same branch, so they stay
                    // parallel and equally long.
                    String colName = (String) cm.get("name");
                    names.add(colName);
                    cols.add(new TableColumn(colName,
                            (String) cm.get("totalsRowFunction"),
                            (String) cm.get("totalsRowLabel")));
                }
            }
        }
        // A missing or non-map style becomes an empty map. It then decodes as "TableStyleMedium2"
        // with every flag false. This differs from TableStyleInfo.defaults(), where row stripes
        // are on.
        var sm = asMap(m.get("style"));
        TableStyleInfo style = new TableStyleInfo(
                sm.get("styleName") instanceof String s ? s : "TableStyleMedium2",
                Boolean.TRUE.equals(sm.get("showFirstColumn")),
                Boolean.TRUE.equals(sm.get("showLastColumn")),
                Boolean.TRUE.equals(sm.get("showRowStripes")),
                Boolean.TRUE.equals(sm.get("showColumnStripes")));
        return new Table(
                (String) m.get("name"),
                asInt(m.get("firstRow")), asInt(m.get("firstColumn")),
                asInt(m.get("lastRow")), asInt(m.get("lastColumn")),
                List.copyOf(names),
                asInt(m.get("headerRowCount")),
                Boolean.TRUE.equals(m.get("totalsRowShown")),
                style,
                List.copyOf(cols));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // Keys are assumed to be strings. The unchecked cast is not verified per entry.
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    private static int asInt(Object o) {
        // A missing or non-numeric coordinate or header count becomes 0. Fractions are truncated.
        return o instanceof Number n ? n.intValue() : 0;
    }
}
