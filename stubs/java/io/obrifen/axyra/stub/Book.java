package io.obrifen.axyra.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.obrifen.axyra.sheets.AxyraException;
import io.obrifen.axyra.sheets.AxyraIoException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.formula.udf.UDFFinder;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Stand-in for the native engine (tests and the example only): the state behind one workbook
 * handle. It holds the POI workbook, its formula evaluator and the stand-in's own models for what
 * POI does not carry; the models are saved with the file in the package part
 * {@value #MODEL_PART} as JSON and read back on open.
 */
public final class Book {

    /** The package part that holds the stand-in's own models. */
    public static final String MODEL_PART = "/axyra/model.json";
    /** Shared JSON mapper of the stand-in. */
    public static final ObjectMapper JSON = new ObjectMapper();

    private static final Map<Long, Book> BOOKS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    /** The POI workbook. */
    public XSSFWorkbook wb;
    /** The workbook's locale tag (set by nativeSetLocale; the file format does not hold it). */
    public String localeTag = "en-US";
    /** The UDF resolver the evaluator consults, or null (set by the UDF natives). */
    public UDFFinder udfFinder;
    /**
     * Steps run, in order, just before every write (save, save to bytes, encrypt, sign), keyed so
     * that a model registers its step once; e.g. to put the model's own parts into the package.
     */
    public final Map<String, Runnable> writeHooks = new LinkedHashMap<>();
    private XSSFFormulaEvaluator evaluator;
    private final Map<String, Object> models = new LinkedHashMap<>();
    private final Map<String, JsonNode> stored = new LinkedHashMap<>();

    public Book(XSSFWorkbook wb) {
        this.wb = wb;
    }

    // ---- Handles ----

    /** Registers a book and returns its new handle. */
    public static long register(Book book) {
        long h = NEXT.getAndIncrement();
        BOOKS.put(h, book);
        return h;
    }

    /** The book behind a handle; an unknown or freed handle is an AxyraException. */
    public static Book of(long handle) {
        Book b = BOOKS.get(handle);
        if (b == null) {
            throw new AxyraException("unknown or freed workbook handle " + handle);
        }
        return b;
    }

    /** Drops a handle and closes its workbook. */
    public static void free(long handle) {
        Book b = BOOKS.remove(handle);
        if (b != null) {
            try {
                b.wb.close();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
        }
    }

    // ---- Workbook parts ----

    /** Sheet {@code index}; an index out of range is an AxyraException. */
    public XSSFSheet sheet(int index) {
        if (index < 0 || index >= wb.getNumberOfSheets()) {
            throw new AxyraException("sheet index out of range: " + index);
        }
        return wb.getSheetAt(index);
    }

    /**
     * The stable id of sheet {@code index} (the file's sheetId): it survives renames and moves, so
     * per-sheet models key on it.
     */
    public long sheetId(int index) {
        sheet(index);
        return wb.getCTWorkbook().getSheets().getSheetArray(index).getSheetId();
    }

    /**
     * Gives sheet {@code index}, just created, an id no sheet of this workbook has had, so models of
     * a deleted sheet never pass to a new one; {@code retired} is the id of a sheet being deleted,
     * or 0.
     */
    public void claimSheetId(int index, long retired) {
        SheetIds ids = model("sheetIds", SheetIds.class, SheetIds::new);
        ids.mark = Math.max(ids.mark, retired);
        if (index < 0) {
            return;
        }
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            ids.mark = Math.max(ids.mark, i == index ? 0 : sheetId(i));
        }
        ids.mark++;
        wb.getCTWorkbook().getSheets().getSheetArray(index).setSheetId(ids.mark);
    }

    /** The highest sheet id given so far (saved with the models). */
    public static final class SheetIds {
        public long mark;
    }

    /** The index of the sheet with stable id {@code id}, or -1 when that sheet is gone. */
    public int sheetIndexOfId(long id) {
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            if (wb.getCTWorkbook().getSheets().getSheetArray(i).getSheetId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** The formula evaluator, made on first use with the UDF resolver if one is set. */
    public XSSFFormulaEvaluator evaluator() {
        if (evaluator == null) {
            evaluator = XSSFFormulaEvaluator.create(wb, null, udfFinder);
        }
        return evaluator;
    }

    /** The workbook's locale. */
    public java.util.Locale locale() {
        return CoreNatives.locale(localeTag);
    }

    /** Drops the evaluator's cached results after a change to cells or names. */
    public void changed() {
        if (evaluator != null) {
            evaluator.clearAllCachedResultValues();
        }
    }

    /** Forgets the evaluator so the next use builds a new one (after the UDF resolver changes). */
    public void resetEvaluator() {
        evaluator = null;
    }

    /**
     * The stand-in model stored under {@code key}: the live object once made, else the one read
     * from the opened file, else {@code init}'s. It must be a plain Jackson-mappable class.
     */
    @SuppressWarnings("unchecked")
    public <T> T model(String key, Class<T> type, Supplier<T> init) {
        Object m = models.get(key);
        if (m == null) {
            JsonNode node = stored.remove(key);
            m = node != null ? JSON.convertValue(node, type) : init.get();
            models.put(key, m);
        }
        return (T) m;
    }

    // ---- Files ----

    /** Reads an xlsx (or xlsm) package with its stand-in models. */
    public static Book read(InputStream in) throws IOException {
        Book book = new Book(new XSSFWorkbook(in));
        try {
            PackagePart part = book.wb.getPackage().getPart(modelPartName());
            if (part != null) {
                try (InputStream pin = part.getInputStream()) {
                    JsonNode root = JSON.readTree(pin);
                    for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
                        Map.Entry<String, JsonNode> e = it.next();
                        book.stored.put(e.getKey(), e.getValue());
                    }
                }
            }
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new IOException(e);
        }
        return book;
    }

    /** Writes the workbook as xlsx, with the stand-in models, to {@code out}. */
    public void write(OutputStream out) throws IOException {
        for (Runnable hook : writeHooks.values()) {
            hook.run();
        }
        ObjectNode root = JSON.createObjectNode();
        stored.forEach(root::set);
        models.forEach((k, v) -> root.set(k, JSON.valueToTree(v)));
        try {
            OPCPackage pkg = wb.getPackage();
            PackagePartName name = modelPartName();
            PackagePart part = pkg.containPart(name) ? pkg.getPart(name) : pkg.createPart(name, "application/json");
            // A part's output stream appends to what the part holds: drop the last save's JSON.
            part.clear();
            try (OutputStream pout = part.getOutputStream()) {
                JSON.writeValue(pout, root);
            }
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new IOException(e);
        }
        wb.write(out);
    }

    /** The workbook as xlsx bytes. */
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(bytes);
        } catch (IOException e) {
            throw new AxyraIoException("cannot write workbook: " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    private static PackagePartName modelPartName() throws org.apache.poi.openxml4j.exceptions.InvalidFormatException {
        return PackagingURIHelper.createPartName(MODEL_PART);
    }
}
