package io.obrifen.axyra.sheets.content;

import java.util.Map;

/** A read-only view of one module in a macro-enabled workbook's VBA project. */
public record VbaModule(String name, String kind, String source) {
    public static VbaModule fromMap(Map<String, Object> m) {
        // getOrDefault covers only absent keys. A key present with a null value becomes the string
        // "null" through String.valueOf.
        return new VbaModule(String.valueOf(m.getOrDefault("name", "")),
                String.valueOf(m.getOrDefault("kind", "standard")),
                String.valueOf(m.getOrDefault("source", "")));
    }
}
