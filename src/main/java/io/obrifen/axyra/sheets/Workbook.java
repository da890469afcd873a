package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.calc.CalcMode;
import io.obrifen.axyra.sheets.content.Chart;
import io.obrifen.axyra.sheets.content.DataConnection;
import io.obrifen.axyra.sheets.content.ExternalLink;
import io.obrifen.axyra.sheets.content.OleObject;
import io.obrifen.axyra.sheets.content.Slicer;
import io.obrifen.axyra.sheets.content.Timeline;
import io.obrifen.axyra.sheets.content.VbaModule;
import io.obrifen.axyra.sheets.content.WriteProtection;
import io.obrifen.axyra.sheets.content.XmlMap;
import io.obrifen.axyra.sheets.formula.TypedUserFunction;
import io.obrifen.axyra.sheets.formula.UserFunction;
import io.obrifen.axyra.sheets.internal.AxyraNative;
import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.io.ImageOptions;
import io.obrifen.axyra.sheets.io.PdfOptions;
import io.obrifen.axyra.sheets.io.SaveOptions;
import io.obrifen.axyra.sheets.style.CellStyle;
import io.obrifen.axyra.sheets.style.Theme;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * An Axyra workbook — the root of the object model.
 *
 * <p>A workbook owns a native handle and <b>must be closed</b> to
 * release it:
 *
 * <pre>{@code
 * try (Workbook wb = Workbook.create()) {
 *     Sheet sheet = wb.sheet(0);
 *     wb.save(Path.of("out.xlsx"));
 * }
 * }</pre>
 */
public final class Workbook implements AutoCloseable {

    static {
        // The native library must be loaded before any native method runs, so it is loaded when
        // the class initializes.
        AxyraNative.load();
    }

    private long handle;
    private boolean closed;

    /**
     * Instances are built only by the static factories, each of which wraps a freshly returned
     * native handle.
     */
    private Workbook(long handle) {
        this.handle = handle;
    }

    /** Creates an empty workbook. */
    public static Workbook create() {
        return new Workbook(AxyraNative.nativeCreate());
    }

    /** Creates an empty workbook backed by the columnar engine. */
    public static Workbook createColumnar() {
        return new Workbook(AxyraNative.nativeCreateColumnar());
    }

    /** Opens a workbook from disk. */
    public static Workbook open(Path file) {
        // The path is made absolute against the JVM working directory before it is passed to the
        // native side as a string.
        return new Workbook(AxyraNative.nativeOpen(file.toAbsolutePath().toString()));
    }

    /** Opens a password-protected workbook from disk. */
    public static Workbook open(Path file, String password) {
        // The password is checked for null here, before any native call.
        Objects.requireNonNull(password, "password");
        return new Workbook(AxyraNative.nativeOpenPassword(file.toAbsolutePath().toString(), password));
    }

    /** Saves the workbook to {@code file}. */
    public void save(Path file) {
        AxyraNative.nativeSave(handle(), file.toAbsolutePath().toString());
    }

    /**
     * Saves the workbook with options: how formulas are written and whether
     * comments and hyperlinks are dropped.
     */
    public void save(Path file, SaveOptions options) {
        AxyraNative.nativeSaveWithOptions(handle(), file.toAbsolutePath().toString(),
                options.formulaPolicy().code(),
                options.skipComments(),
                options.skipHyperlinks());
    }

    /** Saves the workbook to {@code file}, encrypted with {@code password}. */
    public void saveEncrypted(Path file, String password) {
        AxyraNative.nativeSaveEncrypted(handle(), file.toAbsolutePath().toString(), password);
    }

    /**
     * Writes the workbook to an in-memory byte array.
     *
     * @param format output format
     */
    public byte[] saveBytes(String format) {
        return AxyraNative.nativeSaveBytes(handle(), format);
    }

    /** Writes the workbook to a stream; {@code format} as with {@link #saveBytes}. */
    public void save(OutputStream out, String format) throws IOException {
        // The whole workbook is built in memory before the single write. The stream is neither
        // flushed nor closed.
        out.write(saveBytes(format));
    }

    /**
     * Signs this workbook and returns the signed bytes.
     *
     * @param privateKey the signing private key
     * @param certificate the signer's certificate
     */
    public byte[] sign(byte[] privateKey, byte[] certificate) {
        Objects.requireNonNull(privateKey, "privateKey");
        Objects.requireNonNull(certificate, "certificate");
        return AxyraNative.nativeSignSaveBytes(handle(), privateKey, certificate);
    }

    /** Signs this workbook and writes the signed bytes to {@code file} (see
     * {@link #sign(byte[], byte[])}). */
    public void sign(Path file, byte[] privateKey, byte[] certificate)
            throws IOException {
        // Files.write creates the file or truncates an existing one; the signed bytes are produced
        // before the file is touched.
        Files.write(file, sign(privateKey, certificate));
    }

    /** Lists the digital signatures stored in this workbook. */
    public List<SignatureInfo> signatures() {
        String json = AxyraNative.nativeSignatures(handle());
        List<Map<String, Object>> entries =
                Json.decodeList(json, "signatures");
        List<SignatureInfo> out = new ArrayList<>(entries.size());
        for (Map<String, Object> e : entries) {
            out.add(new SignatureInfo(
                    (String) e.get("signer"),
                    (String) e.get("algorithm"),
                    (String) e.get("signedAt"),
                    SignatureInfo.Status.valueOf((String) e.get("status")),
                    (String) e.get("detail")));
        }
        // Read-only result. An unknown status string makes Status.valueOf throw
        // IllegalArgumentException, and a missing one throws NullPointerException.
        return Collections.unmodifiableList(out);
    }

    /**
     * Opens a workbook from an in-memory byte array.
     *
     * @param format input format hint
     */
    public static Workbook openBytes(byte[] data, String format) {
        return new Workbook(AxyraNative.nativeOpenBytes(data, format));
    }

    /** Opens a password-protected workbook from bytes. */
    public static Workbook openBytes(byte[] data, String format, String password) {
        // The password is checked for null here, before any native call.
        Objects.requireNonNull(password, "password");
        return new Workbook(AxyraNative.nativeOpenBytesPassword(data, format, password));
    }

    /** Opens a workbook from a stream; {@code format} as with {@link #openBytes(byte[], String)}. */
    public static Workbook open(InputStream in, String format) throws IOException {
        // The whole stream is read into memory first, and the stream is not closed.
        return openBytes(in.readAllBytes(), format);
    }

