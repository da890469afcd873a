package io.obrifen.axyra.sheets.content;

import java.util.Map;

/**
 * A workbook data connection.
 *
 * @param id               the connection id
 * @param name             the connection name
 * @param kind             the kind
 * @param command          the command text
 * @param connectionString the connection string
 */
public record DataConnection(int id, String name, String kind, String command, String connectionString) {

    /**
     * Absent keys fall back to 0, "" or "other". A key present with null gives a null id, so
     * intValue throws, and null text becomes "null". An id that is not a number throws
     * ClassCastException.
     */
    public static DataConnection fromMap(Map<String, Object> m) {
        return new DataConnection(
                ((Number) m.getOrDefault("id", 0)).intValue(),
                String.valueOf(m.getOrDefault("name", "")),
                String.valueOf(m.getOrDefault("kind", "other")),
                String.valueOf(m.getOrDefault("command", "")),
                String.valueOf(m.getOrDefault("connectionString", "")));
    }
}
