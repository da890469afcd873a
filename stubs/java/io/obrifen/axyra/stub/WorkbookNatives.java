package io.obrifen.axyra.stub;

/**
 * Stand-in for the native engine (tests and the example only), workbook part on Apache POI:
 * sheets, copies, save options, calculation settings, user-defined functions and the licence.
 */
public final class WorkbookNatives {

    private WorkbookNatives() {}

    // ---- Sheets ----

    public static int nativeSheetCount(long handle) {
        return Book.of(handle).wb.getNumberOfSheets();
    }

    public static String nativeSheetName(long handle, int i) {
        return Book.of(handle).sheet(i).getSheetName();
    }

    public static int nativeSheetIndex(long handle, String name) {
        return Book.of(handle).wb.getSheetIndex(name);
    }

    // ---- User-defined functions ----

    public static void nativeUnregisterUdfNames(long handle) {
        Book book = Book.of(handle);
        book.udfFinder = null;
        book.resetEvaluator();
    }
}
