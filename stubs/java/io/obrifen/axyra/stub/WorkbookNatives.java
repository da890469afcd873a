/*
 * Each call looks up its Apache POI workbook through Book.of(handle) and works on it directly,
 * calling book.changed() after edits such as deleting, renaming or moving a sheet. User-defined
 * function names live in a static map keyed by handle. The resolver from nativeInstallUdfResolver
 * reads that map at every lookup, so names registered after it is installed are still found.
 * nativeUnregisterUdfNames clears both the names and the resolver.
 */
package io.obrifen.axyra.stub;

import io.obrifen.axyra.sheets.AxyraException;
import io.obrifen.axyra.sheets.AxyraIoException;
import io.obrifen.axyra.sheets.internal.AxyraNative;
import org.apache.poi.ss.formula.OperationEvaluationContext;
import org.apache.poi.ss.formula.TwoDEval;
import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.BoolEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.EvaluationException;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.OperandResolver;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;
import org.apache.poi.ss.formula.udf.UDFFinder;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCalcPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCell;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCellFormula;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbookPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCalcMode;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCellFormulaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native engine (tests and the example only), workbook part on Apache POI:
 * sheets, copies, save options, calculation settings, user-defined functions and the licence.
 */
public final class WorkbookNatives {

    /** Registered UDF names per handle: upper-cased name to kind (1 numeric, 2 typed). */
    private static final Map<Long, Map<String, Integer>> UDF_NAMES = new ConcurrentHashMap<>();
    /** The licence state the stand-in reports: it refuses every token, so it never changes. */
    private static final String EVALUATION = "{\"state\":\"EVALUATION\",\"features\":[]}";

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

    public static int nativeCreateSheet(long handle, String name) {
        XSSFWorkbook wb = Book.of(handle).wb;
        try {
            int index = wb.getSheetIndex(name == null ? wb.createSheet() : wb.createSheet(name));
            Book.of(handle).claimSheetId(index, 0);
            return index;
        } catch (IllegalArgumentException e) {
            throw new AxyraException("cannot create sheet " + name + ": " + e.getMessage(), e);
        }
    }

    public static int nativeInsertSheet(long handle, int index, String name) {
        if (index < 0 || index > nativeSheetCount(handle)) {
            throw new AxyraException("sheet index out of range: " + index);
        }
        int created = nativeCreateSheet(handle, name);
        nativeMoveSheet(handle, created, index);
        return index;
    }

    public static void nativeDeleteSheet(long handle, int index) {
        Book book = Book.of(handle);
        book.claimSheetId(-1, book.sheetId(index));
        book.wb.removeSheetAt(index);
        book.changed();
    }

    public static void nativeRenameSheet(long handle, int index, String name) {
        Book book = Book.of(handle);
        book.sheet(index);
        try {
            book.wb.setSheetName(index, name);
        } catch (IllegalArgumentException e) {
            throw new AxyraException("cannot rename sheet " + index + " to " + name + ": " + e.getMessage(), e);
        }
        book.changed();
    }

    public static void nativeMoveSheet(long handle, int from, int to) {
        Book book = Book.of(handle);
        book.sheet(to);
        book.wb.setSheetOrder(book.sheet(from).getSheetName(), to);
        book.changed();
    }

    public static int nativeActiveSheet(long handle) {
        return Book.of(handle).wb.getActiveSheetIndex();
    }

    public static void nativeSetActiveSheet(long handle, int index) {
        Book book = Book.of(handle);
        book.sheet(index);
        book.wb.setActiveSheet(index);
        book.wb.setSelectedTab(index);
    }

    public static int nativeSheetVisibility(long handle, int sheet) {
        Book book = Book.of(handle);
        book.sheet(sheet);
        return book.wb.getSheetVisibility(sheet).ordinal();
    }

