package io.obrifen.axyra.sheets.internal;

import io.obrifen.axyra.sheets.CellValue;
import io.obrifen.axyra.sheets.formula.TypedUserFunction;
import io.obrifen.axyra.sheets.formula.UserFunction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** JNI bindings + lifecycle for the axyra native library. */
public final class AxyraNative {

    private static final String LIB_NAME = "axyra_jni";
    /**
     * Read and written only inside the synchronized load, so the class lock is what makes it
     * visible across threads.
     */
    private static boolean loaded = false;

    /**
     * Holds only static members and is not instantiable.
     */
    private AxyraNative() {}

    /**
     * Extract the native library from the jar's classpath to a tmpdir and
     * {@link System#load} it. Idempotent.
     */
    public static synchronized void load() {
        // The flag is set only after System.load succeeds, so a call after a failed attempt tries
        // again.
        if (loaded) return;
        // Allow override via system property.
        String override = System.getProperty("axyra.native.path");
        // An unset or empty property falls through to the classpath copy. The value goes to
        // System.load as is, which requires an absolute path to the library file.
        if (override != null && !override.isEmpty()) {
            System.load(override);
            // Marked loaded only after System.load returns; if it throws, the flag stays false.
            loaded = true;
            return;
        }
        try {
            Path lib = extractFromClasspath();
            // System.load needs a real file given by an absolute path, which is why the library is
            // first copied out of the jar.
            System.load(lib.toAbsolutePath().toString());
            loaded = true;
        } catch (IOException e) {
            // Wrapped so callers see the same error type as when System.load fails; only the
            // message is carried, not the IOException as cause.
            throw new UnsatisfiedLinkError("axyra native lib: " + e.getMessage());
        }
    }

    /** Library version string. */
    public static native String version();

    public static native long nativeCreate();
    /** Create an empty workbook backed by the columnar value store. */
    public static native long nativeCreateColumnar();
    public static native long nativeOpen(String path);
    public static native long nativeOpenPassword(String path, String password);
    public static native void nativeSave(long handle, String path);
    /** Save with explicit save options. */
    public static native void nativeSaveWithOptions(long handle, String path, int level, boolean useCompression, boolean keepVba);
    public static native void nativeSaveEncrypted(long handle, String path, String password);
    /** Save to in-memory bytes in the given {@code format}. */
    public static native byte[] nativeSaveBytes(long handle, String format);
    /** Start a streaming writer. */
    public static native long nativeStreamCreate(String path);
    /** Register a cell style on the stream; returns its id. */
    public static native int nativeStreamAddStyle(long handle, String format, boolean bold, boolean italic);
    /** Begin a sheet on the stream. */
    public static native void nativeStreamStartSheet(long handle, String name);
    /**
     * Write one row straight to the sheet. {@code styleIds[j]} is the style id
     * for column j.
     */
    public static native void nativeStreamWriteRow(long handle, int row, int[] styleIds, double[] numbers, String[] texts, int count);
    /** Finish the stream. */
    public static native void nativeStreamFinish(long handle);
    /** Free a stream writer. */
    public static native void nativeStreamClose(long handle);
    /** JSON of the workbook's signatures. */
    public static native String nativeSignatures(long handle);
    /** Save a workbook and sign it in one step. */
    public static native byte[] nativeSignSaveBytes(long handle, byte[] certificate, byte[] privateKey);
    /** Open a workbook from bytes. */
    public static native long nativeOpenBytes(byte[] data, String format);
    /** Open from bytes with a password. */
    public static native long nativeOpenBytesPassword(byte[] data, String format, String password);
    /** Export to a file. */
    public static native void nativeRenderPdf(long handle, String path);
    /** Export a rendering to in-memory bytes. */
    public static native byte[] nativeRenderPdfOptions(long handle, String optionsJson);
    /** Render a sheet of a loaded workbook to in-memory image bytes. */
    public static native byte[] nativeRenderSheetImage(long handle, int sheet, String optionsJson, String format);
    /** Page count of a sheet's PDF render. */
    public static native int nativeSheetPageCount(long handle, int sheet);

    // Licensing.
    public static native String nativeSetLicense(byte[] data);
    public static native String nativeLicenseStatus();
    public static native boolean nativeFeatureAllowed(String feature);

    public static native void nativeRecalculate(long handle);
    public static native void nativeFree(long handle);

    public static native int nativeSheetCount(long handle);
    public static native String nativeSheetName(long handle, int i);
    /** Create a new empty sheet; returns its index. */
    public static native int nativeCreateSheet(long handle, String name);
    /** Append a sheet copied from {@code sourceIndex}; returns the new index. */
    public static native int nativeCopySheet(long handle, int sourceIndex, String name);
    /** Import a sheet from another loaded workbook; returns the new index. */
    public static native int nativeCopySheetFrom(long handle, long sourceHandle, int sourceIndex, String name);
    /** Merge a whole other workbook's sheets in as copies. */
    public static native int nativeCombineFrom(long handle, long sourceHandle);
    /** Index of a named sheet. */
    public static native int nativeSheetIndex(long handle, String name);
    /** Insert a new empty sheet at {@code index}. */
    public static native int nativeInsertSheet(long handle, int index, String name);
    public static native void nativeDeleteSheet(long handle, int index);
    public static native void nativeRenameSheet(long handle, int index, String name);
    public static native void nativeMoveSheet(long handle, int from, int to);
    public static native int nativeActiveSheet(long handle);
    public static native void nativeSetActiveSheet(long handle, int index);
    /** Set/clear right-to-left layout on sheet {@code index}. */
    public static native void nativeSetSheetRightToLeft(long handle, int index, boolean rightToLeft);
    /** Whether sheet {@code index} is laid out right-to-left. */
    public static native boolean nativeSheetRightToLeft(long handle, int index);

    /** Read a rectangular range in one shot. */
    public static native Object[] nativeRangeValues(long handle, int sheet,
            int r1, int c1, int r2, int c2);

    /** All-number read of a range. */
    public static native double[] nativeRangeNumbers(long handle, int sheet,
            int r1, int c1, int r2, int c2);

    /** All-number range write, the inbound pair to {@link #nativeRangeNumbers}. */
    public static native void nativeSetNumbers(long handle, int sheet,
            int r1, int c1, int r2, int c2, double[] numbers);

    /** Formula read: one String per cell. */
    public static native String[] nativeRangeFormulas(long handle, int sheet,
            int r1, int c1, int r2, int c2);

    /** Bulk write from primitive arrays. */
    public static native void nativeSetValues(long handle, int sheet,
            int r1, int c1, int r2, int c2,
            byte[] tags, double[] numbers, String[] texts);

    /** Bulk formula write. */
    public static native void nativeSetFormulas(long handle, int sheet,
            int r1, int c1, int r2, int c2,
            String[] formulas);

    /** Whole-range read of the style id per cell. */
    public static native int[] nativeRangeStyles(long handle, int sheet,
            int r1, int c1, int r2, int c2);

    /** Whole-range content flags per cell. */
    public static native byte[] nativeRangeContentFlags(long handle, int sheet,
            int r1, int c1, int r2, int c2);

    /** Apply a style id (from {@link #nativeInternStyle}) to every cell in the range. */
    public static native void nativeSetRangeStyle(long handle, int sheet,
            int r1, int c1, int r2, int c2, int styleId);

    /** The style string for a style id (the inverse of {@link #nativeInternStyle}). */
    public static native String nativeResolveStyle(long handle, int styleId);

    /** Intern a style string and return its style id. */
    public static native int nativeInternStyle(long handle, String style);

    /** Set the default font. */
    public static native void nativeSetDefaultFont(long handle, String fontFamily);

    /** Format a number with a format string. */
    public static native String nativeFormatNumber(double value, String formatStr);

