package io.obrifen.axyra.sheets.content;

import java.util.Map;

/** One binding of an {@link XmlMap}: an XPath mapped onto a table column or a cell. */
public record XmlMapBinding(String column, String xpath, String dataType, String tableName, String cellRef) {

    /**
     * Each absent key becomes an empty string rather than null. A present value of any other type
     * is turned into text with String.valueOf.
     */
    public static XmlMapBinding fromMap(Map<String, Object> m) {
        return new XmlMapBinding(
                String.valueOf(m.getOrDefault("column", "")),
                String.valueOf(m.getOrDefault("xpath", "")),
                String.valueOf(m.getOrDefault("dataType", "")),
                String.valueOf(m.getOrDefault("tableName", "")),
                String.valueOf(m.getOrDefault("cellRef", "")));
    }
}
