/*
 * Holds one parsed input value: fromJson turns the JSON object from the native parser into a kind,
 * a number and a text, and booleanValue reads a BOOL result as true when its number is non-zero.
 */
package io.obrifen.axyra.sheets.format;

import io.obrifen.axyra.sheets.internal.Json;

import java.util.Map;

/** A parsed value. */
public record ParsedValue(Kind kind, double number, String text) {
    public enum Kind {
        NUMBER,
        DATE,
        BOOL,
        TEXT,
        FORMULA
    }

    /** True for a BOOL kind with a non-zero number (i.e. TRUE). */
    public boolean booleanValue() {
        return kind == Kind.BOOL && number != 0.0;
    }

    static ParsedValue fromJson(String json) {
        Map<String, Object> map = Json.decode(json, "parsed value");
        Kind kind = Kind.valueOf((String) map.get("kind"));
        Object num = map.get("number");
        // A missing or non-numeric number becomes NaN, not 0.
        double number = num instanceof Number n ? n.doubleValue() : Double.NaN;
        String text = (String) map.get("text");
        return new ParsedValue(kind, number, text);
    }
}