    /** Format a number with locale-aware separators for {@code localeTag}. */
    public static native String nativeFormatNumberLocalized(double value, String formatStr, String localeTag);

    /** Per-workbook locale. */
    public static native void nativeSetLocale(long handle, String localeTag);
    public static native String nativeLocale(long handle);

    /** Display text for a cell. */
    public static native String nativeCellFormattedText(long handle, int sheet, int row, int col);

    /** Evaluate a one-off formula without stamping it in. */
    public static native Object[] nativeEvaluate(long handle, String formula, int contextSheet);

    public static native int nativeCalcMode(long handle);
    public static native void nativeSetCalcMode(long handle, int mode);
    /** Enable/disable iterative calculation. */
    public static native void nativeSetIterativeCalc(long handle, boolean enabled, int maxIterations, double maxChange);
    /** Force a full recalculation of the whole workbook. */
    public static native void nativeRecalculateAll(long handle);

    /** Translate a formula string between a locale and the canonical form. */
    public static native String nativeLocalizeFormula(String formula, String localeTag, boolean toLocal);

    /** JSON of all XML maps. */
    public static native String nativeXmlMapsJson(long handle);
    /** JSON of all workbook connections. */
    public static native String nativeConnectionsJson(long handle);
    /** Set one connection's command text (keyed by name). */
    public static native boolean nativeSetConnectionCommand(long handle, String name, String command);
    /** Set one connection's connection string (keyed by name). */
    public static native boolean nativeSetConnectionString(long handle, String name, String connectionString);
    /** JSON of all VBA modules. */
    public static native String nativeVbaModulesJson(long handle);

    // -- OLE embeds ------------------------------------------------------------

    public static native int nativeOleCount(long handle);
    public static native String nativeOleName(long handle, int index);
    public static native String nativeOleProgId(long handle, int index);
    public static native byte[] nativeOleData(long handle, int index);
    /** Append a new OLE object; returns the object index. */
    public static native int nativeAddOle(long handle, String name, String progId, byte[] nativeData);
    /** Replace an object's data. */
    public static native boolean nativeSetOleData(long handle, int index, byte[] nativeData);
    /** Append an object anchored on a sheet. */
    public static native boolean nativeAnchorOle(long handle, int index, int sheetIndex,
            byte[] nativeData, String name, int fromCol, int fromRow, int toCol, int toRow);
    /** Remove an object. */
    public static native boolean nativeRemoveOle(long handle, int index);

    // -- Dependency graph --------------------------------------------------

    public static native int[] nativeCellPrecedents(long handle, int sheet, int row, int col);
    public static native int[] nativeCellDependents(long handle, int sheet, int row, int col);
    /** Transitive downstream closure. */
    public static native int[] nativeCellAllDependents(long handle, int sheet, int row, int col);

    // -- Formula function catalog + conversion ---------------------------

    public static native int nativeFunctionCount();

    /** Convert a formula string between formula dialects. */
    public static native String nativeConvertFormula(String source, int direction, int inputLen, boolean functionsOnly);

    /** Whether {@code name} is a known callable function. */
    public static native boolean nativeFunctionExists(String name);

    /** All callable function names. */
    public static native String[] nativeFunctionNames();

    /** Parse raw cell input. */
    public static native String nativeParseInput(String raw);

    // ── Row/column/range structural mutations ────────────────────────────────
    public static native void nativeInsertRows(long handle, int sheet, int at, int count);
    public static native void nativeDeleteRows(long handle, int sheet, int at, int count);
    public static native void nativeInsertCols(long handle, int sheet, int at, int count);
    public static native void nativeDeleteCols(long handle, int sheet, int at, int count);
    public static native void nativeInsertCellsDown(long handle, int sheet, int r1, int c1, int r2, int c2);
    public static native void nativeDeleteCellsUp(long handle, int sheet, int r1, int c1, int r2, int c2);
    public static native void nativeInsertCellsRight(long handle, int sheet, int r1, int c1, int r2, int c2);
    public static native void nativeDeleteCellsLeft(long handle, int sheet, int r1, int c1, int r2, int c2);

    // ── Sheet dimensions ─────────────────────────────────────────────────────
    /** Set a row's height in points. */
    public static native void nativeSetRowHeight(long handle, int sheet, int row, double points);
    /** Set a column's width. */
    public static native void nativeSetColWidth(long handle, int sheet, int col, double widthUnits);
    public static native void nativeSetRowHidden(long handle, int sheet, int row, boolean hidden);
    public static native void nativeSetColHidden(long handle, int sheet, int col, boolean hidden);
    /** Set rows/columns frozen from the top/left. */
    public static native void nativeSetFreezePanes(long handle, int sheet, int rows, int cols);

    /** Merge the range into one cell. */
    public static native void nativeMergeRegion(long handle, int sheet, int r1, int c1, int r2, int c2);
    /** Remove a merged region. */
    public static native void nativeUnmergeRegion(long handle, int sheet, int r1, int c1, int r2, int c2);
    /** A row's height in points. */
    public static native double nativeRowHeight(long handle, int sheet, int row);
    /** A column's width. */
    public static native double nativeColWidth(long handle, int sheet, int col);

    /** The sheet-level format defaults in one call. */
    public static native double[] nativeSheetFormatDefaults(long handle, int sheet);

    /** Default row height (points) declared by {@code sheetFormatPr@defaultRowHeight}. */
    public static native void nativeSetDefaultRowHeight(long handle, int sheet, double points);

    /** Declares whether the default row height is custom. */
    public static native void nativeSetDefaultRowHeightCustom(long handle, int sheet, boolean custom);

    /** Default column width declared by {@code sheetFormatPr@defaultColWidth}. */
    public static native void nativeSetDefaultColWidth(long handle, int sheet, double widthUnits);

    /** Base column width ({@code sheetFormatPr@baseColWidth}). */
    public static native void nativeSetBaseColWidth(long handle, int sheet, int units256);

    /** Columns carrying an explicit format record. */
    public static native int[] nativeFormattedCols(long handle, int sheet);

    /** Rows carrying an explicit format record. */
    public static native int[] nativeFormattedRows(long handle, int sheet);

    /** Whether the row carries a custom height. */
    public static native boolean nativeIsRowHeightCustom(long handle, int sheet, int row);

    /** Whether the column carries a custom width. */
    public static native boolean nativeIsColWidthCustom(long handle, int sheet, int col);

    /** A column's style id. */
    public static native int nativeColStyleId(long handle, int sheet, int col);
    public static native void nativeSetColStyle(long handle, int sheet, int col, int styleId);
    public static native int nativeRowStyleId(long handle, int sheet, int row);
    public static native void nativeSetRowStyle(long handle, int sheet, int row, int styleId);

    /** Whether the sheet has a page setup. */
    public static native boolean nativeHasPageSetup(long handle, int sheet);

    public static native void nativeCopyRangeTo(long handle, int srcSheet, int r1, int c1, int r2, int c2,
            int dstSheet, int destRow, int destCol, String destKind);
    public static native void nativeSetRowGroupCollapsed(long handle, int sheet, int r1, int r2, boolean collapsed);
    public static native void nativeSetColGroupCollapsed(long handle, int sheet, int c1, int c2, boolean collapsed);

    public static native boolean nativeShowGridlines(long handle, int sheet);
    public static native void nativeSetShowGridlines(long handle, int sheet, boolean show);
    public static native boolean nativeShowRowColHeaders(long handle, int sheet);
    public static native void nativeSetShowRowColHeaders(long handle, int sheet, boolean show);
    public static native double nativeSheetDyDescent(long handle, int sheet);
    public static native void nativeSetSheetDyDescent(long handle, int sheet, double dyDescent);
    public static native String nativeCustomTableStylesJson(long handle);
    public static native void nativeSetCustomTableStylesJson(long handle, String json);
    public static native boolean nativeIsRowHidden(long handle, int sheet, int row);
    public static native boolean nativeIsColHidden(long handle, int sheet, int col);