    // ------------------------------------------------------------ PDF export

    /** Renders the workbook as a PDF at {@code file}. */
    public void renderPdf(Path file) {
        AxyraNative.nativeRenderPdf(handle(), file.toAbsolutePath().toString());
    }

    /**
     * Renders the workbook as a PDF byte array, with options:
     * title/author, sheet selection, page range, fit, passwords and
     * permissions, watermark, bookmarks and PDF/A.
     */
    public byte[] renderPdf(PdfOptions options) {
        return AxyraNative.nativeRenderPdfOptions(handle(), pdfOptionsJson(options));
    }

    /** Renders the workbook as a PDF at {@code file}, with options. */
    public void renderPdf(Path file, PdfOptions options) {
        try {
            // Rendering happens before the file is opened, so a render failure leaves the file
            // untouched. Only write errors are wrapped as the unchecked AxyraIoException.
            Files.write(file, renderPdf(options));
        } catch (IOException e) {
            throw new AxyraIoException("failed to write " + file, e);
        }
    }

    // --------------------------------------------------- sheet image render

    /** Renders sheet {@code sheetIndex} as a PNG image. */
    public byte[] renderSheetPng(int sheetIndex, ImageOptions options) {
        return AxyraNative.nativeRenderSheetImage(handle(), sheetIndex, "png",
                imageOptionsJson(options, null));
    }

    /** Renders sheet {@code sheetIndex} as an SVG image. */
    public byte[] renderSheetSvg(int sheetIndex, ImageOptions options) {
        return AxyraNative.nativeRenderSheetImage(handle(), sheetIndex, "svg",
                imageOptionsJson(options, null));
    }

    /** Renders sheet {@code sheetIndex} as an image in {@code format}. */
    public byte[] renderSheetImage(int sheetIndex, String format,
            ImageOptions options) {
        return AxyraNative.nativeRenderSheetImage(handle(), sheetIndex, format,
                imageOptionsJson(options, null));
    }

    /** Renders an A1 {@code rangeA1} window of sheet {@code sheetIndex} as an
     * image in {@code format}. */
    public byte[] renderRangeImage(int sheetIndex, String rangeA1, String format,
            ImageOptions options) {
        return AxyraNative.nativeRenderSheetImage(handle(), sheetIndex, format,
                imageOptionsJson(options, rangeA1));
    }

    /** Renders an A1 {@code rangeA1} window of sheet {@code sheetIndex} as a
     * PNG image. */
    public byte[] renderRangePng(int sheetIndex, String rangeA1,
            ImageOptions options) {
        return AxyraNative.nativeRenderSheetImage(handle(), sheetIndex, "png",
                imageOptionsJson(options, rangeA1));
    }

    /** Renders an A1 {@code rangeA1} window of sheet {@code sheetIndex} as an
     * SVG image. */
    public byte[] renderRangeSvg(int sheetIndex, String rangeA1,
            ImageOptions options) {
        return AxyraNative.nativeRenderSheetImage(handle(), sheetIndex, "svg",
                imageOptionsJson(options, rangeA1));
    }

    /** PdfOptions → JSON object (only set fields), or null for defaults. */
    private static String pdfOptionsJson(PdfOptions o) {
        if (o == null) return null;
        // The LinkedHashMap keeps the JSON keys in insertion order. Unset fields are left out so
        // the native defaults apply.
        Map<String, Object> m = new LinkedHashMap<>();
        if (o.title() != null) m.put("title", o.title());
        if (o.author() != null) m.put("author", o.author());
        if (o.pageRange() != null) m.put("pageRange", o.pageRange());
        if (o.sheets() != null) {
            List<Integer> s = new ArrayList<>();
            // The sheet indices are copied into a List of Integer for the JSON encoder.
            for (int i : o.sheets()) s.add(i);
            m.put("sheets", s);
        }
        if (o.sheetNames() != null) m.put("sheetNames", o.sheetNames());
        // Locale.ROOT keeps the lower-casing independent of the JVM default locale. Under a
        // Turkish locale, for example, 'I' would otherwise not become 'i'.
        if (o.fitTo() != null) m.put("fitTo", o.fitTo().name().toLowerCase(Locale.ROOT));
        if (o.userPassword() != null) m.put("userPassword", o.userPassword());
        if (o.ownerPassword() != null) m.put("ownerPassword", o.ownerPassword());
        // The permission flags are always written, so their values from the options object are
        // always sent.
        m.put("allowPrint", o.allowPrint());
        m.put("allowCopy", o.allowCopy());
        m.put("allowModify", o.allowModify());
        if (o.watermark() != null) m.put("watermark", o.watermark());
        // Bookmarks and PDF/A are written only when true; an absent key leaves the native default.
        if (o.bookmarks()) m.put("bookmarks", true);
        if (o.pdfA()) m.put("pdfA", true);
        return Json.encode(m, "pdf options");
    }

