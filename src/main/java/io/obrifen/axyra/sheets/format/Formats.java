package io.obrifen.axyra.sheets.format;

import io.obrifen.axyra.sheets.internal.AxyraNative;

/**
 * The number format engine: render any value with any number-format code and parse typed
 * input, exposed for standalone use.
 */
public final class Formats {
    static {
        // Loading the native library in the static initializer means it is in place before any
        // format or parse call reaches the native methods.
        AxyraNative.load();
    }

    private Formats() {}

    /** Render a number with a number-format code. */
    public static String format(double value, String code) {
        return AxyraNative.nativeFormatNumber(value, code);
    }

    /**
     * Render a number with a number-format code in a specific locale
     * ("en-GB", "pt-BR").
     */
    public static String format(double value, String code, String localeTag) {
        return AxyraNative.nativeFormatNumberLocalized(value, code, localeTag);
    }

    /** Parse typed input into a typed value (number, date, bool, formula, or text). */
    public static ParsedValue parse(String text) {
        // The native side answers with JSON. Malformed JSON surfaces as AxyraException from
        // Json.decode.
        return ParsedValue.fromJson(AxyraNative.nativeParseInput(text));
    }
}