    // ── Read-only bulk queries ───────────────────────────────────────────────
    /** The used range. */
    public static native int[] nativeUsedRange(long handle, int sheet);
    /** Merged-region corners. */
    public static native int[] nativeMergedRegions(long handle, int sheet);
    /** Frozen panes. */
    public static native int[] nativeFreezePanesGet(long handle, int sheet);

    // ── Rectangular-range composite ops ──────────────────────────────────────
    public static native void nativeSort(long handle, int sheet, int r1, int c1, int r2, int c2,
            int[] sortCols, boolean hasHeader);
    public static native void nativeSortEx(long handle, int sheet, int r1, int c1, int r2, int c2,
            String columnsCsv, boolean ascending, boolean caseSensitive);
    public static native int[] nativeFind(long handle, int sheet, String needle, boolean caseSens,
            boolean wholeWord, boolean findTypes, boolean backwards);
    public static native int[] nativeFindFormatted(long handle, int sheet, String needle, boolean caseSens,
            boolean wholeWord, boolean findTypes, String formatSpec);
    public static native int nativeReplaceAll(long handle, int sheet, String needle, String replace,
            boolean caseSens, boolean wholeWord, boolean findTypes, boolean regex);
    public static native int nativeReplaceAllFormatted(long handle, int sheet, String needle, String replace,
            boolean caseSens, boolean wholeWord, boolean findTypes, String formatSpec);
    public static native int nativeRemoveDuplicates(long handle, int sheet, int r1, int c1, int r2, int c2,
            int[] cols, boolean hasHeader);
    public static native boolean nativeAutoFill(long handle, int sheet, int r1, int c1, int r2, int c2,
            int tcol, int c2c, int r2r, int c2r);
    /** Split a column into columns. */
    public static native int nativeTextToColumns(long handle, int sheet, int r1, int c1, int r2, int c2,
            int col, String delim, boolean treatConsecutiveAsOne);

    // ── Cell metadata ────────────────────────────────────────────────────────
    public static native void nativeSetComment(long handle, int sheet, int row, int col, String text, String author);
    public static native String[] nativeGetComment(long handle, int sheet, int row, int col);
    /** Size/position a comment's box. */
    public static native boolean nativeSetCommentLayout(long handle, int sheet, int row, int col, double w, double h, boolean visible);
    public static native void nativeRemoveComment(long handle, int sheet, int row, int col);
    /** Set a rich comment body. */
    public static native boolean nativeSetCommentRich(long handle, int sheet, int row, int col, String text, String allCellBorders);
    public static native String nativeCommentRuns(long handle, int sheet, int row, int col);
    /** Threaded comments of a cell. */
    public static native String nativeThreadedComments(long handle, int sheet, int row, int col);
    /** Add a root threaded comment. */
    public static native String nativeAddThreadedComment(long handle, int sheet, int row, int col, String text, String author);
    /** Add a reply under a parent. */
    public static native String nativeAddThreadedReply(long handle, int sheet, String id, String text, String author);
    /** Toggle the resolved flag by id. */
    public static native boolean nativeSetThreadedCommentResolved(long handle, int sheet, String id, boolean resolved);
    /** Remove a threaded comment by id. */
    public static native boolean nativeRemoveThreadedComment(long handle, int sheet, String id);
    /** Set/replace a hyperlink. */
    public static native void nativeSetHyperlink(long handle, int sheet, int row, int col, String target, String location, String textToDisplay);
    /** The cell's hyperlink. */
    public static native String[] nativeGetHyperlink(long handle, int sheet, int row, int col);
    public static native void nativeRemoveHyperlink(long handle, int sheet, int row, int col);
    /** Clear all hyperlinks in the range. */
    public static native int nativeClearHyperlinks(long handle, int sheet, int r1, int c1, int r2, int c2);
    /** Register a named reference. */
    public static native void nativeAddName(long handle, String name, String refersTo, int sheetIndex);
    public static native boolean nativeRemoveName(long handle, String name);
    public static native int nativeNameCount(long handle);
    /** Defined name i. */
    public static native String[] nativeNameAt(long handle, int i);
    /** Attach a data validation rule. */
    public static native void nativeAddValidation(long handle, int sheet, int r1,int c1,int r2,int c2, String xml);
    public static native int nativeValidationCount(long handle, int sheet);
    public static native String nativeValidationAt(long handle, int sheet, int i);
    public static native void nativeClearValidations(long handle, int sheet);
    public static native boolean nativeRemoveValidation(long handle, int sheet, int index);

    // ── Protection ───────────────────────────────────────────────────────────
    public static native void nativeSetWorkbookProtection(long handle, boolean lockStructure, boolean lockWindows);
    public static native boolean nativeIsWorkbookStructureLocked(long handle);
    public static native boolean nativeIsWorkbookWindowsLocked(long handle);
    public static native void nativeProtectSheet(long handle, int sheet);
    public static native void nativeUnprotectSheet(long handle, int sheet);
    public static native boolean nativeAddProtectedRange(long handle, int sheet, String name, String ref, String password);
    public static native boolean nativeRemoveProtectedRange(long handle, int sheet, String name);
    public static native String nativeProtectedRanges(long handle, int sheet);
    public static native boolean nativeVerifyProtectedRangePassword(long handle, int sheet, String name, String password);
    public static native boolean nativeIsSheetProtected(long handle, int sheet);
    public static native void nativeProtectSheetOptions(long handle, int sheet, String password, String optionsJson);
    public static native boolean nativeUnprotectSheetVerify(long handle, int sheet, String password);
    public static native String nativeSheetProtection(long handle, int sheet);
    public static native void nativeProtectWorkbook(long handle, String password, boolean lockStructure, boolean lockWindows);
    public static native boolean nativeUnprotectWorkbook(long handle, String password);
    /** Set the workbook's write protection. */
    public static native void nativeSetWriteProtection(long handle, String password, String userName, boolean readOnlyRecommended);
    public static native String nativeWriteProtection(long handle);
    /** True when {@code password} verifies against the write protection. */
    public static native boolean nativeVerifyWritePassword(long handle, String password);