    /** ImageOptions (+ optional A1 range) → JSON object (only set fields),
     * or null for defaults. */
    private static String imageOptionsJson(
            ImageOptions o, String rangeA1) {
        // Null means full defaults only when there are neither options nor a range. A range alone
        // produces an object holding just "range".
        if (o == null && rangeA1 == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        if (o != null) {
            // Scale is always sent when options are given; the other image fields are sent only
            // when set.
            m.put("scale", o.scale());
            if (o.targetWidthPx() != null) m.put("targetWidthPx", o.targetWidthPx());
            if (o.gridLines() != null) m.put("gridLines", o.gridLines());
            if (o.page() != null) m.put("page", o.page());
        }
        if (rangeA1 != null) m.put("range", rangeA1);
        return Json.encode(m, "image options");
    }

    /** The number of pages the print layout of {@code sheetIndex} produces. */
    public int sheetPageCount(int sheetIndex) {
        return AxyraNative.nativeSheetPageCount(handle(), sheetIndex);
    }

    // -------------------------------------------------------------- slicers

    /** Assigns a style to the named slicer. */
    public boolean setSlicerStyle(String slicerName, String styleName) {
        return AxyraNative.nativeSetSlicerStyle(handle(), slicerName, styleName);
    }

    /** Selects the given items on the named slicer. */
    public boolean setSlicerSelection(String slicerName, String... selectedValues) {
        return AxyraNative.nativeSetSlicerSelection(handle(), slicerName, selectedValues);
    }

    /** The slicer's currently-selected item names. */
    public String[] slicerSelection(String slicerName) {
        return AxyraNative.nativeSlicerSelection(handle(), slicerName);
    }

    /** Adds a slicer over {@code source} with default placement. */
    public void addSlicer(String name, String source) {
        AxyraNative.nativeAddSlicer(handle(), name, source);
    }

    /** Adds a slicer anchored to a sheet cell region (start row/col + end
     * row/col of the anchor span). */
    public void addSlicer(String name, String source, String pivotTable,
            int sheetIndex, int row, int col, int endRow, int endCol) {
        // Delegates with no cache name, which the full overload sends as an empty string.
        addSlicer(name, source, pivotTable, null,
                sheetIndex, row, col, endRow, endCol);
    }

    /** Adds a slicer anchored to a sheet cell region, bound to the pivot table
     * {@code pivotTable} and the pivot cache {@code cacheName}; a null name is
     * passed on as empty. */
    public void addSlicer(String name, String source, String pivotTable,
            String cacheName, int sheetIndex, int row, int col,
            int endRow, int endCol) {
        // Null pivot table and cache names are sent as empty strings rather than null.
        AxyraNative.nativeAddSlicerAnchored(handle(), name, source,
                pivotTable == null ? "" : pivotTable,
                cacheName == null ? "" : cacheName,
                sheetIndex, row, col, endRow, endCol);
    }

    /** The number of slicers on the workbook. */
    public int slicerCount() {
        return AxyraNative.nativeSlicerCount(handle());
    }

    /** The slicers on the workbook. */
    public List<Slicer> slicers() {
        String json = AxyraNative.nativeSlicersJson(handle());
        List<Slicer> out =
                new ArrayList<>();
        // A null JSON result means none, giving an empty mutable list.
        if (json != null) {
            for (Map<String, Object> m :
                    Json.decodeList(json, "slicer")) {
                out.add(Slicer.fromMap(m));
            }
        }
        return out;
    }

    /** Adds a timeline {@code name} over {@code source}, filtering on the
     * date field {@code dateField}. */
    public void addTimeline(String name, String source, String dateField) {
        AxyraNative.nativeAddTimeline(handle(), name, source, dateField);
    }

    /** Adds a timeline over {@code source}, filtering on {@code dateField},
     * anchored to a sheet cell region. */
    public void addTimeline(String name, String source, String dateField,
            int sheetIndex, int row, int col, int endRow, int endCol) {
        AxyraNative.nativeAddTimelineAnchored(handle(), name, source, dateField,
                sheetIndex, row, col, endRow, endCol);
    }

    /** The number of timelines on the workbook. */
    public int timelineCount() {
        return AxyraNative.nativeTimelineCount(handle());
    }

    /** The timelines on the workbook. */
    public List<Timeline> timelines() {
        String json = AxyraNative.nativeTimelinesJson(handle());
        List<Timeline> out =
                new ArrayList<>();
        if (json != null) {
            for (Map<String, Object> m :
                    Json.decodeList(json, "timeline")) {
                out.add(Timeline.fromMap(m));
            }
        }
        return out;
    }

    /** Day serial of {@code d}, counted from 1899-12-30. */
    private static double dateSerial(LocalDate d) {
        // The serial is the whole number of days from the epoch: the epoch itself is 0, the next
        // day 1, and earlier dates are negative.
        return ChronoUnit.DAYS.between(
                LocalDate.of(1899, 12, 30), d);
    }

    /**
     * Selects an inclusive date range on the named timeline.
     * {@code start}/{@code end} may be {@code null} for an open bound.
     */
    public boolean setTimelineRange(String timelineName,
            LocalDate start, LocalDate end) {
        // NaN marks an open bound; timelineRange reads NaN back the same way.
        double s = start == null ? Double.NaN : dateSerial(start);
        // The end bound is pushed to just before midnight so the whole end day is inside the
        // range. For example, day serial 45000 becomes 45000.99999, covering any time on that day.
        double e = end == null ? Double.NaN : dateSerial(end) + 0.99999;
        return AxyraNative.nativeSetTimelineRange(handle(), timelineName, s, e);
    }

    /**
     * The inclusive date range ({@code [from, to]}) selected on the named
     * timeline, or {@code null} when none is set. Either bound may be
     * {@code null} (open).
     */
    public LocalDate[] timelineRange(String timelineName) {
        double s = AxyraNative.nativeTimelineRangeBound(handle(), timelineName, true);
        double e = AxyraNative.nativeTimelineRangeBound(handle(), timelineName, false);
        // Null is returned only when both bounds are open. A single open bound comes back as a
        // null array element.
        if (Double.isNaN(s) && Double.isNaN(e)) {
            return null;
        }
        LocalDate epoch = LocalDate.of(1899, 12, 30);
        LocalDate from = Double.isNaN(s) ? null
                : epoch.plusDays((long) Math.floor(s));
        LocalDate to = Double.isNaN(e) ? null
                : epoch.plusDays((long) Math.floor(e));
        return new LocalDate[] {from, to};
    }

    // -------------------------------------------------------- external links

    /** How many external-workbook links the workbook has. */
    public int externalLinkCount() {
        return AxyraNative.nativeExternalLinkCount(handle());
    }

    /** The external-workbook links. */
    public List<ExternalLink> externalLinks() {
        String json = AxyraNative.nativeExternalLinksJson(handle());
        List<ExternalLink> out =
                new ArrayList<>();
        if (json != null) {
            for (Map<String, Object> m :
                    Json.decodeList(json, "externalLink")) {
                out.add(ExternalLink.fromMap(m));
            }
        }
        return out;
    }

    /** Removes external link {@code index}. */
    public boolean removeExternalLink(int index) {
        return AxyraNative.nativeRemoveExternalLink(handle(), index);
    }

    /** Points external link {@code index} at a new source path. */
    public boolean setExternalLinkSource(int index, String newPath) {
        return AxyraNative.nativeSetExternalLinkSource(handle(), index, newPath);
    }

    /** The source path of external link {@code index}. */
    public String externalLinkSource(int index) {
        return AxyraNative.nativeExternalLinkSource(handle(), index);
    }

    // -------------------------------------------------------------- license

    /** Installs a license token and returns the resulting license status. */
    public static LicenseInfo setLicense(byte[] token) {
        return LicenseInfo.fromJson(AxyraNative.nativeSetLicense(token));
    }

    /** Installs a license token given as a string. */
    public static LicenseInfo setLicense(String token) {
        // The string token is encoded as UTF-8 before the byte overload is called.
        return setLicense(token.getBytes(StandardCharsets.UTF_8));
    }

    /** Installs a license token read from a stream (outcome as {@link #setLicense(byte[])}). */
    public static LicenseInfo setLicense(InputStream in) throws IOException {
        // The whole stream is read, and it is not closed.
        return setLicense(in.readAllBytes());
    }

    /** The effective license right now. */
    public static LicenseInfo licenseStatus() {
        return LicenseInfo.fromJson(AxyraNative.nativeLicenseStatus());
    }

    // ------------------------------------------------------------ calculation

    /** Recalculates every formula cell in the workbook. */
    public void recalculate() {
        AxyraNative.nativeRecalculateAll(handle());
    }

    /** Recalculates only the dirty cells and what depends on them. */
    public void recalculateDirty() {
        AxyraNative.nativeRecalculate(handle());
    }

    /**
     * Evaluates an ad-hoc formula expression in the context of sheet 0
     * and returns its value. To evaluate against a different sheet, use
     * {@link #evaluate(String, Sheet)}.
     *
     * <pre>{@code
     * CellValue r = wb.evaluate("SUM(A1:A3)");
     * }</pre>
     *
     * @param formula the expression to evaluate
     */
    public CellValue evaluate(String formula) {
        // Sheet 0 supplies the context, so unqualified references resolve on the first sheet.
        return evaluateIn(formula, 0);
    }

    /**
     * Evaluates an ad-hoc formula expression in the context of the given
     * sheet, which must belong to this workbook.
     *
     * <pre>{@code
     * CellValue t = wb.evaluate("SUM(A1:A3)", wb.sheet(1));
     * }</pre>
     *
     * @param formula the expression to evaluate
     * @param sheet   the sheet that supplies the formula context
     */
    public CellValue evaluate(String formula, Sheet sheet) {
        // Identity comparison: an equal-looking sheet from another workbook would resolve its
        // index against the wrong workbook.
        if (sheet.workbook() != this) {
            throw new IllegalArgumentException("sheet does not belong to this workbook");
        }
        return evaluateIn(formula, sheet.index());
    }

    private CellValue evaluateIn(String formula, int sheetIndex) {
        // The native result is a structure of arrays: tags, numbers and strings. A single
        // expression only ever uses element 0 of each.
        Object[] soa = AxyraNative.nativeEvaluate(handle(), formula, sheetIndex);
        byte[] tags = (byte[]) soa[0];
        double[] nums = (double[]) soa[1];
        String[] strs = (String[]) soa[2];
        return Range.decode(tags[0], nums[0], strs[0]);
    }

    /** The workbook's calculation mode. */
    public CalcMode calcMode() {
        return CalcMode.fromCode(AxyraNative.nativeCalcMode(handle()));
    }

    /** Sets the calculation mode. */
    public void setCalcMode(CalcMode mode) {
        AxyraNative.nativeSetCalcMode(handle(), mode.code());
    }

    /**
     * Configures iterative calculation for circular references: whether it
     * is on, the maximum number of passes, and the change below which
     * iteration stops.
     */
    public void setIterativeCalc(boolean enabled, int maxIterations, double maxChange) {
        AxyraNative.nativeSetIterativeCalc(handle(), enabled, maxIterations, maxChange);
    }

    /** True if the workbook uses the 1904 date system. */
    public boolean date1904() {
        return AxyraNative.nativeDate1904(handle());
    }

    /** Sets the 1904 date system. */
    public void setDate1904(boolean on) {
        AxyraNative.nativeSetDate1904(handle(), on);
    }

    /** The workbook locale as a BCP-47 tag (e.g. "en-US"). */
    public String locale() {
        return AxyraNative.nativeLocale(handle());
    }

    /** Sets the workbook locale. */
    public void setLocale(String bcp47Tag) {
        AxyraNative.nativeSetLocale(handle(), bcp47Tag);
    }

    /** Registers a custom function callable from formulas as {@code name}. */
    public void registerFunction(String name, UserFunction function) {
        AxyraNative.registerUdf(handle(), name, function);
    }

    /** Registers a typed custom function callable from formulas as {@code name}. */
    public void registerTypedFunction(String name,
            TypedUserFunction function) {
        AxyraNative.registerTypedUdf(handle(), name, function);
    }

    /** Number of sheets in the workbook. */
    public int sheetCount() {
        return AxyraNative.nativeSheetCount(handle());
    }

    /** Returns the sheet at {@code index} (0-based). */
    public Sheet sheet(int index) {
        // The index is checked on the Java side against the current sheet count, so an
        // out-of-range index throws before any Sheet is built.
        if (index < 0 || index >= sheetCount()) {
            throw new IndexOutOfBoundsException("sheet index " + index + " of " + sheetCount());
        }
        return new Sheet(this, index);
    }

    /** Returns the sheet named {@code name}. */
    public Sheet sheet(String name) {
        int idx = AxyraNative.nativeSheetIndex(handle(), name);
        // A negative native index means no sheet has that name.
        if (idx < 0) {
            throw new IllegalArgumentException("no sheet named '" + name + "'");
        }
        return new Sheet(this, idx);
    }

    /** Appends a new sheet and returns it. */
    public Sheet createSheet(String name) {
        return new Sheet(this, AxyraNative.nativeCreateSheet(handle(), name));
    }

    /** Inserts a new sheet at {@code index} and returns it. */
    public Sheet insertSheet(int index, String name) {
        return new Sheet(this, AxyraNative.nativeInsertSheet(handle(), index, name));
    }

    /** Deletes the sheet at {@code index}. */
    public void deleteSheet(int index) {
        AxyraNative.nativeDeleteSheet(handle(), index);
    }

    /** Renames the sheet at {@code index}. */
    public void renameSheet(int index, String newName) {
        AxyraNative.nativeRenameSheet(handle(), index, newName);
    }

    /** Moves the sheet at {@code from} to position {@code to}. */
    public void moveSheet(int from, int to) {
        AxyraNative.nativeMoveSheet(handle(), from, to);
    }

    /** The active sheet. */
    public Sheet activeSheet() {
        return new Sheet(this, AxyraNative.nativeActiveSheet(handle()));
    }

    /** Sets the active sheet by index. */
    public void setActiveSheet(int index) {
        AxyraNative.nativeSetActiveSheet(handle(), index);
    }

    /** Adds a chart sheet: a sheet whose entire content is a chart. */
    public int addChartSheet(String name, Chart chart) {
        return AxyraNative.nativeAddChartSheet(handle(), name, chart.toJson());
    }

    /** The number of chart sheets on the workbook. */
    public int chartSheetCount() {
        return AxyraNative.nativeChartSheetCount(handle());
    }

    /** The name of the {@code index}-th chart sheet. */
    public String chartSheetName(int index) {
        String name = AxyraNative.nativeChartSheetName(handle(), index);
        if (name == null) {
            // A null name from the native side means the index is out of range.
            throw new IndexOutOfBoundsException("chart sheet index " + index + " of " + chartSheetCount());
        }
        return name;
    }

    /**
     * The {@code index}-th chart sheet as a read-back {@link ChartView}, or
     * null if it holds no chart.
     */
    public ChartView chartSheetChart(int index) {
        // The bounds check comes first, so a null below means the sheet exists but holds no chart.
        if (index < 0 || index >= chartSheetCount()) {
            throw new IndexOutOfBoundsException("chart sheet index " + index + " of " + chartSheetCount());
        }
        // The chart is queried only to test for null. The returned ChartView holds the workbook
        // and index, not the fetched chart.
        return AxyraNative.nativeChartSheetChartAt(handle(), index) == null ? null : new ChartView(this, index);
    }

    /** Removes the chart sheet at {@code index}. */
    public boolean removeChartSheet(int index) {
        return AxyraNative.nativeRemoveChartSheet(handle(), index);
    }

    /**
     * Copies {@code source} (must belong to this workbook) into a new sheet
     * {@code newName} and returns it. For a cross-workbook copy use
     * {@link #copySheetFrom(Workbook, int)}.
     */
    public Sheet copySheet(Sheet source, String newName) {
        if (source.workbook() != this) {
            throw new IllegalArgumentException("source sheet does not belong to this workbook");
        }
        int idx = AxyraNative.nativeCopySheet(handle(), source.index(), newName);
        // A negative index means the native copy failed.
        if (idx < 0) {
            throw new IllegalArgumentException("cannot copy sheet " + source.index());
        }
        return new Sheet(this, idx);
    }

    /**
     * Copies the sheet at {@code sheetIndex} from {@code source} (a different
     * workbook) into this workbook and returns the copy.
     */
    public Sheet copySheetFrom(Workbook source, int sheetIndex) {
        return copySheetFrom(source, sheetIndex, null);
    }

    /**
     * Copies the sheet at {@code sheetIndex} from {@code source} (a different
     * workbook) into this workbook under {@code newName} and returns the copy.
     */
    public Sheet copySheetFrom(Workbook source, int sheetIndex, String newName) {
        Objects.requireNonNull(source, "source");
        // Same-workbook copies go through copySheet. This path passes two handles to the native
        // side and requires them to differ.
        if (source == this) {
            throw new IllegalArgumentException(
                    "source must be a different workbook; use copySheet for same-workbook copies");
        }
        if (sheetIndex < 0 || sheetIndex >= source.sheetCount()) {
            throw new IndexOutOfBoundsException("sheet index " + sheetIndex + " of " + source.sheetCount());
        }
        // newName may be null (from the two-argument overload). A negative result means the native
        // copy failed.
        int idx = AxyraNative.nativeCopySheetFrom(handle(), source.handle(), sheetIndex, newName);
        if (idx < 0) {
            throw new AxyraException(
                    "cannot copy sheet " + sheetIndex + " across workbooks");
        }
        return new Sheet(this, idx);
    }

    /**
     * Merges {@code sources} into this workbook, in order. The sources are
     * not closed.
     */
    public void combine(Workbook... sources) {
        Objects.requireNonNull(sources, "sources");
        for (Workbook source : sources) {
            Objects.requireNonNull(source, "sources element");
            if (source == this) {
                throw new IllegalArgumentException("cannot combine a workbook into itself");
            }
            // All sources are checked in a first pass: null, self and already-closed sources. A
            // bad element then fails before anything has been merged, and the workbook is not left
            // half-combined.
            source.handle(); // close-state validation before any merge
        }
        // The second pass merges in argument order. A native failure part-way leaves the earlier
        // sources merged.
        for (Workbook source : sources) {
            AxyraNative.nativeCombineFrom(handle(), source.handle());
        }
    }

    /**
     * Splits this workbook into one file per sheet under {@code dir}, each
     * holding a copy of one sheet.
     *
     * @param pattern file-name pattern containing a {@code {name}} or
     *                {@code {index}} placeholder (e.g.
     *                {@code "{name}.xlsx"} / {@code "sheet_{index}.xlsx"})
     * @return the written file paths, one per sheet in workbook order
     */
    public List<Path> splitToFiles(Path dir, String pattern) {
        Objects.requireNonNull(dir, "dir");
        Objects.requireNonNull(pattern, "pattern");
        // Without a placeholder every sheet would map to the same file name, and each save would
        // overwrite the previous one.
        if (!pattern.contains("{name}") && !pattern.contains("{index}")) {
            throw new IllegalArgumentException(
                    "pattern must contain a {name} or {index} placeholder: " + pattern);
        }
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new AxyraIoException(
                    "failed to create " + dir, e);
        }
        int n = sheetCount();
        List<Path> written = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The sheet name is sanitized before substitution so characters such as '/' or ':'
            // cannot create subdirectories or invalid paths.
            String fileName = pattern
                    .replace("{name}", sanitizeFileName(sheet(i).name()))
                    .replace("{index}", String.valueOf(i));
            Path file = dir.resolve(fileName);
            // Each part is a standalone one-sheet workbook: the new workbook's own empty sheet
            // goes, and the copy takes the source sheet's name. The copied sheet may carry the
            // source's hidden state, so make it visible first.
            try (Workbook single = Workbook.create()) {
                single.copySheetFrom(this, i);
                single.deleteSheet(0);
                single.renameSheet(0, sheet(i).name());
                single.sheet(0).setVisibility(Visibility.VISIBLE);
                single.save(file);
            }
            // A path is recorded only after its save succeeds. An exception stops the loop, and
            // files already written stay on disk.
            written.add(file);
        }
        return written;
    }

    /** Replaces filesystem-unsafe characters so sheet names can become file names. */
    private static String sanitizeFileName(String name) {
        // Each of < > : " / \ | ? * becomes '_'; for example "Q1/Q2" becomes "Q1_Q2". Other
        // characters pass through unchanged.
        return name.replaceAll("[<>:\"/\\\\|?*]", "_");
    }

    /** All sheets, in order. */
    public List<Sheet> sheets() {
        int n = sheetCount();
        List<Sheet> out = new ArrayList<>(n);
        // i stays below n, so these Sheets are built without the bounds check that sheet(int)
        // performs.
        for (int i = 0; i < n; i++) {
            out.add(new Sheet(this, i));
        }
        return out;
    }

    // ------------------------------------------------------------ properties

    /** Document title (workbook metadata). */
    public String title() {
        return AxyraNative.nativeGetDocProperty(handle(), "title");
    }

    public void setTitle(String title) {
        // Sets the document title (workbook metadata).
        AxyraNative.nativeSetDocProperty(handle(), "title", title);
    }

    /** Document subject (workbook metadata). */
    public String subject() {
        return AxyraNative.nativeGetDocProperty(handle(), "subject");
    }

    public void setSubject(String subject) {
        // Sets the document subject (workbook metadata).
        AxyraNative.nativeSetDocProperty(handle(), "subject", subject);
    }

    /** Document author / creator (workbook metadata). */
    public String author() {
        // The author is stored under the "creator" property key.
        return AxyraNative.nativeGetDocProperty(handle(), "creator");
    }

    public void setAuthor(String author) {
        // Writes the same "creator" key that author() reads.
        AxyraNative.nativeSetDocProperty(handle(), "creator", author);
    }

    /** Document keywords (workbook metadata). */
    public String keywords() {
        return AxyraNative.nativeGetDocProperty(handle(), "keywords");
    }

    public void setKeywords(String keywords) {
        // Sets the document keywords (workbook metadata).
        AxyraNative.nativeSetDocProperty(handle(), "keywords", keywords);
    }

    /** Document comments / description (workbook metadata). */
    public String comments() {
        // Comments are stored under the "description" property key.
        return AxyraNative.nativeGetDocProperty(handle(), "description");
    }

    public void setComments(String comments) {
        // Writes the same "description" key that comments() reads.
        AxyraNative.nativeSetDocProperty(handle(), "description", comments);
    }

    // ------------------------------------------------ custom document props

    /**
     * The workbook's custom document properties as typed
     * {@link CustomProperty} values; types other than text, number, bool and
     * date are kept raw with their tag.
     */
    public List<CustomProperty> customProperties() {
        String json = AxyraNative.nativeCustomPropertiesJson(handle());
        List<Map<String, Object>> entries =
            Json.decodeList(json, "custom properties");
        List<CustomProperty> out = new ArrayList<>(entries.size());
        for (Map<String, Object> e : entries) {
            String name = (String) e.get("name");
            String type = (String) e.get("type");
            CustomProperty.Value value;
            // A missing "type" entry makes this switch throw NullPointerException. Unknown types
            // fall through to Raw.
            switch (type) {
                case "text": {
                    value = new CustomProperty.Text((String) e.get("value"));
                    break;
                }
                case "number": {
                    // The JSON decoder may yield any Number subtype, so the value is widened
                    // through Number rather than cast to Double.
                    value = new CustomProperty.Number(
                        ((Number) e.get("value")).doubleValue());
                    break;
                }
                case "bool": {
                    value = new CustomProperty.Bool((Boolean) e.get("value"));
                    break;
                }
                case "date": {
                    String ts = (String) e.get("value");
                    // keep only the date prefix of a date-time value
                    value = new CustomProperty.Date(
                        LocalDate.parse(ts.length() >= 10 ? ts.substring(0, 10) : ts));
                    break;
                }
                default: {
                    value = new CustomProperty.Raw(
                        (String) e.get("tag"), (String) e.get("value"));
                    break;
                }
            }
            out.add(new CustomProperty(name, value));
        }
        // Read-only, like signatures(). Edits go through setCustomProperty and
        // removeCustomProperty, not through this list.
        return Collections.unmodifiableList(out);
    }

    /** Adds or updates a text-valued custom document property. */
    public void setCustomProperty(String name, String value) {
        // The name and value are null-checked before the native call. An existing property with
        // this name is updated.
        AxyraNative.nativeSetCustomPropertyText(handle(), requireName(name),
            Objects.requireNonNull(value, "value"));
    }

    /** Adds or updates a numeric custom document property. */
    public void setCustomProperty(String name, double value) {
        AxyraNative.nativeSetCustomPropertyNumber(handle(), requireName(name), value);
    }

    /** Adds or updates a boolean custom document property. */
    public void setCustomProperty(String name, boolean value) {
        AxyraNative.nativeSetCustomPropertyBool(handle(), requireName(name), value);
    }

    /** Adds or updates a date custom document property. */
    public void setCustomProperty(String name, LocalDate value) {
        // The date is sent in ISO form (yyyy-MM-dd), which customProperties() parses back.
        AxyraNative.nativeSetCustomPropertyDate(handle(), requireName(name),
            Objects.requireNonNull(value, "value").toString());
    }

    /** Removes a custom document property by name. */
    public boolean removeCustomProperty(String name) {
        return AxyraNative.nativeRemoveCustomProperty(handle(), requireName(name));
    }

    private static String requireName(String name) {
        return Objects.requireNonNull(name, "name");
    }

    // ---------------------------------------------------------------- theme

    /**
     * The workbook's theme — palette plus major/minor fonts. Returns
     * {@code null} when there are no theme colours.
     */
    public Theme theme() {
        String[] colors = AxyraNative.nativeThemeColors(handle());
        // Null or empty colours mean there is no theme, and the fonts are not queried.
        if (colors == null || colors.length == 0) {
            return null;
        }
        // Missing font entries become empty strings, so Theme.of always gets non-null names.
        String[] fonts = AxyraNative.nativeThemeFonts(handle()); // [major, minor] or empty
        String major = fonts.length > 0 ? fonts[0] : "";
        String minor = fonts.length > 1 ? fonts[1] : "";
        return Theme.of(colors, major, minor);
    }

    // --------------------------------------------------------- theme editor

    /** Replaces the theme palette and major/minor fonts of the workbook. */
    public void setTheme(Theme theme) {
        AxyraNative.nativeSetTheme(handle(), theme.colors(),
                theme.majorFont(), theme.minorFont());
    }

    /** The workbook's default cell style (style id 0). */
    public CellStyle defaultStyle() {
        // Style id 0 is the workbook default, as the method comment says.
        return CellStyle.fromJson(AxyraNative.nativeResolveStyle(handle(), 0));
    }

    /** Sets the workbook's default font from {@code style}. */
    public void setDefaultFont(CellStyle style) {
        AxyraNative.nativeSetDefaultFont(handle(), style.toJson());
    }

    // -------------------------------------------------- formula A1<->R1C1

    /** Rewrites A1-style {@code formula} to R1C1, anchored at ({@code anchorRow}, {@code anchorColumn}). */
    public String formulaToR1C1(String formula, int anchorRow, int anchorColumn) {
        return AxyraNative.nativeConvertFormula(formula, anchorRow, anchorColumn, true);
    }

    /** Rewrites R1C1-style {@code formula} to A1, anchored at ({@code anchorRow}, {@code anchorColumn}). */
    public String formulaToA1(String formula, int anchorRow, int anchorColumn) {
        return AxyraNative.nativeConvertFormula(formula, anchorRow, anchorColumn, false);
    }

    // ------------------------------------------- formula reference tracing

    /** The cells read by the formula of {@code sheet}'s cell at (row, column). */
    public List<CellRef> precedents(Sheet sheet, int row, int column) {
        return refs(AxyraNative.nativeCellPrecedents(handle(), sheet.index(), row, column));
    }

    /** The cells whose formulas directly read {@code sheet}'s cell at (row, column). */
    public List<CellRef> dependents(Sheet sheet, int row, int column) {
        return refs(AxyraNative.nativeCellDependents(handle(), sheet.index(), row, column));
    }

    /** The direct and indirect dependents of {@code sheet}'s cell at (row, column). */
    public List<CellRef> allDependents(Sheet sheet, int row, int column) {
        return refs(AxyraNative.nativeCellAllDependents(handle(), sheet.index(), row, column));
    }

    /** Turns a flat (sheet, row, column) triple array into cell references. */
    private static List<CellRef> refs(int[] triples) {
        // Capacity is one slot per full triple.
        List<CellRef> out = new ArrayList<>(triples.length / 3);
        // The i + 2 bound reads only complete triples, so a trailing partial triple is ignored.
        // For example, a length of 7 yields 2 references.
        for (int i = 0; i + 2 < triples.length; i += 3) {
            out.add(new CellRef(triples[i], triples[i + 1], triples[i + 2]));
        }
        return out;
    }

    // ------------------------------------------------ XML/XSD data binding

    /** The workbook's XML maps. */
    public List<XmlMap> xmlMaps() {
        String json = AxyraNative.nativeXmlMapsJson(handle());
        List<XmlMap> out = new ArrayList<>();
        if (json != null) {
            for (Map<String, Object> m :
                    Json.decodeList(json, "xmlMap")) {
                out.add(XmlMap.fromMap(m));
            }
        }
        return out;
    }

    // ------------------------------------------------- connections editing

    /** The workbook's data connections. */
    public List<DataConnection> connections() {
        String json = AxyraNative.nativeConnectionsJson(handle());
        List<DataConnection> out = new ArrayList<>();
        if (json != null) {
            for (Map<String, Object> m :
                    Json.decodeList(json, "connection")) {
                out.add(DataConnection.fromMap(m));
            }
        }
        return out;
    }

    /** Replaces connection {@code name}'s command text. */
    public boolean setConnectionCommand(String name, String command) {
        return AxyraNative.nativeSetConnectionCommand(handle(), name, command);
    }

    /** Replaces connection {@code name}'s connection string. */
    public boolean setConnectionString(String name, String connectionString) {
        return AxyraNative.nativeSetConnectionString(handle(), name, connectionString);
    }

    // --------------------------------------------------- workbook features

    /** The VBA project's modules. */
    public List<VbaModule> vbaModules() {
        String json = AxyraNative.nativeVbaModulesJson(handle());
        List<VbaModule> out = new ArrayList<>();
        if (json != null) {
            for (Map<String, Object> m :
                    Json.decodeList(json, "vbaModule")) {
                out.add(VbaModule.fromMap(m));
            }
        }
        return out;
    }

    /** The embedded OLE objects. */
    public List<OleObject> oleObjects() {
        int n = AxyraNative.nativeOleCount(handle());
        List<OleObject> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new OleObject(AxyraNative.nativeOleName(handle(), i),
                    AxyraNative.nativeOleProgId(handle(), i),
                    AxyraNative.nativeOleData(handle(), i)));
        }
        return out;
    }

    /** Embeds an OLE object. */
    public int addOleObject(String name, String progId, byte[] data) {
        return AxyraNative.nativeAddOle(handle(), name, progId, data);
    }

    /** Replaces OLE object {@code index}'s embedded payload. */
    public boolean setOleObjectData(int index, byte[] data) {
        return AxyraNative.nativeSetOleData(handle(), index, data);
    }

    /** Removes OLE object {@code index}. */
    public boolean removeOleObject(int index) {
        return AxyraNative.nativeRemoveOle(handle(), index);
    }

    /** Interns {@code style} and registers it under {@code name}. */
    public void registerNamedStyle(String name, CellStyle style) {
        // The style is interned first because registration takes the interned style id, not the
        // style itself.
        int id = AxyraNative.nativeInternStyle(handle(), style.toJson());
        AxyraNative.nativeSetNamedStyle(handle(), name, id);
    }

    /** Number of named styles registered in this workbook. */
    public int namedStyleCount() {
        return AxyraNative.nativeNamedStyleCount(handle());
    }

    /** True iff a style is registered under {@code name}. */
    public boolean hasNamedStyle(String name) {
        return AxyraNative.nativeNamedStyleId(handle(), name) >= 0;
    }

    /** Removes the style registered under {@code name}. */
    public boolean removeNamedStyle(String name) {
        return AxyraNative.nativeRemoveNamedStyle(handle(), name);
    }

    /**
     * Interns {@code style} and makes it the definition of the existing named
     * style {@code name}.
     */
    public boolean updateNamedStyle(String name, CellStyle style) {
        // Interning happens even when no named style called name exists. The false result only
        // reports that the update did not apply.
        int id = AxyraNative.nativeInternStyle(handle(), style.toJson());
        return AxyraNative.nativeUpdateNamedStyle(handle(), name, id);
    }

    /** Defines a workbook-scoped name for {@code formula}. */
    public void addName(String name, String formula) {
        // -1 is the workbook-scope marker, the same value names() reports for workbook scope.
        AxyraNative.nativeAddName(handle(), name, formula, -1);
    }

    /** Defines a name for {@code formula} scoped to the sheet {@code scope}. */
    public void addName(String name, String formula, Sheet scope) {
        // The scope sheet is checked so its index refers to this workbook.
        if (scope.workbook() != this) {
            throw new IllegalArgumentException("scope sheet does not belong to this workbook");
        }
        AxyraNative.nativeAddName(handle(), name, formula, scope.index());
    }

    /** Removes the defined name {@code name}. */
    public boolean removeName(String name) {
        return AxyraNative.nativeRemoveName(handle(), name);
    }

    /** The custom table styles as JSON. */
    public String customTableStyles() {
        return AxyraNative.nativeCustomTableStylesJson(handle());
    }

    /** Replaces the custom table styles from JSON. */
    public void setCustomTableStyles(String json) {
        AxyraNative.nativeSetCustomTableStylesJson(handle(), json);
    }

    /** The defined names in this workbook; a scope of -1 means workbook scope. */
    public List<NamedRange> names() {
        int n = AxyraNative.nativeNameCount(handle());
        List<NamedRange> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String[] a = AxyraNative.nativeNameAt(handle(), i);
            // Entries that do not have exactly three parts (name, formula, scope) are skipped. The
            // list can therefore be shorter than nativeNameCount.
            if (a.length == 3) {
                // An empty scope string means workbook scope (-1), matching addName's -1. A
                // non-numeric scope throws NumberFormatException.
                int scope = a[2].isEmpty() ? -1 : Integer.parseInt(a[2]);
                out.add(new NamedRange(a[0], a[1], scope));
            }
        }
        return out;
    }

    /** The first defined name matching {@code name} exactly, or null if none. */
    public NamedRange findName(String name) {
        // This is a linear, case-sensitive scan. When a workbook-scoped and a sheet-scoped name
        // share the same text, whichever is listed first wins.
        for (NamedRange nr : names()) {
            if (nr.name().equals(name)) return nr;
        }
        return null;
    }

    /**
     * "Goal Seek": finds the value of {@code changing} that makes {@code target}'s
     * result equal {@code targetValue}. Both cells must belong to this workbook.
     */
    public double goalSeek(Cell target, double targetValue, Cell changing) {
        // Both cells are checked so their sheet indices refer to this workbook's sheets.
        if (target.workbook() != this || changing.workbook() != this) {
            throw new IllegalArgumentException("target and changing cells must belong to this workbook");
        }
        return AxyraNative.nativeGoalSeek(handle(),
                target.sheetIndex(), target.row(), target.col(), targetValue,
                changing.sheetIndex(), changing.row(), changing.col());
    }

    /** Protects the workbook structure, without locking windows. */
    public void protect(boolean lockStructure) {
        protect(lockStructure, false);
    }

    /** Protects the workbook structure and optionally windows, without a password. */
    public void protect(boolean lockStructure, boolean lockWindows) {
        AxyraNative.nativeSetWorkbookProtection(handle(), lockStructure, lockWindows);
    }

    /** Clears workbook protection. Same as {@code protect(false, false)}. */
    public void unprotect() {
        AxyraNative.nativeSetWorkbookProtection(handle(), false, false);
    }

    /** True if the workbook structure lock is currently set. */
    public boolean isStructureLocked() {
        return AxyraNative.nativeIsWorkbookStructureLocked(handle());
    }

    /** Protects the workbook structure with a password, without locking windows. */
    public void protectStructure(String password) {
        protectStructure(password, false);
    }

    /** Overload with explicit lockWindows; see {@link #protectStructure(String)}. */
    public void protectStructure(String password, boolean lockWindows) {
        // The structure flag is always passed as true; only the windows lock is optional.
        AxyraNative.nativeProtectWorkbook(handle(), password, true, lockWindows);
    }

    /** Checks {@code password} and clears the structure protection if it matches. */
    public boolean unprotectStructure(String password) {
        return AxyraNative.nativeUnprotectWorkbook(handle(), password);
    }

    /** True if workbook structure protection is currently set. */
    public boolean isStructureProtected() {
        // This is the same native query as isStructureLocked, so a structure lock set without a
        // password also reports true.
        return AxyraNative.nativeIsWorkbookStructureLocked(handle());
    }

    /** True if the workbook windows lock is set. */
    public boolean isWindowsLocked() {
        return AxyraNative.nativeIsWorkbookWindowsLocked(handle());
    }

    // --------------------------------------------------------- write-protect

    /** Marks the workbook as write-protected with {@code password}. */
    public void setWriteProtection(String password) {
        setWriteProtection(password, null, false);
    }

    /** Full overload — see {@link #setWriteProtection(String)}. */
    public void setWriteProtection(String password, String userName, boolean readOnlyRecommended) {
        AxyraNative.nativeSetWriteProtection(handle(), password, userName, readOnlyRecommended);
    }

    /** Clears write-protection entirely. */
    public void removeWriteProtection() {
        // Null password and user name with the flag false is how write-protection is cleared
        // entirely.
        AxyraNative.nativeSetWriteProtection(handle(), null, null, false);
    }

    /** True if write-protection with a password is set on this workbook. */
    public boolean isWriteProtected() {
        WriteProtection wp = writeProtection();
        // Protection can exist without a password, for example read-only-recommended only. That
        // case counts as not write-protected here.
        return wp != null && wp.hasPassword();
    }

    /** The current write-protection settings; null if no protection is set. */
    public WriteProtection writeProtection() {
        String json = AxyraNative.nativeWriteProtection(handle());
        if (json == null) return null;
        Map<String, Object> m = Json.decode(
                json, "write protection");
        return new WriteProtection(
            Boolean.TRUE.equals(m.get("readOnlyRecommended")),
            (String) m.get("userName"),
            Boolean.TRUE.equals(m.get("hasPassword")));
    }

    /** Verifies a candidate password against the stored write-protection password. */
    public boolean verifyWritePassword(String password) {
        return AxyraNative.nativeVerifyWritePassword(handle(), password);
    }

    @Override
    public void close() {
        // Freeing happens at most once: the closed flag and the zeroed handle make a second
        // close() a no-op. A zero handle is never passed to the native side.
        if (!closed && handle != 0) {
            // Registered custom functions are dropped while the handle is still live. Freeing
            // first would leave them keyed to a released handle.
            AxyraNative.unregisterUdfs(handle);
            AxyraNative.nativeFree(handle);
        }
        // These are set even when nothing was freed. Any later call through handle() then fails
        // with IllegalStateException instead of passing a stale handle on.
        closed = true;
        handle = 0;
    }

    /**
     * Every public operation reaches the native side through here, so a closed workbook fails
     * fast. close() reads the field directly so it stays callable after closing.
     */
    long handle() {
        if (closed) {
            throw new IllegalStateException("workbook is closed");
        }
        return handle;
    }
}
