package io.obrifen.axyra.stub;

import io.obrifen.axyra.sheets.AxyraException;
import io.obrifen.axyra.sheets.AxyraFormulaException;
import io.obrifen.axyra.sheets.AxyraIoException;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.formula.eval.AreaEval;
import org.apache.poi.ss.formula.eval.BoolEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCalcPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCalcMode;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCellType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Stand-in for the native engine (tests and the example only), core part on Apache POI: workbook
 * lifecycle and files, cell values and formulas, calculation. Also the cell helpers that the other
 * stand-in classes share.
 */
public final class CoreNatives {

    /** ERROR.TYPE codes by display text, index = code. */
    private static final String[] ERRORS = {null, "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A",
        "#GETTING_DATA", "#SPILL!", null, null, null, null, "#CALC!"};

    private CoreNatives() {}

    /** Stand-in version string. */
    public static String version() {
        return "stand-in (Apache POI)";
    }

    // ---- Lifecycle and files ----

    public static long nativeCreate() {
        XSSFWorkbook wb = new XSSFWorkbook();
        wb.createSheet("Sheet1");
        return Book.register(new Book(wb));
    }

    public static long nativeCreateColumnar() {
        return nativeCreate();
    }

    public static long nativeOpen(String path) {
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            return Book.register(Book.read(in));
        } catch (IOException | RuntimeException e) {
            throw new AxyraIoException("cannot open " + path + ": " + e.getMessage(), e);
        }
    }

    public static long nativeOpenBytes(byte[] data, String format) {
        checkFormat(format);
        try {
            return Book.register(Book.read(new ByteArrayInputStream(data)));
        } catch (IOException | RuntimeException e) {
            throw new AxyraIoException("cannot open workbook bytes: " + e.getMessage(), e);
        }
    }

    public static void nativeSave(long handle, String path) {
        Book book = Book.of(handle);
        if (!isManual(book.wb)) {
            recalculate(book);
        }
        try (OutputStream out = Files.newOutputStream(Path.of(path))) {
            book.write(out);
        } catch (IOException e) {
            throw new AxyraIoException("cannot save " + path + ": " + e.getMessage(), e);
        }
    }

    public static byte[] nativeSaveBytes(long handle, String format) {
        checkFormat(format);
        Book book = Book.of(handle);
        if (!isManual(book.wb)) {
            recalculate(book);
        }
        return book.toBytes();
    }

    public static void nativeFree(long handle) {
        Book.free(handle);
    }

    /** The stand-in reads and writes xlsx (and xlsm) only; a null format means xlsx. */
    static void checkFormat(String format) {
        if (format != null && !format.equalsIgnoreCase("xlsx") && !format.equalsIgnoreCase("xlsm")) {
            throw new AxyraException("unsupported workbook format: " + format);
        }
    }

    // ---- Values ----

    public static Object[] nativeRangeValues(long handle, int sheet, int r1, int c1, int r2, int c2) {
        Book book = Book.of(handle);
        XSSFSheet s = book.sheet(sheet);
        int n = (r2 - r1 + 1) * (c2 - c1 + 1);
        byte[] tags = new byte[n];
        double[] nums = new double[n];
        String[] strs = new String[n];
        int i = 0;
        for (int r = r1; r <= r2; r++) {
            XSSFRow row = s.getRow(r);
            for (int c = c1; c <= c2; c++, i++) {
                readValue(book, row == null ? null : row.getCell(c), i, tags, nums, strs);
            }
        }
        return new Object[]{tags, nums, strs};
    }

    public static double[] nativeRangeNumbers(long handle, int sheet, int r1, int c1, int r2, int c2) {
        Object[] soa = nativeRangeValues(handle, sheet, r1, c1, r2, c2);
        byte[] tags = (byte[]) soa[0];
        double[] nums = (double[]) soa[1];
        double[] out = new double[tags.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = tags[i] == 1 ? nums[i] : Double.NaN;
        }
        return out;
    }

    public static void nativeSetNumbers(long handle, int sheet, int r1, int c1, int r2, int c2, double[] numbers) {
        byte[] tags = new byte[numbers.length];
        java.util.Arrays.fill(tags, (byte) 1);
        nativeSetValues(handle, sheet, r1, c1, r2, c2, tags, numbers, new String[numbers.length]);
    }

    public static void nativeSetValues(long handle, int sheet, int r1, int c1, int r2, int c2,
            byte[] tags, double[] numbers, String[] texts) {
        Book book = Book.of(handle);
        XSSFSheet s = book.sheet(sheet);
        int i = 0;
        for (int r = r1; r <= r2; r++) {
            for (int c = c1; c <= c2; c++, i++) {
                writeValue(cell(s, r, c), tags[i], numbers[i], texts[i]);
            }
        }
        book.changed();
    }

    /** Writes one tagged value (0 blank, 1 number, 2 text, 3 bool, 4 error code) over a cell's content. */
    public static void writeValue(XSSFCell cell, byte tag, double num, String str) {
        clearContent(cell);
        switch (tag) {
            case 1 -> cell.setCellValue(num);
            case 2 -> cell.setCellValue(str == null ? "" : str);
            case 3 -> cell.setCellValue(num != 0.0);
            case 4 -> setError(cell, (int) num);
            default -> { }
        }
    }

    /** Reads a cell's value (a formula's evaluated value) into slot i of a values triple. */
    public static void readValue(Book book, XSSFCell cell, int i, byte[] tags, double[] nums, String[] strs) {
        if (cell == null) {
            return;
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            if (isManual(book.wb)) {
                // Manual mode reads the cached result; a formula with none reads as blank.
                if (!cell.getCTCell().isSetV()) {
                    return;
                }
                type = cell.getCachedFormulaResultType();
            } else {
                putEval(evaluate(book, cell), i, tags, nums, strs);
                return;
            }
        }
        switch (type) {
            case NUMERIC -> { tags[i] = 1; nums[i] = cell.getNumericCellValue(); }
            case STRING -> { tags[i] = 2; strs[i] = cell.getStringCellValue(); }
            case BOOLEAN -> { tags[i] = 3; nums[i] = cell.getBooleanCellValue() ? 1 : 0; }
            case ERROR -> { tags[i] = 4; nums[i] = errorCode(cell); }
            default -> { }
        }
    }

    /** Evaluates a formula cell, mapping a missing function to #NAME? and other failures to #VALUE!. */
    public static CellValue evaluate(Book book, XSSFCell cell) {
        try {
            return book.evaluator().evaluate(cell);
        } catch (NotImplementedException e) {
            return CellValue.getError(FormulaError.NAME.getCode());
        } catch (RuntimeException e) {
            return CellValue.getError(FormulaError.VALUE.getCode());
        }
    }

    /** Stores a formula cell's evaluated result as its cached value; a failure caches the error {@link #evaluate} gives. */
    public static void cacheResult(Book book, XSSFCell cell) {
        try {
            book.evaluator().evaluateFormulaCell(cell);
        } catch (NotImplementedException e) {
            cell.setCellErrorValue(FormulaError.NAME);
        } catch (RuntimeException e) {
            cell.setCellErrorValue(FormulaError.VALUE);
        }
    }

    private static void putEval(CellValue v, int i, byte[] tags, double[] nums, String[] strs) {
        if (v == null) {
            return;
        }
        switch (v.getCellType()) {
            case NUMERIC -> { tags[i] = 1; nums[i] = v.getNumberValue(); }
            case STRING -> { tags[i] = 2; strs[i] = v.getStringValue(); }
            case BOOLEAN -> { tags[i] = 3; nums[i] = v.getBooleanValue() ? 1 : 0; }
            case ERROR -> { tags[i] = 4; nums[i] = fromPoiError(v.getErrorValue()); }
            default -> { }
        }
    }

    // ---- Errors ----

    /** The ERROR.TYPE code of an error cell, read from its raw text so #SPILL! and #CALC! survive. */
    public static int errorCode(XSSFCell cell) {
        String raw = cell.getCTCell().getV();
        for (int code = 1; code < ERRORS.length; code++) {
            if (ERRORS[code] != null && ERRORS[code].equals(raw)) {
                return code;
            }
        }
        return fromPoiError(cell.getErrorCellValue());
    }

    /** Maps a POI error code to the ERROR.TYPE code; unknown ones give #VALUE!. */
    public static int fromPoiError(int poi) {
        if (poi == FormulaError.FUNCTION_NOT_IMPLEMENTED.getCode()) {
            return 5;
        }
        String text;
        try {
            text = FormulaError.forInt(poi).getString();
        } catch (IllegalArgumentException e) {
            return 3;
        }
        for (int code = 1; code < ERRORS.length; code++) {
            if (text.equals(ERRORS[code])) {
                return code;
            }
        }
        return 3;
    }

    /** The display text of an ERROR.TYPE code ("#VALUE!" for unknown codes). */
    public static String errorText(int code) {
        return code > 0 && code < ERRORS.length && ERRORS[code] != null ? ERRORS[code] : "#VALUE!";
    }

    private static void setError(XSSFCell cell, int code) {
        String text = errorText(code);
        try {
            cell.setCellErrorValue(FormulaError.forString(text));
        } catch (IllegalArgumentException e) {
            // POI has no constant for #SPILL!, #CALC! or #GETTING_DATA: write the raw error cell.
            cell.setCellErrorValue(FormulaError.VALUE);
            cell.getCTCell().setT(STCellType.E);
            cell.getCTCell().setV(text);
        }
    }

    // ---- Formulas ----

    public static String[] nativeRangeFormulas(long handle, int sheet, int r1, int c1, int r2, int c2) {
        XSSFSheet s = Book.of(handle).sheet(sheet);
        String[] out = new String[(r2 - r1 + 1) * (c2 - c1 + 1)];
        int i = 0;
        for (int r = r1; r <= r2; r++) {
            XSSFRow row = s.getRow(r);
            for (int c = c1; c <= c2; c++, i++) {
                XSSFCell cell = row == null ? null : row.getCell(c);
                if (cell != null && cell.getCellType() == CellType.FORMULA) {
                    out[i] = cell.getCellFormula();
                }
            }
        }
        return out;
    }

    public static void nativeSetFormulas(long handle, int sheet, int r1, int c1, int r2, int c2, String[] formulas) {
        Book book = Book.of(handle);
        XSSFSheet s = book.sheet(sheet);
        int i = 0;
        for (int r = r1; r <= r2; r++) {
            for (int c = c1; c <= c2; c++, i++) {
                if (formulas[i] != null) {
                    setFormula(cell(s, r, c), formulas[i]);
                }
            }
        }
        book.changed();
        // Entering a formula computes it, also in manual mode, so the cell caches its result.
        for (int r = r1; r <= r2; r++) {
            for (int c = c1; c <= c2; c++) {
                XSSFCell cell = s.getRow(r) == null ? null : s.getRow(r).getCell(c);
                if (cell != null && cell.getCellType() == CellType.FORMULA) {
                    cacheResult(book, cell);
                }
            }
        }
    }

    /** Sets a cell's formula (a leading '=' is dropped); one that does not parse is an AxyraFormulaException. */
    public static void setFormula(XSSFCell cell, String formula) {
        String f = stripEquals(formula);
        try {
            if (cell.isPartOfArrayFormulaGroup()) {
                cell.getSheet().removeArrayFormula(cell);
            }
            cell.setCellFormula(f);
        } catch (FormulaParseException | IllegalArgumentException | IllegalStateException e) {
            throw new AxyraFormulaException("formula does not parse: " + formula + ": " + e.getMessage(), e);
        }
    }

    public static void nativeSetArrayFormula(long handle, int sheet, int r1, int c1, int r2, int c2, String formula) {
        Book book = Book.of(handle);
        XSSFSheet s = book.sheet(sheet);
        try {
            s.setArrayFormula(stripEquals(formula), new CellRangeAddress(r1, r2, c1, c2));
        } catch (FormulaParseException | IllegalArgumentException | IllegalStateException e) {
            throw new AxyraFormulaException("array formula does not parse: " + formula + ": " + e.getMessage(), e);
        }
        book.changed();
        // Entered like any formula: computed at once, also in manual mode.
        for (int r = r1; r <= r2; r++) {
            for (int c = c1; c <= c2; c++) {
                cacheResult(book, cell(s, r, c));
            }
        }
    }

    public static int[] nativeSpillRange(long handle, int sheet, int row, int col) {
        XSSFRow r = Book.of(handle).sheet(sheet).getRow(row);
        XSSFCell cell = r == null ? null : r.getCell(col);
        if (cell == null || !cell.isPartOfArrayFormulaGroup()) {
            return new int[0];
        }
        CellRangeAddress a = cell.getArrayFormulaRange();
        if (a.getFirstRow() != row || a.getFirstColumn() != col) {
            return new int[0];
        }
        return new int[]{a.getFirstRow(), a.getFirstColumn(), a.getLastRow(), a.getLastColumn()};
    }

    /** Drops a leading '=' from formula text. */
    public static String stripEquals(String formula) {
        String f = formula.trim();
        return f.startsWith("=") ? f.substring(1) : f;
    }

    // ---- Display, used range, date system ----

    public static String nativeCellFormattedText(long handle, int sheet, int row, int col) {
        Book book = Book.of(handle);
        XSSFRow r = book.sheet(sheet).getRow(row);
        return displayText(book, r == null ? null : r.getCell(col));
    }

    /** The text a cell displays in the workbook's locale ("" for a missing cell, the error's text for an error). */
    public static String displayText(Book book, XSSFCell cell) {
        if (cell != null && cell.getCellType() == CellType.ERROR) {
            return errorText(errorCode(cell));
        }
        return cell == null ? "" : new DataFormatter(book.locale())
                .formatCellValue(cell, isManual(book.wb) ? null : book.evaluator());
    }

    public static int[] nativeUsedRange(long handle, int sheet) {
        XSSFSheet s = Book.of(handle).sheet(sheet);
        int r1 = Integer.MAX_VALUE;
        int c1 = Integer.MAX_VALUE;
        int r2 = -1;
        int c2 = -1;
        for (org.apache.poi.ss.usermodel.Row row : s) {
            for (org.apache.poi.ss.usermodel.Cell cell : row) {
                if (cell.getCellType() != CellType.BLANK) {
                    r1 = Math.min(r1, cell.getRowIndex());
                    r2 = Math.max(r2, cell.getRowIndex());
                    c1 = Math.min(c1, cell.getColumnIndex());
                    c2 = Math.max(c2, cell.getColumnIndex());
                }
            }
        }
        return r2 < 0 ? new int[0] : new int[]{r1, c1, r2, c2};
    }

    public static boolean nativeDate1904(long handle) {
        return Book.of(handle).wb.isDate1904();
    }

    // ---- Calculation ----

    public static void nativeRecalculate(long handle) {
        recalculate(Book.of(handle));
    }

    /** Computes every formula cell of the workbook and caches its result (see {@link #cacheResult}). */
    public static void recalculate(Book book) {
        book.changed();
        for (org.apache.poi.ss.usermodel.Sheet s : book.wb) {
            for (org.apache.poi.ss.usermodel.Row row : s) {
                for (org.apache.poi.ss.usermodel.Cell cell : row) {
                    if (cell.getCellType() == CellType.FORMULA) {
                        cacheResult(book, (XSSFCell) cell);
                    }
                }
            }
        }
    }

    public static void nativeRecalculateAll(long handle) {
        nativeRecalculate(handle);
    }

    public static Object[] nativeEvaluate(long handle, String formula, int contextSheet) {
        Book book = Book.of(handle);
        byte[] tags = new byte[1];
        double[] nums = new double[1];
        String[] strs = new String[1];
        ValueEval v;
        try {
            v = evaluateText(book, contextSheet, stripEquals(formula));
        } catch (FormulaParseException e) {
            throw new AxyraFormulaException("formula does not parse: " + formula + ": " + e.getMessage(), e);
        } catch (NotImplementedException e) {
            v = ErrorEval.NAME_INVALID;
        } catch (RuntimeException e) {
            v = ErrorEval.VALUE_INVALID; // as the same text gives in a cell (see evaluate)
        }
        if (v instanceof AreaEval area) {
            v = area.getRelativeValue(0, 0);
        } else if (v instanceof RefEval ref) {
            v = ref.getInnerValueEval(ref.getFirstSheetIndex());
        }
        if (v instanceof NumberEval n) {
            tags[0] = 1;
            nums[0] = n.getNumberValue();
        } else if (v instanceof StringEval s) {
            tags[0] = 2;
            strs[0] = s.getStringValue();
        } else if (v instanceof BoolEval b) {
            tags[0] = 3;
            nums[0] = b.getBooleanValue() ? 1 : 0;
        } else if (v instanceof ErrorEval e) {
            tags[0] = 4;
            nums[0] = fromPoiError(e.getErrorCode());
        }
        return new Object[]{tags, nums, strs};
    }

    /**
     * Evaluates formula text in the context of A1 of sheet {@code sheet}. POI needs a real cell
     * there (IF and the like read it), so a missing A1 is made for the evaluation and removed after.
     */
    public static ValueEval evaluateText(Book book, int sheet, String formula) {
        XSSFSheet s = book.sheet(sheet);
        boolean newRow = s.getRow(0) == null;
        boolean newCell = newRow || s.getRow(0).getCell(0) == null;
        XSSFCell a1 = cell(s, 0, 0);
        if (newCell) {
            book.changed();
        }
        try {
            return book.evaluator()._getWorkbookEvaluator().evaluate(formula,
                    new CellReference(s.getSheetName(), 0, 0, false, false));
        } finally {
            if (newCell) {
                if (newRow) {
                    s.removeRow(a1.getRow());
                } else {
                    a1.getRow().removeCell(a1);
                }
                book.changed();
            }
        }
    }

    /** Whether the workbook's calculation mode is manual (formula reads then give cached results). */
    public static boolean isManual(XSSFWorkbook wb) {
        CTCalcPr pr = wb.getCTWorkbook().getCalcPr();
        return pr != null && pr.isSetCalcMode() && pr.getCalcMode() == STCalcMode.MANUAL;
    }

    // ---- Cell helpers ----

    /** The cell at (row, col), created with its row when missing; a new cell takes its row's style, else its column's. */
    public static XSSFCell cell(XSSFSheet s, int row, int col) {
        XSSFRow r = s.getRow(row);
        if (r == null) {
            r = s.createRow(row);
        }
        XSSFCell c = r.getCell(col);
        if (c == null) {
            c = r.createCell(col);
            int style = StyleNatives.missingCellStyle(s, r, col);
            if (style != 0) {
                c.getCTCell().setS(style);
            }
        }
        return c;
    }

    /** Removes a cell's value and formula (an array group it belongs to too), keeping its style. */
    public static void clearContent(XSSFCell cell) {
        if (cell.isPartOfArrayFormulaGroup()) {
            cell.getSheet().removeArrayFormula(cell);
        }
        cell.setBlank();
    }

    /** Locale from a tag such as "de-DE"; null or empty gives en-US. */
    public static Locale locale(String tag) {
        return tag == null || tag.isEmpty() ? Locale.US : Locale.forLanguageTag(tag);
    }
}