    // ── Conditional formats, tables, charts, page setup ──────────────────────
    public static native void nativeAddConditionalFormat(long handle, int sheet, int r1,int c1,int r2,int c2, String xml);
    public static native int nativeCfCount(long handle, int sheet);
    public static native String nativeCfAt(long handle, int sheet, int i);
    public static native void nativeClearConditionalFormats(long handle, int sheet);
    public static native boolean nativeRemoveConditionalFormat(long handle, int sheet, int index);
    /** Insert a table. */
    public static native int nativeAddTable(long handle, int sheet, int r1,int c1,int r2,int c2, String name, String[] columns);
    /** Insert a table taking its headers from the range. */
    public static native int nativeAddTableFromRange(long handle, int sheet, int r1,int c1,int r2,int c2, String name);
    public static native int nativeTableCount(long handle, int sheet);
    public static native String nativeTableName(long handle, int sheet, int i);
    public static native String[] nativeTableColumns(long handle, int sheet, int i);
    public static native int[] nativeTableRange(long handle, int sheet, int i);
    public static native boolean nativeRemoveTable(long handle, int sheet, String name);
    public static native boolean nativeResizeTable(long handle, int sheet, String name, int r1,int c1,int r2,int c2);
    /** Grow a table to absorb a cell adjacent to its edge. */
    public static native boolean nativeAutoExpandTables(long handle, int sheet, int row, int col, String direction);
    public static native String nativeTableInfo(long handle, int sheet, int i);
    public static native boolean nativeSetTableStyle(long handle, int sheet, String name, String style);
    public static native boolean nativeSetTableTotalsRow(long handle, int sheet, String name, boolean visible);
    public static native boolean nativeSetTableHeaderRow(long handle, int sheet, String name, boolean visible);
    public static native boolean nativeSetTableColumnTotals(long handle, int sheet, String name, String kinds,String bodies,String renameds,String dfis);
    /** Attach a chart. */
    public static native void nativeAddChart(long handle, int sheet, String xml);
    /** Anchored pivot chart. */
    public static native int nativeAddPivotChart(long handle, int sheet, int index, String json, int r1,int c1,int r2,int c2);
    public static native int nativeChartCount(long handle, int sheet);
    public static native String nativeChartAt(long handle, int sheet, int i);
    public static native void nativeClearCharts(long handle, int sheet);
    public static native boolean nativeRemoveChart(long handle, int sheet, int index);
    public static native void nativeUpdateChart(long handle, int sheet, int index, String xml);
    public static native int nativeAddChartSheet(long handle, String name, String xml);
    public static native int nativeChartSheetCount(long handle);
    public static native String nativeChartSheetName(long handle, int i);
    public static native String nativeChartSheetChartAt(long handle, int i);
    public static native void nativeUpdateChartSheetChart(long handle, int i, String xml);
    public static native boolean nativeRemoveChartSheet(long handle, int i);
    public static native void nativeSetPageOrientation(long handle, int sheet, boolean landscape);
    public static native boolean nativeIsPageLandscape(long handle, int sheet);
    public static native void nativeSetPrintArea(long handle, int sheet, String area);
    public static native String nativePrintArea(long handle, int sheet);
    public static native void nativeSetPrintTitleRows(long handle, int sheet, String rows);
    public static native String nativePrintTitleRows(long handle, int sheet);
    public static native void nativeSetPrintTitleColumns(long handle, int sheet, String columns);
    public static native String nativePrintTitleColumns(long handle, int sheet);
    public static native void nativeSetPrintGridlines(long handle, int sheet, boolean print);
    public static native boolean nativePrintGridlines(long handle, int sheet);
    public static native void nativeSetPrintHeadings(long handle, int sheet, boolean print);
    public static native boolean nativePrintHeadings(long handle, int sheet);
    public static native void nativeSetDate1904(long handle, boolean date1904);
    public static native boolean nativeDate1904(long handle);
    public static native void nativeSetFitToPage(long handle, int sheet, int fitToWidth, int fitToHeight);
    public static native boolean nativeIsFitToPage(long handle, int sheet);
    public static native int nativeFitToWidth(long handle, int sheet);
    public static native int nativeFitToHeight(long handle, int sheet);
    public static native void nativeSetPageScale(long handle, int sheet, int scale);
    public static native int nativePageScale(long handle, int sheet);
    public static native void nativeSetPaperSize(long handle, int sheet, int paperSize);
    public static native boolean nativeIsPaperSizeDeclared(long handle, int sheet);
    public static native void nativeClearPaperSize(long handle, int sheet);
    public static native int[] nativePrintCentered(long handle, int sheet);
    public static native void nativeSetPrintCentered(long handle, int sheet, boolean hCentered, boolean vCentered);
    public static native int nativePaperSize(long handle, int sheet);
    public static native void nativeSetPageMargins(long handle, int sheet, double left, double right, double top, double bottom, double header, double footer);
    public static native double[] nativePageMargins(long handle, int sheet);
    public static native void nativeSetSheetZoom(long handle, int sheet, int zoom);
    public static native int nativeSheetZoom(long handle, int sheet);
    public static native void nativeSetSheetVisibility(long handle, int sheet, boolean hidden, boolean veryHidden);
    public static native int nativeSheetVisibility(long handle, int sheet);
    /** Sheet-tab color. */
    public static native void nativeSetSheetTabColor(long handle, int sheet, String rgb);
    public static native String nativeSheetTabColor(long handle, int sheet);
    public static native void nativeSetSheetTabColorToken(long handle, int sheet, String token);
    public static native String nativeSheetTabColorToken(long handle, int sheet);
    /** Set a document property. */
    public static native void nativeSetDocProperty(long handle, String kind, String value);
    /** The custom document properties as JSON. */
    public static native String nativeCustomPropertiesJson(long handle);
    /** Add/replace a custom property. */
    public static native void nativeSetCustomPropertyText(long handle, String name, String text);
    public static native void nativeSetCustomPropertyNumber(long handle, String name, double number);
    public static native void nativeSetCustomPropertyBool(long handle, String name, boolean flag);
    public static native void nativeSetCustomPropertyDate(long handle, String name, String isoDate);
    /** Remove a custom property by name. */
    public static native boolean nativeRemoveCustomProperty(long handle, String name);
    /** Read a document property. */
    public static native String nativeGetDocProperty(long handle, String kind);
    /** The workbook theme colors. */
    public static native String[] nativeThemeColors(long handle);
    /** The workbook theme fonts. */
    public static native String[] nativeThemeFonts(long handle);
    /** Set the theme palette and fonts in one call. */
    public static native void nativeSetTheme(long handle, String[] palette, String majorFont, String minorFont);
    /** Write a multi-cell array formula onto the range. */
    public static native void nativeSetArrayFormula(long handle, int sheet, int r1, int c1, int r2, int c2, String formula);
    /** The spill range a dynamic-array formula anchors. */
    public static native int[] nativeSpillRange(long handle, int sheet, int row, int col);
    public static native void nativeSetSheetHeader(long handle, int sheet, String text);
    /** The printed page header. */
    public static native String nativeSheetHeader(long handle, int sheet);
    public static native void nativeSetSheetFooter(long handle, int sheet, String text);
    public static native String nativeSheetFooter(long handle, int sheet);
    public static native void nativeSetSheetFirstHeader(long handle, int sheet, String text);
    public static native String nativeSheetFirstHeader(long handle, int sheet);
    public static native void nativeSetSheetFirstFooter(long handle, int sheet, String text);
    public static native String nativeSheetFirstFooter(long handle, int sheet);
    public static native void nativeSetSheetDifferentFirst(long handle, int sheet, boolean diff);
    public static native boolean nativeSheetDifferentFirst(long handle, int sheet);
    public static native void nativeSetSheetEvenHeader(long handle, int sheet, String text);
    public static native String nativeSheetEvenHeader(long handle, int sheet);
    public static native void nativeSetSheetEvenFooter(long handle, int sheet, String text);
    public static native String nativeSheetEvenFooter(long handle, int sheet);
    public static native void nativeSetSheetDifferentOddEven(long handle, int sheet, boolean diff);
    /** Whether odd/even headers are enabled. */
    public static native boolean nativeSheetDifferentOddEven(long handle, int sheet);

    /** Set an AutoFilter range. */
    public static native void nativeSetAutoFilter(long handle, int sheet, int r1, int c1, int r2, int c2);
    public static native void nativeClearAutoFilter(long handle, int sheet);
    public static native boolean nativeHasAutoFilter(long handle, int sheet);

    /** Set a values column criterion: the kept values. */
    public static native void nativeSetColumnFilterValues(long handle, int sheet, int col, String[] values);

    /** Set a custom column criterion of up to two conditions. */
    public static native void nativeSetColumnCustomFilter(long handle, int sheet, int col, int op1, String value1, int op2, String value2, boolean andLogic);

    /** Keep rows whose color matches. */
    public static native void nativeSetColumnColorFilter(long handle, int sheet, int col, boolean matchFill, String color);