    public static void nativeSetSheetVisibility(long handle, int sheet, boolean hidden, boolean veryHidden) {
        Book book = Book.of(handle);
        book.sheet(sheet);
        book.wb.setSheetVisibility(sheet, veryHidden ? SheetVisibility.VERY_HIDDEN
                : hidden ? SheetVisibility.HIDDEN : SheetVisibility.VISIBLE);
    }

    // ---- Copy and combine ----

    public static int nativeCopySheet(long handle, int sourceIndex, String name) {
        Book book = Book.of(handle);
        book.sheet(sourceIndex);
        try {
            XSSFSheet copy = name == null ? book.wb.cloneSheet(sourceIndex) : book.wb.cloneSheet(sourceIndex, name);
            book.claimSheetId(book.wb.getSheetIndex(copy), 0);
            ChartNatives.copySheet(book, sourceIndex, book.wb.getSheetIndex(copy));
            return book.wb.getSheetIndex(copy);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    public static int nativeCopySheetFrom(long handle, long sourceHandle, int sourceIndex, String name) {
        Book book = Book.of(handle);
        XSSFSheet src = Book.of(sourceHandle).sheet(sourceIndex);
        if (name != null && book.wb.getSheetIndex(name) >= 0) {
            return -1;
        }
        XSSFSheet dst = book.wb.createSheet(name != null ? name : uniqueName(book.wb, src.getSheetName()));
        book.claimSheetId(book.wb.getSheetIndex(dst), 0);
        copyInto(src, dst, new HashMap<>());
        book.changed();
        return book.wb.getSheetIndex(dst);
    }

    public static int nativeCombineFrom(long handle, long sourceHandle) {
        Book book = Book.of(handle);
        XSSFWorkbook source = Book.of(sourceHandle).wb;
        Map<Integer, XSSFCellStyle> styles = new HashMap<>();
        for (int i = 0; i < source.getNumberOfSheets(); i++) {
            XSSFSheet src = source.getSheetAt(i);
            XSSFSheet dst = book.wb.createSheet(uniqueName(book.wb, src.getSheetName()));
            book.claimSheetId(book.wb.getSheetIndex(dst), 0);
            copyInto(src, dst, styles);
        }
        book.changed();
        return source.getNumberOfSheets();
    }

    /** {@code base}, or {@code base (2)}, {@code base (3)}... the first that no sheet holds. */
    private static String uniqueName(XSSFWorkbook wb, String base) {
        String name = base;
        for (int n = 2; wb.getSheetIndex(name) >= 0; n++) {
            String suffix = " (" + n + ")";
            name = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
        }
        return name;
    }

    /**
     * Copies values, formulas (array blocks as arrays), styles, merges, custom row heights and column
     * widths of a sheet of another workbook; {@code styles} maps source style indexes to their clones
     * in the target.
     */
    private static void copyInto(XSSFSheet src, XSSFSheet dst, Map<Integer, XSSFCellStyle> styles) {
        XSSFWorkbook target = dst.getWorkbook();
        Map<CellRangeAddress, String> arrays = new HashMap<>();
        int maxCol = -1;
        for (org.apache.poi.ss.usermodel.Row r : src) {
            XSSFRow srow = (XSSFRow) r;
            XSSFRow drow = dst.createRow(srow.getRowNum());
            if (srow.getCTRow().getCustomHeight()) {
                drow.setHeight(srow.getHeight());
            }
            for (org.apache.poi.ss.usermodel.Cell c : srow) {
                XSSFCell scell = (XSSFCell) c;
                XSSFCell dcell = drow.createCell(scell.getColumnIndex());
                maxCol = Math.max(maxCol, scell.getColumnIndex());
                if (scell.getCellStyle().getIndex() != 0) {
                    dcell.setCellStyle(styles.computeIfAbsent((int) scell.getCellStyle().getIndex(), k -> {
                        XSSFCellStyle clone = target.createCellStyle();
                        clone.cloneStyleFrom(scell.getCellStyle());
                        return clone;
                    }));
                }
                copyContent(scell, dcell);
                CTCellFormula f = scell.getCTCell().getF();
                if (f != null && f.getT() == STCellFormulaType.ARRAY) {
                    arrays.put(CellRangeAddress.valueOf(f.getRef()), f.getStringValue());
                }
            }
        }
        for (Map.Entry<CellRangeAddress, String> a : arrays.entrySet()) {
            try {
                dst.setArrayFormula(a.getValue(), a.getKey());
            } catch (RuntimeException e) {
                // A reference the target workbook can't resolve: the block keeps its last computed values.
            }
        }
        for (int col = 0; col <= maxCol; col++) {
            if (src.getColumnWidth(col) != src.getDefaultColumnWidth() * 256) {
                dst.setColumnWidth(col, src.getColumnWidth(col));
            }
        }
        for (CellRangeAddress merged : src.getMergedRegions()) {
            dst.addMergedRegion(merged);
        }
    }

    /** Copies a cell's value or formula; an array block's cells take their last computed values (copyInto adds the block). */
    private static void copyContent(XSSFCell src, XSSFCell dst) {
        CellType type = src.getCellType();
        if (type == CellType.FORMULA) {
            try {
                if (!src.isPartOfArrayFormulaGroup()) {
                    dst.setCellFormula(src.getCellFormula());
                    return;
                }
            } catch (RuntimeException e) {
                // A reference the target workbook can't resolve: keep the last computed value.
            }
            type = src.getCachedFormulaResultType();
        }
        switch (type) {
            case NUMERIC -> dst.setCellValue(src.getNumericCellValue());
            case STRING -> dst.setCellValue(src.getRichStringCellValue().getString());
            case BOOLEAN -> dst.setCellValue(src.getBooleanCellValue());
            case ERROR -> CoreNatives.writeValue(dst, (byte) 4, CoreNatives.errorCode(src), null);
            default -> { }
        }
    }

    // ---- Save with options ----

    /** Saves a copy: policy 0 keeps formulas and values, 1 drops cached values, 2 writes values only. */
    public static void nativeSaveWithOptions(long handle, String path, int formulaPolicy, boolean skipComments,
            boolean skipHyperlinks) {
        Book book = Book.of(handle);
        try {
            Book copy = Book.read(new ByteArrayInputStream(book.toBytes()));
            copy.udfFinder = book.udfFinder;
            if (!CoreNatives.isManual(copy.wb)) {
                CoreNatives.recalculate(copy);
            }
            for (org.apache.poi.ss.usermodel.Sheet s : copy.wb) {
                XSSFSheet sheet = (XSSFSheet) s;
                for (org.apache.poi.ss.usermodel.Row row : sheet) {
                    for (org.apache.poi.ss.usermodel.Cell c : row) {
                        XSSFCell cell = (XSSFCell) c;
                        CTCell ct = cell.getCTCell();
                        if (cell.getCellType() == CellType.FORMULA && formulaPolicy == 1) {
                            if (ct.isSetV()) {
                                ct.unsetV();
                            }
                            ct.unsetT();
                        } else if (cell.getCellType() == CellType.FORMULA && formulaPolicy == 2) {
                            if (!cell.isPartOfArrayFormulaGroup()) {
                                cell.removeFormula();
                            } else if (ct.isSetF()) {
                                // POI refuses to change part of an array: drop the block's formula, keep the values.
                                ct.unsetF();
                            }
                        }
                        if (skipComments) {
                            cell.removeCellComment();
                        }
                    }
                }
                if (skipHyperlinks) {
                    for (org.apache.poi.ss.usermodel.Hyperlink link : new ArrayList<>(sheet.getHyperlinkList())) {
                        sheet.removeHyperlink(link.getFirstRow(), link.getFirstColumn());
                    }
                }
            }
            try (OutputStream out = Files.newOutputStream(Path.of(path))) {
                copy.write(out);
            }
            copy.wb.close();
        } catch (IOException e) {
            throw new AxyraIoException("cannot save " + path + ": " + e.getMessage(), e);
        }
    }

    // ---- Calculation settings ----

    public static int nativeCalcMode(long handle) {
        CTCalcPr pr = Book.of(handle).wb.getCTWorkbook().getCalcPr();
        if (pr == null || !pr.isSetCalcMode()) {
            return 0;
        }
        STCalcMode.Enum mode = pr.getCalcMode();
        return mode == STCalcMode.MANUAL ? 1 : mode == STCalcMode.AUTO_NO_TABLE ? 2 : 0;
    }

    public static void nativeSetCalcMode(long handle, int mode) {
        Book book = Book.of(handle);
        calcPr(book.wb).setCalcMode(mode == 1 ? STCalcMode.MANUAL : mode == 2 ? STCalcMode.AUTO_NO_TABLE : STCalcMode.AUTO);
        book.changed();
    }

    public static void nativeSetIterativeCalc(long handle, boolean enabled, int maxIterations, double maxChange) {
        CTCalcPr pr = calcPr(Book.of(handle).wb);
        pr.setIterate(enabled);
        pr.setIterateCount(maxIterations);
        pr.setIterateDelta(maxChange);
    }

    private static CTCalcPr calcPr(XSSFWorkbook wb) {
        CTCalcPr pr = wb.getCTWorkbook().getCalcPr();
        return pr != null ? pr : wb.getCTWorkbook().addNewCalcPr();
    }

    public static void nativeSetDate1904(long handle, boolean date1904) {
        Book book = Book.of(handle);
        CTWorkbookPr pr = book.wb.getCTWorkbook().getWorkbookPr();
        (pr != null ? pr : book.wb.getCTWorkbook().addNewWorkbookPr()).setDate1904(date1904);
        book.changed();
    }

    public static String nativeLocale(long handle) {
        return Book.of(handle).localeTag;
    }

    public static void nativeSetLocale(long handle, String localeTag) {
        Book.of(handle).localeTag = localeTag;
    }

    // ---- User-defined functions ----

    public static void nativeRegisterUdfName(long handle, String name, int kind) {
        Book book = Book.of(handle);
        UDF_NAMES.computeIfAbsent(handle, k -> new ConcurrentHashMap<>()).put(name.toUpperCase(Locale.ROOT), kind);
        book.changed();
    }

    /** Gives the evaluator a resolver that looks formula function names up among the registered ones. */
    public static void nativeInstallUdfResolver(long handle) {
        Book book = Book.of(handle);
        book.udfFinder = new UDFFinder() {
            @Override
            public FreeRefFunction findFunction(String name) {
                Map<String, Integer> names = UDF_NAMES.get(handle);
                Integer kind = names == null ? null : names.get(name.toUpperCase(Locale.ROOT));
                if (kind == null) {
                    return null;
                }
                return kind == 1 ? (args, ec) -> callNumeric(handle, name, args, ec)
                        : (args, ec) -> callTyped(handle, name, args, ec);
            }
        };
        book.resetEvaluator();
    }

    public static void nativeUnregisterUdfNames(long handle) {
        UDF_NAMES.remove(handle);
        Book book = Book.of(handle);
        book.udfFinder = null;
        book.resetEvaluator();
    }

    /** One double per argument (areas flattened); an error argument is returned without the call. */
    private static ValueEval callNumeric(long handle, String name, ValueEval[] args, OperationEvaluationContext ec) {
        List<Double> nums = new ArrayList<>();
        try {
            for (ValueEval arg : args) {
                if (arg instanceof TwoDEval area) {
                    for (int r = 0; r < area.getHeight(); r++) {
                        for (int c = 0; c < area.getWidth(); c++) {
                            ValueEval v = area.getValue(r, c);
                            if (v instanceof NumberEval n) {
                                nums.add(n.getNumberValue());
                            } else if (v instanceof ErrorEval e) {
                                return e;
                            }
                        }
                    }
                } else {
                    ValueEval v = OperandResolver.getSingleValue(arg, ec.getRowIndex(), ec.getColumnIndex());
                    nums.add(v instanceof BlankEval ? 0.0 : OperandResolver.coerceValueToDouble(v));
                }
            }
        } catch (EvaluationException e) {
            return e.getErrorEval();
        }
        double[] values = nums.stream().mapToDouble(Double::doubleValue).toArray();
        Double result;
        try {
            result = AxyraNative.udfCall(handle, name, values);
        } catch (RuntimeException e) {
            return ErrorEval.VALUE_INVALID;
        }
        if (result == null) {
            return ErrorEval.NAME_INVALID;
        }
        return result.isNaN() || result.isInfinite() ? ErrorEval.NUM_ERROR : new NumberEval(result);
    }

    /** Arguments as tagged slots with a (rows, cols) shape each, (0, 0) for a scalar. */
    private static ValueEval callTyped(long handle, String name, ValueEval[] args, OperationEvaluationContext ec) {
        List<ValueEval> slots = new ArrayList<>();
        int[] shape = new int[args.length * 2];
        for (int a = 0; a < args.length; a++) {
            ValueEval arg = args[a];
            if (arg instanceof RefEval ref) {
                arg = ref.getInnerValueEval(ref.getFirstSheetIndex());
            }
            if (arg instanceof TwoDEval area) {
                shape[2 * a] = area.getHeight();
                shape[2 * a + 1] = area.getWidth();
                for (int r = 0; r < area.getHeight(); r++) {
                    for (int c = 0; c < area.getWidth(); c++) {
                        slots.add(area.getValue(r, c));
                    }
                }
            } else {
                slots.add(arg);
            }
        }
        byte[] tags = new byte[slots.size()];
        double[] nums = new double[slots.size()];
        String[] strs = new String[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            ValueEval v = slots.get(i);
            if (v instanceof NumberEval n) {
                tags[i] = 1;
                nums[i] = n.getNumberValue();
            } else if (v instanceof StringEval s) {
                tags[i] = 2;
                strs[i] = s.getStringValue();
            } else if (v instanceof BoolEval b) {
                tags[i] = 3;
                nums[i] = b.getBooleanValue() ? 1 : 0;
            } else if (v instanceof ErrorEval e) {
                tags[i] = 4;
                nums[i] = CoreNatives.fromPoiError(e.getErrorCode());
            }
        }
        Object[] result;
        try {
            result = AxyraNative.udfCallTyped(handle, name, tags, nums, strs, shape);
        } catch (RuntimeException e) {
            return ErrorEval.VALUE_INVALID;
        }
        if (result == null) {
            return ErrorEval.NAME_INVALID;
        }
        // An array result gives its top-left element in the calling cell.
        byte tag = ((byte[]) result[0])[0];
        double num = ((double[]) result[1])[0];
        String str = ((String[]) result[2])[0];
        return switch (tag) {
            case 1 -> new NumberEval(num);
            case 2 -> new StringEval(str == null ? "" : str);
            case 3 -> BoolEval.valueOf(num != 0);
            case 4 -> ErrorEval.valueOf(poiErrorCode((int) num));
            default -> BlankEval.instance;
        };
    }

    private static int poiErrorCode(int code) {
        try {
            return org.apache.poi.ss.usermodel.FormulaError.forString(CoreNatives.errorText(code)).getCode();
        } catch (IllegalArgumentException e) {
            return org.apache.poi.ss.usermodel.FormulaError.VALUE.getCode();
        }
    }

    // ---- Licence ----

    /** The stand-in refuses every token: the state stays evaluation with no features. */
    public static String nativeSetLicense(byte[] data) {
        return EVALUATION;
    }

    public static String nativeLicenseStatus() {
        return EVALUATION;
    }

    public static boolean nativeFeatureAllowed(String feature) {
        return false;
    }
}
