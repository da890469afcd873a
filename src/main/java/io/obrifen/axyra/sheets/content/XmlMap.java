/*
 * Builds an XmlMap from a loosely typed map such as decoded JSON: fromMap reads each scalar field
 * with a default and turns each map entry in the bindings list into an XmlMapBinding through
 * XmlMapBinding.fromMap.
 */
package io.obrifen.axyra.sheets.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An OOXML custom XML schema and the bindings that map it onto cells. */
public record XmlMap(
        int id,
        String name,
        String rootElement,
        String schemaId,
        String schema,
        List<XmlMapBinding> bindings) {

    public static XmlMap fromMap(Map<String, Object> m) {
        List<XmlMapBinding> binds = new ArrayList<>();
        Object raw = m.get("bindings");
        // A missing or non-list bindings value gives an empty list, and entries that are not maps
        // are dropped.
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> bm) binds.add(XmlMapBinding.fromMap((Map<String, Object>) bm));
            }
        }
        return new XmlMap(
                ((Number) m.getOrDefault("id", 0)).intValue(),
                String.valueOf(m.getOrDefault("name", "")),
                String.valueOf(m.getOrDefault("rootElement", "")),
                String.valueOf(m.getOrDefault("schemaId", "")),
                String.valueOf(m.getOrDefault("schema", "")),
                binds);
    }
}