    /** Keep the top/bottom {@code n} values. */
    public static native void nativeSetColumnTop10Filter(long handle, int sheet, int col, boolean top, double n, boolean percent);

    /** Set a dynamic column criterion. */
    public static native void nativeSetColumnDynamicFilter(long handle, int sheet, int col, String kind);

    /** Set a date column criterion. */
    public static native void nativeSetColumnDateFilter(long handle, int sheet, int col, boolean inclusive, String dates);

    /** Clear the column's criterion. */
    public static native void nativeClearColumnFilter(long handle, int sheet, int col);

    /** Apply the AutoFilter. */
    public static native int nativeApplyAutoFilter(long handle, int sheet);

    /** Advanced filter in place with a criteria range. */
    public static native int nativeApplyAdvancedFilter(long handle, int sheet, int r1, int c1, int r2, int c2,
            int critR1, int critC1, int critR2, int critC2, boolean uniqueOnly);
    /** Advanced filter copying the result to {@code (destRow, destCol)}. */
    public static native int nativeAdvancedFilterCopyTo(long handle, int sheet, int r1, int c1, int r2, int c2,
            int critR1, int critC1, int critR2, int critC2, int destRow, int destCol, boolean uniqueOnly);

    // ── Whole-sheet ops ──────────────────────────────────────────────────────
    public static native void nativeSortRangeByColor(long handle, int sheet, int r1, int c1, int r2, int c2,
            int keyCol, String[] colors, boolean matchFill, boolean colorsFirst);
    /** Consolidate source ranges into a destination. */
    public static native int[] nativeConsolidateRanges(long handle, int sheet, int destRow, int destCol, int[] ranges, int function);
    public static native int nativeAutoMergeRange(long handle, int sheet, int r1, int c1, int r2, int c2, boolean across);

    // ── Window state, page breaks, outline levels ────────────────────────────
    public static native void nativeSetSplitPanes(long handle, int sheet, int xSplit, int ySplit);
    public static native int[] nativeSplitPanes(long handle, int sheet);
    public static native void nativeAddRowPageBreak(long handle, int sheet, int row);
    public static native void nativeAddColPageBreak(long handle, int sheet, int col);
    public static native int[] nativeRowPageBreaks(long handle, int sheet);
    public static native int[] nativeColPageBreaks(long handle, int sheet);
    public static native void nativeClearPageBreaks(long handle, int sheet);
    public static native void nativeSetRowsOutlineLevel(long handle, int sheet, int r1, int r2, int level);
    public static native void nativeSetColsOutlineLevel(long handle, int sheet, int c1, int c2, int level);
    public static native int nativeRowOutlineLevel(long handle, int sheet, int row);

    public static native void nativeAutoFitRow(long handle, int sheet, int row);
    public static native void nativeAutoFitColumn(long handle, int sheet, int col);

    // ── Sparklines ───────────────────────────────────────────────────────────
    public static native void nativeAddSparkline(long handle, int sheet, String type, String cellRange, String dataRange);
    public static native boolean nativeSetSparklineStyle(long handle, int sheet, int index, String seriesColor);
    public static native int nativeSparklineGroupCount(long handle, int sheet);
    public static native String nativeSparklineGroupInfo(long handle, int sheet, int index);

    // ── Grouping ─────────────────────────────────────────────────────────────
    /** Group shapes by index. */
    public static native int nativeGroupShapes(long handle, int sheet, String name, int[] shapeIndices);
    public static native boolean nativeUngroupShapes(long handle, int sheet, int groupIndex);

    // ── Shapes ───────────────────────────────────────────────────────────────
    public static native void nativeAddShape(long handle, int sheet, String geometry, String name, int x, int y, int width, int height);
    public static native void nativeAddConnector(long handle, int sheet, String geometry, int x1, int y1, int x2, int y2);
    public static native int nativeShapeCount(long handle, int sheet);
    public static native boolean nativeRemoveShape(long handle, int sheet, int index);
    public static native String nativeShapeType(long handle, int sheet, int index);
    public static native String nativeShapeText(long handle, int sheet, int index);
    /** A shape's fill color. */
    public static native String nativeShapeFillColor(long handle, int sheet, int index);
    /** A shape's outline color. */
    public static native String nativeShapeLineColor(long handle, int sheet, int index);
    /** The shape style XML. */
    public static native String nativeShapeStyleXml(long handle, int sheet, int index);
    /** A shape's rotation in degrees. */
    public static native double nativeShapeRotation(long handle, int sheet, int index);
    public static native int[] nativeShapeFlip(long handle, int sheet, int index);
    public static native int[] nativeShapeAnchor(long handle, int sheet, int index);
    public static native void nativeSetShapeFillColor(long handle, int sheet, int index, String hex);
    /** Set the outline color. */
    public static native void nativeSetShapeLineColor(long handle, int sheet, int index, String hex);
    /** Replace the shape's style XML. */
    public static native void nativeSetShapeStyleXml(long handle, int sheet, int index, String xml);
    public static native void nativeSetShapeRotation(long handle, int sheet, int index, double degrees);
    public static native void nativeSetShapeText(long handle, int sheet, int index, String text);
    public static native void nativeSetShapeFlip(long handle, int sheet, int index, boolean flipH, boolean flipV);
    public static native String nativeShapeHyperlink(long handle, int sheet, int index);
    public static native void nativeSetShapeHyperlink(long handle, int sheet, int index, String url);
    public static native String nativeShapeAltText(long handle, int sheet, int index);
    public static native void nativeSetShapeAltText(long handle, int sheet, int index, String altText);

    // ── Rich text + chart rendering ──────────────────────────────────────────
    public static native void nativeSetRichText(long handle, int sheet, int row, int col, String text);
    public static native int nativeCellRichRunCount(long handle, int sheet, int row, int col);
    public static native String nativeCellRichText(long handle, int sheet, int row, int col);
    /** PNG bytes for a chart. */
    public static native byte[] nativeRenderChartToPng(long handle, int sheet, int index, int widthPx, int heightPx);

    // ── Subtotals ────────────────────────────────────────────────────────────
    /** Apply subtotals to a range. */
    public static native int nativeApplySubtotals(long handle, int sheet, int r1, int r2, int groupByCol, int aggFunc, int[] subtotalCols);

    // ── Slicers ──────────────────────────────────────────────────────────────
    public static native boolean nativeSetSlicerStyle(long handle, String slicerName, String style);
    /** Set the slicer's selected items. */
    public static native boolean nativeSetSlicerSelection(long handle, String slicerName, String[] items);
    // ── Form controls ────────────────────────────────────────────────────────
    public static native int nativeFormControlCount(long handle, int sheet);
    public static native String nativeFormControlAt(long handle, int sheet, int i);
    public static native int nativeAddFormControl(long handle, int sheet, String xml);
    public static native boolean nativeUpdateFormControl(long handle, int sheet, int index, String xml);
    public static native boolean nativeRemoveFormControl(long handle, int sheet, int index);

    /** The slicer's selected items. */
    public static native String[] nativeSlicerSelection(long handle, String slicerName);

    // ── Named styles ─────────────────────────────────────────────────────────
    public static native void nativeSetNamedStyle(long handle, String name, int styleId);
    public static native boolean nativeRemoveNamedStyle(long handle, String name);
    public static native boolean nativeUpdateNamedStyle(long handle, String name, int styleId);
    public static native int nativeNamedStyleId(long handle, String name);
    public static native int nativeNamedStyleCount(long handle);

