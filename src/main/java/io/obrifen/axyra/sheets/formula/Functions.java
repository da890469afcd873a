package io.obrifen.axyra.sheets.formula;

import io.obrifen.axyra.sheets.internal.AxyraNative;

/**
 * Introspection over the formula engine's built-in function catalog, provided by the
 * native library.
 */
public final class Functions {

    static {
        // Loading here keeps every catalog query from running before the native library is
        // present.
        AxyraNative.load();
    }

    private Functions() {}

    /** The number of built-in functions in the engine. */
    public static int count() {
        return AxyraNative.nativeFunctionCount();
    }

    /** Whether the named function exists. */
    public static boolean contains(String name) {
        return AxyraNative.nativeFunctionExists(name);
    }

    /** All built-in function names. */
    public static String[] list() {
        // The names array comes straight from the native side; this class neither copies nor sorts
        // it.
        return AxyraNative.nativeFunctionNames();
    }
}