    // ── Pictures ─────────────────────────────────────────────────────────────
    public static native void nativeAddPicture(long handle, int sheet, byte[] imageBytes, String contentType, int fromCol, int fromRow, int toCol, int toRow);
    /** Add a picture with anchor offsets. */
    public static native void nativeAddPictureFull(long handle, int sheet, byte[] bytes, String contentType, int fromCol, int fromRow, int toCol, int toRow,
            int fromColOff, int fromRowOff, int toColOff, int toRowOff);
    public static native int nativePictureCount(long handle, int sheet);
    /** Linked external image; returns picture index. */
    public static native int nativeAddLinkedPicture(long handle, int sheet, String target, String contentType, int fromCol, int fromRow, int toCol, int toRow);
    /** The link target of a linked picture. */
    public static native String nativePictureLinkTarget(long handle, int sheet, int index);
    /** Header/footer picture. */
    public static native boolean nativeSetHeaderFooterPicture(long handle, int sheet, String posToken, byte[] bytes, String contentType,
            double width, double height);
    public static native byte[] nativeHeaderFooterPictureData(long handle, int sheet, String posToken);
    public static native boolean nativeRemoveHeaderFooterPicture(long handle, int sheet, String posToken);
    public static native void nativeClearPictures(long handle, int sheet);
    /** Remove a picture by index. */
    public static native boolean nativeRemovePicture(long handle, int sheet, int index);

    // ── Sheet background picture ─────────────────────────────────────────────
    /** Set (or replace) the whole-sheet background picture. */
    public static native void nativeSetSheetBackground(long handle, int sheet, byte[] bytes, String format);
    /** The raw background image bytes. */
    public static native byte[] nativeSheetBackground(long handle, int sheet);
    /** The background image format. */
    public static native String nativeSheetBackgroundFormat(long handle, int sheet);
    /** Remove the background picture. */
    public static native boolean nativeClearSheetBackground(long handle, int sheet);

    // ── Scenarios + checkbox controls ────────────────────────────────────────
    public static native int nativeAddScenario(long handle, int sheet, String name, String[] changingCells, String[] values);
    public static native int nativeScenarioCount(long handle, int sheet);
    public static native String nativeScenarioName(long handle, int sheet, int index);
    public static native boolean nativeShowScenario(long handle, int sheet, int index);
    public static native void nativeAddCheckbox(long handle, int sheet, String caption, int fromCol, int fromRow, int toCol, int toRow, String linkedCell);

    // ── Slicers / Timelines / Pivot tables / SmartArt ───────────────────────
    public static native void nativeAddSlicer(long handle, String tableName, String columnName);
    public static native void nativeAddSlicerAnchored(long handle, String tableName, String columnName, String name, String caption,
            int sheet, int fromCol, int fromRow, int toCol, int toRow);
    public static native int nativeSlicerCount(long handle);
    public static native String nativeSlicersJson(long handle);
    public static native int nativeExternalLinkCount(long handle);
    /** The workbook's external links as JSON. */
    public static native String nativeExternalLinksJson(long handle);
    /** Remove external link {@code index}. */
    public static native boolean nativeRemoveExternalLink(long handle, int index);
    /** Repoint external link {@code index}. */
    public static native boolean nativeSetExternalLinkSource(long handle, int index, String newSource);
    /** External link's source path. */
    public static native String nativeExternalLinkSource(long handle, int index);
    public static native int nativeSmartArtCount(long handle, int sheet);
    public static native String nativeSmartArtsJson(long handle, int sheet);
    public static native void nativeAddTimeline(long handle, String tableName, String dateColumn, String name);
    public static native void nativeAddTimelineAnchored(long handle, String tableName, String dateColumn, String name,
            int sheet, int fromCol, int fromRow, int toCol, int toRow);
    public static native int nativeTimelineCount(long handle);
    public static native boolean nativeSetTimelineRange(long handle, String name, double startSerial, double endSerial);
    public static native double nativeTimelineRangeBound(long handle, String name, boolean wantStart);
    public static native String nativeTimelinesJson(long handle);
    public static native void nativeAddPivotTable(long handle, int sheet, String name, String sourceRef, String location);
    // ── Pivot tables ─────────────────────────────────────────────────────────
    public static native int nativePivotCount(long handle, int sheet);
    public static native String nativePivotName(long handle, int sheet, int index);
    public static native String nativePivotLocation(long handle, int sheet, int index);

    /** The pivot source. */
    public static native String nativePivotSource(long handle, int sheet, int index);

    /** Pivot details as JSON. */
    public static native String nativePivotInfo(long handle, int sheet, int index);

    /** Resolve a pivot name to its index on the sheet. */
    public static native int nativePivotIndexByName(long handle, int sheet, String name);

    // ── PivotTable editing ───────────────────────────────────────────────────
    /** Add a source field to {@code area}. */
    public static native boolean nativePivotAddField(long handle, int sheet, int index, String field, String area);

    /** Append a data field. */
    public static native boolean nativePivotAddDataField(long handle, int sheet, int index, String field, String displayName, String function);

    /** Remove a source field from an area. */
    public static native boolean nativePivotRemoveField(long handle, int sheet, int index, String field, int area);

    /** Move a field between areas. */
    public static native boolean nativePivotMoveField(long handle, int sheet, int index, String field, int area, int pos);

    public static native boolean nativePivotSetLayout(long handle, int sheet, int index, String layout);
    public static native boolean nativePivotSetGrandTotals(long handle, int sheet, int index, boolean rows, boolean cols);
    public static native boolean nativePivotSetGrandTotalCaption(long handle, int sheet, int index, String caption);

    /** Per-field subtotals; {@code enabled} adds or removes it. */
    public static native boolean nativePivotSetFieldSubtotals(long handle, int sheet, int index, String field, int function, boolean enabled);
    public static native boolean nativePivotSetFieldCaption(long handle, int sheet, int index, String field, int area, String caption);

    /** Rebuild pivot {@code index} on {@code sheet}. */
    public static native int nativePivotRefresh(long handle, int sheet, int index);

    /** Hide the listed items of {@code field}. */
    public static native boolean nativeSetPivotItemFilter(long handle, int sheet, int pivotIndex, String field, String[] hiddenItems);
    public static native String[] nativePivotItemFilter(long handle, int sheet, int pivotIndex, String field);

    /** Set a page filter ({@code selectedItem} = the shown item). */
    public static native boolean nativeSetPivotPageFilter(long handle, int sheet, int pivotIndex, String field, String selectedItem);
    public static native String nativePivotPageFilter(long handle, int sheet, int pivotIndex, String field);

    /** Label filter on one field. */
    public static native boolean nativeSetPivotLabelFilter(long handle, int sheet, int pivotIndex, String field, String operator, String value);

    /** Value filter on a field by a data field. */
    public static native boolean nativeSetPivotValueFilter(long handle, int sheet, int pivotIndex, String field, int dataFieldIndex, String operator, double value, double value2);

    /** Set a field sort. */
    public static native boolean nativeSetPivotFieldSort(long handle, int sheet, int pivotIndex, String field, int order, int byDataField);

    /** Set a value-field Show Data As. */
    public static native boolean nativeSetPivotShowDataAs(long handle, int sheet, int pivotIndex, int dataFieldIndex, String showAs, String baseField, String baseItem);

    /** Add a calculated field. */
    public static native boolean nativePivotAddCalculatedField(long handle, int sheet, int pivotIndex, String name, String formula);

    /** Remove a calculated field by name. */
    public static native boolean nativePivotRemoveCalculatedField(long handle, int sheet, int pivotIndex, String name);

    /** Apply a Top N value filter on {@code field}. */
    public static native boolean nativeSetPivotTopNFilter(long handle, int sheet, int pivotIndex, String field, int dataFieldIndex, double value, boolean top, boolean percent);

    /** The pivot style and its show flags. */
    public static native boolean nativeSetPivotStyle(long handle, int sheet, int pivotIndex, String name, boolean showRowHeaders, boolean showColHeaders, boolean showRowStripes, boolean showColStripes, boolean showLastColumn);

    /** Group a date source field by {@code unit}. */
    public static native boolean nativePivotGroupFieldDate(long handle, int sheet, int pivotIndex, String field, String unit);

    /** Group a numeric source field. */
    public static native boolean nativePivotGroupFieldNumeric(long handle, int sheet, int pivotIndex, String field, double startAt, double endAt, double interval);

    public static native boolean nativePivotUngroupField(long handle, int sheet, int pivotIndex, String field);

    public static native boolean nativePivotAddCalculatedItem(long handle, int sheet, int pivotIndex, String field, String itemName, String formula);

    public static native boolean nativePivotRemoveCalculatedItem(long handle, int sheet, int pivotIndex, String field, String itemName);

    public static native byte[] nativePictureData(long handle, int sheet, int index);
    public static native String nativePictureFormat(long handle, int sheet, int index);
    public static native int[] nativePictureAnchor(long handle, int sheet, int index);
    public static native int[] nativePictureAnchorFull(long handle, int sheet, int index);

    // ── User-defined functions ───────────────────────────────────────────────
    public static native void nativeInstallUdfResolver(long handle);
    /**
     * The name arrives already upper-cased and kind is UDF_KIND_NUMERIC or UDF_KIND_TYPED, as
     * passed by the register methods.
     */
    public static native void nativeRegisterUdfName(long handle, String name, int kind);
    /**
     * Called by unregisterUdfs after the Java maps for the handle have been cleared.
     */
    public static native void nativeUnregisterUdfNames(long handle);

    /**
     * UDFs are kept per native handle, keyed by the name upper-cased with Locale.ROOT. For one
     * handle a name sits in at most one of UDFS and TYPED_UDFS, because each register method
     * removes it from the other map. Entries stay until unregisterUdfs is called for that handle.
     */
    private static final Map<Long, Map<String, UserFunction>> UDFS = new ConcurrentHashMap<>();
    private static final Map<Long, Map<String, TypedUserFunction>> TYPED_UDFS = new ConcurrentHashMap<>();
    /**
     * Handles for which nativeInstallUdfResolver has already been called; this keeps that call to
     * once per handle between unregisterUdfs calls.
     */
    private static final Set<Long> UDF_RESOLVERS = ConcurrentHashMap.newKeySet();
    /**
     * Kind codes passed to nativeRegisterUdfName: 1 for names held in UDFS, 2 for names held in
     * TYPED_UDFS.
     */
    private static final int UDF_KIND_NUMERIC = 1;
    private static final int UDF_KIND_TYPED = 2;
    /**
     * Per-slot type tags shared by the decode and encode paths. They are the values exchanged with
     * native code, so changing one breaks both directions.
     */
    private static final byte UDF_TAG_BLANK = 0;
    private static final byte UDF_TAG_NUMBER = 1;
    private static final byte UDF_TAG_TEXT = 2;
    private static final byte UDF_TAG_BOOL = 3;
    private static final byte UDF_TAG_ERROR = 4;

    /** Register a numeric UDF; replaces a typed one of the same name. */
    public static void registerUdf(long handle, String name, UserFunction fn) {
        // Locale.ROOT keeps the upper-casing independent of the default locale, so a name yields
        // the same key on every machine; udfCall and udfCallTyped fold names the same way.
        String key = name.toUpperCase(Locale.ROOT);
        UDFS.computeIfAbsent(handle, k -> new ConcurrentHashMap<>()).put(key, fn);
        // Dropping the typed entry keeps the name bound to one kind; without it udfCallTyped would
        // still find the old function.
        Map<String, TypedUserFunction> typed = TYPED_UDFS.get(handle);
        if (typed != null) {
            typed.remove(key);
        }
        // The Java map is updated before the native side learns the name, so a callback for that
        // name already finds the function.
        nativeRegisterUdfName(handle, key, UDF_KIND_NUMERIC);
        // Runs on every registration, but only the first one for a handle since its last
        // unregisterUdfs reaches native code.
        installResolverOnce(handle);
    }

    /** Register a typed UDF; replaces a numeric one of the same name. */
    public static void registerTypedUdf(long handle, String name, TypedUserFunction fn) {
        String key = name.toUpperCase(Locale.ROOT);
        TYPED_UDFS.computeIfAbsent(handle, k -> new ConcurrentHashMap<>()).put(key, fn);
        Map<String, UserFunction> numeric = UDFS.get(handle);
        if (numeric != null) {
            // Same rule in the other direction: the numeric entry of the same name is dropped so
            // udfCall no longer finds it.
            numeric.remove(key);
        }
        nativeRegisterUdfName(handle, key, UDF_KIND_TYPED);
        installResolverOnce(handle);
    }

    private static void installResolverOnce(long handle) {
        // Set.add on the concurrent key set returns true for exactly one caller, so racing
        // registrations for the same handle install the resolver only once.
        if (UDF_RESOLVERS.add(handle)) {
            nativeInstallUdfResolver(handle);
        }
    }

    /**
     * Drops every UDF and the resolver mark for a handle on both sides. A handle with nothing
     * registered still reaches nativeUnregisterUdfNames.
     */
    public static void unregisterUdfs(long handle) {
        // Clearing UDF_RESOLVERS too lets a later registration on the same handle install the
        // resolver again; leaving the entry would skip that call. The Java entries go before the
        // native names, so a callback arriving in between gets null.
        UDFS.remove(handle);
        TYPED_UDFS.remove(handle);
        UDF_RESOLVERS.remove(handle);
        nativeUnregisterUdfNames(handle);
    }

    /** Called from native code to evaluate a numeric UDF; null when unknown. */
    public static Double udfCall(long handle, String name, double[] args) {
        // The boxed Double lets null mean no such function for this handle, distinct from any
        // numeric result. The lookup upper-cases the name, so callers may pass any case.
        Map<String, UserFunction> functions = UDFS.get(handle);
        if (functions == null) {
            return null;
        }
        UserFunction fn = functions.get(name.toUpperCase(Locale.ROOT));
        if (fn == null) {
            return null;
        }
        return fn.apply(args);
    }

    /** Called from native code to evaluate a typed UDF; null when unknown. */
    public static Object[] udfCallTyped(long handle, String name, byte[] tags, double[] nums, String[] strs,
            int[] shape) {
        // Mirrors udfCall: null means no typed function of that name is registered for this
        // handle, which is distinct from a blank result.
        Map<String, TypedUserFunction> functions = TYPED_UDFS.get(handle);
        if (functions == null) {
            return null;
        }
        TypedUserFunction fn = functions.get(name.toUpperCase(Locale.ROOT));
        if (fn == null) {
            return null;
        }
        CellValue result = fn.apply(decodeUdfArgs(tags, nums, strs, shape));
        // A null result is rejected with the function's name so the failing UDF is identifiable; a
        // blank cell has to be returned explicitly. Exceptions thrown by the function itself also
        // leave this method unchanged.
        if (result == null) {
            throw new NullPointerException("typed UDF '" + name + "' returned null; return CellValue.blank() instead");
        }
        return encodeUdfResult(result);
    }

    /**
     * Decode the flattened arguments. {@code shape} holds a (rows, cols) pair per
     * argument; (0, 0) marks a scalar, anything else an array of rows*cols slots.
     */
    private static CellValue[] decodeUdfArgs(byte[] tags, double[] nums, String[] strs, int[] shape) {
        // The argument count is half of shape's length; a trailing odd entry is ignored. Tags,
        // nums and strs are parallel arrays read through one shared slot cursor, so together they
        // must hold one slot per scalar plus rows*cols slots per array argument. Example: shape
        // {0,0, 2,3} gives two arguments and consumes 1 + 6 = 7 slots, the array starting at slot
        // 1.
        CellValue[] args = new CellValue[shape.length / 2];
        int slot = 0;
        for (int argIndex = 0; argIndex < args.length; argIndex++) {
            int rows = shape[2 * argIndex];
            int cols = shape[2 * argIndex + 1];
            // Only the exact pair (0, 0) is a scalar. A pair with a single zero side, such as (0,
            // 3) or (2, 0), becomes an empty array and consumes no slots.
            if (rows == 0 && cols == 0) {
                args[argIndex] = decodeUdfScalar(tags[slot], nums[slot], strs[slot]);
                slot++;
            } else {
                // Slots are read row-major, so element (r, c) of an array starting at slot s comes
                // from slot s + r*cols + c. Swapping the loops would transpose any non-square
                // argument.
                CellValue[][] matrix = new CellValue[rows][cols];
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        matrix[r][c] = decodeUdfScalar(tags[slot], nums[slot], strs[slot]);
                        slot++;
                    }
                }
                args[argIndex] = CellValue.array(matrix);
            }
        }
        return args;
    }

    /**
     * Reads only the field the tag selects; the other two may hold anything.
     */
    private static CellValue decodeUdfScalar(byte tag, double num, String str) {
        switch (tag) {
            case UDF_TAG_NUMBER:
                return CellValue.number(num);
            case UDF_TAG_TEXT:
                // A text slot with a null string decodes as empty text instead of failing.
                return CellValue.text(str == null ? "" : str);
            case UDF_TAG_BOOL:
                return CellValue.bool(num != 0.0);
            case UDF_TAG_ERROR:
                // The error code is carried in nums and truncated to int.
                return CellValue.error((int) num);
            // Tag 0 and every tag not listed above decode as blank, so an unexpected tag never
            // throws here.
            default:
                return CellValue.blank();
        }
    }

    /**
     * Encode a result as {tags, nums, strs, shape}. Arrays are padded to their
     * widest row; an empty array encodes as a blank scalar.
     */
    private static Object[] encodeUdfResult(CellValue value) {
        // Array results are flattened row-major with shape (rowCount, colCount), and ragged rows
        // are padded to the widest one. Example: rows {{1, 2}, {3}} encodes as shape (2, 2) with
        // slot 3 blank.
        if (value instanceof CellValue.Array array) {
            CellValue[][] rows = array.rows();
            int rowCount = rows.length;
            int colCount = 0;
            for (CellValue[] row : rows) {
                // A null row counts as zero wide and is later emitted as a full row of blanks.
                colCount = Math.max(colCount, row == null ? 0 : row.length);
            }
            // Both counts are nonzero here, so an encoded array never carries shape (0, 0), which
            // decodeUdfArgs reserves for scalars. Zero rows, or rows that are all null or empty,
            // fall through to a blank scalar.
            if (rowCount != 0 && colCount != 0) {
                byte[] tags = new byte[rowCount * colCount];
                double[] nums = new double[rowCount * colCount];
                String[] strs = new String[rowCount * colCount];
                int i = 0;
                for (int r = 0; r < rowCount; r++) {
                    for (int c = 0; c < colCount; c++) {
                        // A missing cell, past the end of a short row or inside a null row, is
                        // passed on as null and encoded as blank.
                        CellValue element = rows[r] != null && c < rows[r].length ? rows[r][c] : null;
                        encodeUdfScalar(element, i, tags, nums, strs);
                        i++;
                    }
                }
                return new Object[]{tags, nums, strs, new int[]{rowCount, colCount}};
            }
            // The recursion stops after one step because a blank is not an Array.
            return encodeUdfResult(CellValue.blank());
        }
        // A scalar uses one slot and shape (0, 0), the form decodeUdfArgs reads as a scalar.
        byte[] tags = new byte[1];
        double[] nums = new double[1];
        String[] strs = new String[1];
        encodeUdfScalar(value, 0, tags, nums, strs);
        return new Object[]{tags, nums, strs, new int[]{0, 0}};
    }

    /**
     * Writes slot i of the three parallel arrays; the caller advances i.
     */
    private static void encodeUdfScalar(CellValue value, int i, byte[] tags, double[] nums, String[] strs) {
        // A null element is encoded like an explicit blank. A null top-level result never gets
        // here because udfCallTyped rejects it first.
        if (value != null && !(value instanceof CellValue.Blank)) {
            if (value instanceof CellValue.Number number) {
                // Only the field a tag needs is written: a number leaves strs[i] null and text
                // leaves nums[i] at 0, so readers must look only at the field the tag selects.
                tags[i] = UDF_TAG_NUMBER;
                nums[i] = number.value();
            } else if (value instanceof CellValue.Text text) {
                tags[i] = UDF_TAG_TEXT;
                strs[i] = text.value();
            } else if (value instanceof CellValue.Bool bool) {
                tags[i] = UDF_TAG_BOOL;
                // Written as 1.0 or 0.0; decodeUdfScalar reads any nonzero value back as true.
                nums[i] = bool.value() ? 1.0 : 0.0;
            } else {
                // Top-level arrays are handled in encodeUdfResult before this is called, so only
                // an array element lands here, and only when it is none of Blank, Number, Text,
                // Bool or Error, such as a nested Array. That fails the whole call instead of
                // flattening it.
                if (!(value instanceof CellValue.Error error)) {
                    throw new IllegalArgumentException("nested CellValue.Array is not a valid array element");
                }
                tags[i] = UDF_TAG_ERROR;
                // The error code travels as a double and decodeUdfScalar casts it back to int, so
                // integer codes round-trip.
                nums[i] = error.code();
            }
        } else {
            tags[i] = UDF_TAG_BLANK;
        }
    }

    public static native double nativeGoalSeek(long handle, int sheet, int setRow, int setCol, double targetValue,
            int changeSheet, int changeRow, int changeCol);

    /**
     * Reached only from load when no override path is set, and at most once per successful load.
     */
    private static Path extractFromClasspath() throws IOException {
        String resourceName = "/native/" + platformDir() + "/" + libFileName();
        try (InputStream in = AxyraNative.class.getResourceAsStream(resourceName)) {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so that case is turned into an IOException here.
            if (in == null) {
                throw new IOException("native lib not found on classpath: " + resourceName);
            }
            // A new, uniquely named directory per extraction keeps separate JVMs from overwriting
            // each other's copy.
            Path tmpDir = Files.createTempDirectory("axyra-native-");
            // Files marked deleteOnExit are removed in reverse order of registration, so
            // registering the directory first lets the file go before its then-empty directory.
            tmpDir.toFile().deleteOnExit();
            Path out = tmpDir.resolve(libFileName());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            // Registered after the directory so that it is deleted first.
            out.toFile().deleteOnExit();
            return out;
        }
    }

    /**
     * Must match the file names packaged under each platform directory. Any OS name without "mac"
     * or "windows" gets the .so name.
     */
    private static String libFileName() {
        // os.name is lower-cased so the substring tests match names such as "Mac OS X" and
        // "Windows 10".
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return "libaxyra_jni.dylib";
        }
        if (os.contains("windows")) {
            return "axyra_jni.dll";
        }
        return "libaxyra_jni.so";
    }

    /**
     * Must stay in step with libFileName, which applies the same OS tests.
     */
    private static String platformDir() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        String osKey;
        if (os.contains("mac")) {
            osKey = "osx";
        } else if (os.contains("windows")) {
            osKey = "windows";
        } else {
            osKey = "linux";
        }
        // Only aarch64 and arm64 map to aarch64; every other architecture, 32-bit ones included,
        // is sent to the x86_64 directory.
        String archKey = !arch.equals("aarch64") && !arch.equals("arm64") ? "x86_64" : "aarch64";
        return osKey + "-" + archKey;
    }

}
