package io.obrifen.axyra.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.schemas.vml.CTShape;
import io.obrifen.axyra.sheets.AxyraException;
import io.obrifen.axyra.sheets.AxyraFormulaException;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.poifs.crypt.CryptoFunctions;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.helpers.XSSFPasswordHelper;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorderPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCfRule;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCfvo;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColorScale;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTConditionalFormatting;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataBar;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataValidation;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataValidations;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTExtension;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFileSharing;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFont;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTIconSet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPatternFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTProtectedRange;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTProtectedRanges;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRElt;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRPrElt;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRst;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STBorderStyle;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCfType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCfvoType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STConditionalFormattingOperator;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STDataValidationErrorStyle;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STDataValidationOperator;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STDataValidationType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STIconSetType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STPatternType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STTimePeriod;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STUnderlineValues;

import javax.xml.namespace.QName;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Stand-in for the native engine (tests and the example only), markup part on Apache POI: notes
 * and threaded comments, hyperlinks, defined names, data validation, conditional formats, sheet,
 * range, workbook and write protection. Threaded comments and the conditional-format keys a cfRule
 * cannot hold live in the book's model.
 */
public final class MarkupNatives {

    private static final String THREADS = "markup.threads";
    private static final String CF_EXTRAS = "markup.cfExtras";
    private static final String X14 = "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main";
    private static final String X14_ID_URI = "{B025F937-C7B1-47D3-B67F-A62EFF666E3E}";
    private static final Pattern REF = Pattern.compile(
            "(('[^']+'|[\\w.]+)!)?\\$?[A-Za-z]{1,3}\\$?\\d+(:\\$?[A-Za-z]{1,3}\\$?\\d+)?");
    private static final Pattern AREA = Pattern.compile("\\$?[A-Za-z]{1,3}\\$?\\d+(:\\$?[A-Za-z]{1,3}\\$?\\d+)?");
    /** Sheet-protection permissions: JSON key = OOXML attribute; the attribute means "locked". */
    private static final String[] PERMS = {"selectLockedCells", "selectUnlockedCells", "formatCells", "formatColumns",
        "formatRows", "insertColumns", "insertRows", "insertHyperlinks", "deleteColumns", "deleteRows", "sort",
        "autoFilter", "pivotTables", "objects", "scenarios"};
    /** Permissions whose OOXML attribute defaults to false (not locked) when absent. */
    private static final Set<String> UNLOCKED_BY_DEFAULT = Set.of("selectLockedCells", "selectUnlockedCells",
        "objects", "scenarios");
    private static final Set<String> TEXT_OPS = Set.of("containsText", "beginsWith", "endsWith");
    private static final double PX_PER_PT = 96.0 / 72.0;
    private static final SecureRandom RANDOM = new SecureRandom();

    private MarkupNatives() {}

    // ---- Notes ----

    public static String[] nativeGetComment(long h, int sheet, int row, int col) {
        XSSFComment c = Book.of(h).sheet(sheet).getCellComment(new CellAddress(row, col));
        return c == null ? new String[0] : new String[]{c.getAuthor(), c.getString().getString()};
    }

    public static void nativeSetComment(long h, int sheet, int row, int col, String author, String text) {
        XSSFComment c = comment(Book.of(h).sheet(sheet), row, col);
        c.setAuthor(author == null ? "" : author);
        c.setString(text == null ? "" : text);
    }

    public static boolean nativeSetCommentLayout(long h, int sheet, int row, int col, double w, double ht,
            boolean visible) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        XSSFComment c = s.getCellComment(new CellAddress(row, col));
        if (c == null) {
            return false;
        }
        c.setVisible(visible);
        layout(s, row, col, w, ht);
        return true;
    }

    public static void nativeRemoveComment(long h, int sheet, int row, int col) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        if (s.getCellComment(new CellAddress(row, col)) != null) {
            CoreNatives.cell(s, row, col).removeCellComment();
        }
    }

    public static boolean nativeSetCommentRich(long h, int sheet, int row, int col, String author, String runsJson) {
        JsonNode runs = parse(runsJson);
        CTRst rst = CTRst.Factory.newInstance();
        StringBuilder all = new StringBuilder();
        for (JsonNode r : runs) {
            String t = str(r, "text");
            if (t == null || t.isEmpty()) {
                continue;
            }
            all.append(t);
            CTRElt e = rst.addNewR();
            e.setT(t);
            CTRPrElt pr = e.addNewRPr();
            if (str(r, "fontName") != null) {
                pr.addNewRFont().setVal(str(r, "fontName"));
            }
            if (r.hasNonNull("fontSize")) {
                pr.addNewSz().setVal(r.get("fontSize").asDouble());
            }
            if (r.path("bold").asBoolean()) {
                pr.addNewB().setVal(true);
            }
            if (r.path("italic").asBoolean()) {
                pr.addNewI().setVal(true);
            }
            if (r.path("strikethrough").asBoolean()) {
                pr.addNewStrike().setVal(true);
            }
            if (r.path("underline").asBoolean()) {
                pr.addNewU().setVal(STUnderlineValues.SINGLE);
            }
            byte[] rgb = rgb(str(r, "color"));
            if (rgb != null) {
                pr.addNewColor().setRgb(rgb);
            }
        }
        if (all.length() == 0) {
            return false;
        }
        XSSFComment c = comment(Book.of(h).sheet(sheet), row, col);
        c.setAuthor(author == null ? "" : author);
        c.setString(new XSSFRichTextString(rst));
        return true;
    }

    public static String nativeCommentRuns(long h, int sheet, int row, int col) {
        XSSFComment c = Book.of(h).sheet(sheet).getCellComment(new CellAddress(row, col));
        CTRst rst = c == null ? null : c.getString().getCTRst();
        if (rst == null || rst.sizeOfRArray() == 0) {
            return null;
        }
        ArrayNode out = Book.JSON.createArrayNode();
        for (CTRElt e : rst.getRArray()) {
            ObjectNode o = out.addObject().put("text", e.getT());
            CTRPrElt pr = e.getRPr();
            boolean has = pr != null;
            if (has && pr.sizeOfRFontArray() > 0) {
                o.put("fontName", pr.getRFontArray(0).getVal());
            }
            if (has && pr.sizeOfSzArray() > 0) {
                o.put("fontSize", pr.getSzArray(0).getVal());
            }
            o.put("bold", has && pr.sizeOfBArray() > 0 && pr.getBArray(0).getVal());
            o.put("italic", has && pr.sizeOfIArray() > 0 && pr.getIArray(0).getVal());
            o.put("underline", has && pr.sizeOfUArray() > 0 && pr.getUArray(0).getVal() != STUnderlineValues.NONE);
            o.put("strikethrough", has && pr.sizeOfStrikeArray() > 0 && pr.getStrikeArray(0).getVal());
            String hex = has && pr.sizeOfColorArray() > 0 ? hex(pr.getColorArray(0)) : null;
            if (hex != null) {
                o.put("color", hex);
            }
        }
        return out.toString();
    }

    /** The cell's note, made (with a default box) when it has none. */
    private static XSSFComment comment(XSSFSheet s, int row, int col) {
        XSSFComment c = s.getCellComment(new CellAddress(row, col));
        if (c == null) {
            c = s.createDrawingPatriarch().createCellComment(new XSSFClientAnchor(0, 0, 0, 0, col, row, col + 2, row + 3));
            c.setAddress(row, col);
            layout(s, row, col, 108, 60);
        }
        return c;
    }

    /** Sizes a note's box to w x h points, placed right of its cell, through the VML anchor and style. */
    private static void layout(XSSFSheet s, int row, int col, double w, double h) {
        CTShape shape = null;
        for (POIXMLDocumentPart p : s.getRelations()) {
            if (p instanceof XSSFVMLDrawing vml) {
                shape = vml.findCommentShape(row, col);
            }
        }
        if (shape == null || shape.sizeOfClientDataArray() == 0) {
            return;
        }
        int rest = (int) Math.round(w * PX_PER_PT) + 15;
        int c2 = col + 1;
        for (int px; rest > (px = Math.round(s.getColumnWidthInPixels(c2))); c2++) {
            rest -= px;
        }
        int dx2 = rest;
        rest = (int) Math.round(h * PX_PER_PT) + 2;
        int r2 = row;
        for (int px; rest > (px = rowPx(s, r2)); r2++) {
            rest -= px;
        }
        String anchor = (col + 1) + ", 15, " + row + ", 2, " + c2 + ", " + dx2 + ", " + r2 + ", " + rest;
        var data = shape.getClientDataArray(0);
        if (data.sizeOfAnchorArray() == 0) {
            data.addAnchor(anchor);
        } else {
            data.setAnchorArray(0, anchor);
        }
        String style = shape.getStyle() == null ? "position:absolute" : shape.getStyle().replaceAll(";(width|height):[^;]*", "");
        shape.setStyle(style + ";width:" + w + "pt;height:" + h + "pt");
    }

    private static int rowPx(XSSFSheet s, int r) {
        XSSFRow row = s.getRow(r);
        return (int) Math.round((row == null ? s.getDefaultRowHeightInPoints() : row.getHeightInPoints()) * PX_PER_PT);
    }

    // ---- Threaded comments ----

    /** The threaded-comment model: per stable sheet id, every comment (roots and replies) in order. */
    public static final class Threads {
        public Map<String, List<Note>> sheets = new LinkedHashMap<>();
    }

    /** One threaded comment; a reply names its parent. */
    public static final class Note {
        public String id;
        public String parent;
        public int row;
        public int col;
        public String author;
        public String text;
        public String timestamp;
        public boolean resolved;
    }

    private static List<Note> notes(long h, int sheet) {
        Book book = Book.of(h);
        return book.model(THREADS, Threads.class, Threads::new).sheets
                .computeIfAbsent(String.valueOf(book.sheetId(sheet)), k -> new ArrayList<>());
    }

    public static String nativeThreadedComments(long h, int sheet, int row, int col) {
        List<Note> all = notes(h, sheet);
        ArrayNode out = Book.JSON.createArrayNode();
        for (Note n : all) {
            if (n.parent == null && n.row == row && n.col == col) {
                out.add(thread(all, n));
            }
        }
        return out.toString();
    }

    private static ObjectNode thread(List<Note> all, Note n) {
        ObjectNode o = Book.JSON.createObjectNode().put("id", n.id).put("author", n.author).put("text", n.text)
                .put("timestamp", n.timestamp).put("resolved", n.resolved);
        ArrayNode replies = o.putArray("replies");
        for (Note r : all) {
            if (n.id.equals(r.parent)) {
                replies.add(thread(all, r));
            }
        }
        return o;
    }

    public static String nativeAddThreadedComment(long h, int sheet, int row, int col, String author, String text) {
        return addNote(notes(h, sheet), null, row, col, author, text);
    }

    public static String nativeAddThreadedReply(long h, int sheet, String parentId, String author, String text) {
        List<Note> all = notes(h, sheet);
        Note parent = find(all, parentId);
        return parent == null ? null : addNote(all, parent.id, parent.row, parent.col, author, text);
    }

    private static String addNote(List<Note> all, String parent, int row, int col, String author, String text) {
        Note n = new Note();
        n.id = "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}";
        n.parent = parent;
        n.row = row;
        n.col = col;
        n.author = author;
        n.text = text;
        n.timestamp = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        all.add(n);
        return n.id;
    }

    public static boolean nativeSetThreadedCommentResolved(long h, int sheet, String id, boolean resolved) {
        Note n = find(notes(h, sheet), id);
        if (n != null) {
            n.resolved = resolved;
        }
        return n != null;
    }

    public static boolean nativeRemoveThreadedComment(long h, int sheet, String id) {
        List<Note> all = notes(h, sheet);
        Note n = find(all, id);
        if (n == null) {
            return false;
        }
        removeTree(all, n);
        return true;
    }

    private static void removeTree(List<Note> all, Note n) {
        all.remove(n);
        for (Note r : new ArrayList<>(all)) {
            if (n.id.equals(r.parent)) {
                removeTree(all, r);
            }
        }
    }

    private static Note find(List<Note> all, String id) {
        for (Note n : all) {
            if (n.id.equals(id)) {
                return n;
            }
        }
        return null;
    }

    // ---- Hyperlinks ----

    public static String[] nativeGetHyperlink(long h, int sheet, int row, int col) {
        XSSFHyperlink l = Book.of(h).sheet(sheet).getHyperlink(row, col);
        if (l == null) {
            return new String[0];
        }
        String address = l.getType() == HyperlinkType.DOCUMENT ? "#" + l.getAddress() : l.getAddress();
        return new String[]{address, l.getLabel(), l.getTooltip()};
    }

    public static void nativeSetHyperlink(long h, int sheet, int row, int col, String address, String display,
            String tooltip) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        HyperlinkType type = address.startsWith("#") ? HyperlinkType.DOCUMENT
                : address.regionMatches(true, 0, "mailto:", 0, 7) ? HyperlinkType.EMAIL : HyperlinkType.URL;
        XSSFHyperlink l = book.wb.getCreationHelper().createHyperlink(type);
        try {
            l.setAddress(type == HyperlinkType.DOCUMENT ? address.substring(1) : address);
        } catch (IllegalArgumentException e) {
            throw new AxyraException("invalid hyperlink address: " + address, e);
        }
        if (display != null) {
            l.setLabel(display);
        }
        if (tooltip != null) {
            l.setTooltip(tooltip);
        }
        s.removeHyperlink(row, col);
        CoreNatives.cell(s, row, col).setHyperlink(l);
    }

    public static void nativeRemoveHyperlink(long h, int sheet, int row, int col) {
        Book.of(h).sheet(sheet).removeHyperlink(row, col);
    }

    public static int nativeClearHyperlinks(long h, int sheet, int r1, int c1, int r2, int c2) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        int n = 0;
        for (XSSFHyperlink l : new ArrayList<>(s.getHyperlinkList())) {
            if (l.getFirstRow() <= r2 && l.getLastRow() >= r1 && l.getFirstColumn() <= c2 && l.getLastColumn() >= c1) {
                s.removeHyperlink(l);
                n++;
            }
        }
        return n;
    }

    // ---- Defined names ----

    public static void nativeAddName(long h, String name, String refersTo, int sheetIndex) {
        Book book = Book.of(h);
        if (sheetIndex >= 0) {
            book.sheet(sheetIndex);
        }
        XSSFName n = book.wb.createName();
        try {
            if (sheetIndex >= 0) {
                n.setSheetIndex(sheetIndex); // before the name: POI checks duplicates within the scope
            }
            n.setNameName(name);
            n.setRefersToFormula(CoreNatives.stripEquals(refersTo));
        } catch (FormulaParseException e) {
            book.wb.removeName(n);
            throw new AxyraFormulaException("name formula does not parse: " + refersTo + ": " + e.getMessage(), e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            book.wb.removeName(n);
            throw new AxyraException("cannot define name " + name + ": " + e.getMessage(), e);
        }
        book.changed();
    }

    public static boolean nativeRemoveName(long h, String name) {
        Book book = Book.of(h);
        for (XSSFName n : book.wb.getAllNames()) {
            if (n.getNameName().equalsIgnoreCase(name)) {
                book.wb.removeName(n);
                book.changed();
                return true;
            }
        }
        return false;
    }

    public static int nativeNameCount(long h) {
        return Book.of(h).wb.getAllNames().size();
    }

    public static String[] nativeNameAt(long h, int i) {
        List<XSSFName> all = Book.of(h).wb.getAllNames();
        if (i < 0 || i >= all.size()) {
            return new String[0];
        }
        XSSFName n = all.get(i);
        return new String[]{n.getNameName(), n.getRefersToFormula(),
            n.getSheetIndex() < 0 ? "" : String.valueOf(n.getSheetIndex())};
    }

    // ---- Data validation ----

    public static void nativeAddValidation(long h, int sheet, int r1, int c1, int r2, int c2, String json) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        JsonNode m = parse(json);
        STDataValidationType.Enum type = token(STDataValidationType.Enum::forString, m, "type", true);
        STDataValidationOperator.Enum op = token(STDataValidationOperator.Enum::forString, m, "operator", false);
        STDataValidationErrorStyle.Enum style = token(STDataValidationErrorStyle.Enum::forString, m, "errorStyle", false);
        CTWorksheet ws = s.getCTWorksheet();
        CTDataValidations dvs = ws.isSetDataValidations() ? ws.getDataValidations() : ws.addNewDataValidations();
        CTDataValidation dv = dvs.addNewDataValidation();
        dv.setType(type);
        if (op != null) {
            dv.setOperator(op);
        }
        if (style != null) {
            dv.setErrorStyle(style);
        }
        String f1 = str(m, "formula1");
        if (f1 != null) {
            dv.setFormula1(type == STDataValidationType.LIST ? listFormula(book, f1) : CoreNatives.stripEquals(f1));
        }
        if (str(m, "formula2") != null) {
            dv.setFormula2(CoreNatives.stripEquals(str(m, "formula2")));
        }
        if (m.hasNonNull("allowBlank")) {
            dv.setAllowBlank(m.get("allowBlank").asBoolean());
        }
        if (m.hasNonNull("showDropdown")) {
            dv.setShowDropDown(!m.get("showDropdown").asBoolean()); // OOXML showDropDown=1 hides the arrow
        }
        if (m.hasNonNull("showErrorMessage")) {
            dv.setShowErrorMessage(m.get("showErrorMessage").asBoolean());
        }
        if (m.hasNonNull("showInputMessage")) {
            dv.setShowInputMessage(m.get("showInputMessage").asBoolean());
        }
        if (str(m, "errorTitle") != null) {
            dv.setErrorTitle(str(m, "errorTitle"));
        }
        if (str(m, "errorMessage") != null) {
            dv.setError(str(m, "errorMessage"));
        }
        if (str(m, "inputTitle") != null) {
            dv.setPromptTitle(str(m, "inputTitle"));
        }
        if (str(m, "inputMessage") != null) {
            dv.setPrompt(str(m, "inputMessage"));
        }
        dv.setSqref(List.of(new CellRangeAddress(r1, r2, c1, c2).formatAsString()));
        dvs.setCount(dvs.sizeOfDataValidationArray());
    }

    /** A list source: a reference, formula or defined name stays a formula; other text is an inline list. */
    private static String listFormula(Book book, String f) {
        if (f.startsWith("=")) {
            return CoreNatives.stripEquals(f);
        }
        if (REF.matcher(f.trim()).matches() || book.wb.getName(f.trim()) != null) {
            return f.trim();
        }
        return "\"" + f.replace("\"", "\"\"") + "\"";
    }

    public static int nativeValidationCount(long h, int sheet) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        return ws.isSetDataValidations() ? ws.getDataValidations().sizeOfDataValidationArray() : 0;
    }

    public static String nativeValidationAt(long h, int sheet, int i) {
        if (i < 0 || i >= nativeValidationCount(h, sheet)) {
            return null;
        }
        CTDataValidation dv = Book.of(h).sheet(sheet).getCTWorksheet().getDataValidations().getDataValidationArray(i);
        ObjectNode o = Book.JSON.createObjectNode();
        o.put("type", dv.isSetType() ? dv.getType().toString() : "none");
        if (dv.isSetOperator()) {
            o.put("operator", dv.getOperator().toString());
        }
        if (dv.isSetFormula1()) {
            String f = dv.getFormula1();
            boolean quoted = f.length() >= 2 && f.startsWith("\"") && f.endsWith("\"");
            o.put("formula1", quoted ? f.substring(1, f.length() - 1).replace("\"\"", "\"") : f);
        }
        if (dv.isSetFormula2()) {
            o.put("formula2", dv.getFormula2());
        }
        if (dv.isSetAllowBlank()) {
            o.put("allowBlank", dv.getAllowBlank());
        }
        if (dv.isSetShowDropDown()) {
            o.put("showDropdown", !dv.getShowDropDown());
        }
        if (dv.isSetShowErrorMessage()) {
            o.put("showErrorMessage", dv.getShowErrorMessage());
        }
        if (dv.isSetErrorStyle()) {
            o.put("errorStyle", dv.getErrorStyle().toString());
        }
        if (dv.isSetErrorTitle()) {
            o.put("errorTitle", dv.getErrorTitle());
        }
        if (dv.isSetError()) {
            o.put("errorMessage", dv.getError());
        }
        if (dv.isSetShowInputMessage()) {
            o.put("showInputMessage", dv.getShowInputMessage());
        }
        if (dv.isSetPromptTitle()) {
            o.put("inputTitle", dv.getPromptTitle());
        }
        if (dv.isSetPrompt()) {
            o.put("inputMessage", dv.getPrompt());
        }
        putArea(o, dv.getSqref());
        return o.toString();
    }

    public static void nativeClearValidations(long h, int sheet) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        if (ws.isSetDataValidations()) {
            ws.unsetDataValidations();
        }
    }

    public static boolean nativeRemoveValidation(long h, int sheet, int index) {
        if (index < 0 || index >= nativeValidationCount(h, sheet)) {
            return false;
        }
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        CTDataValidations dvs = ws.getDataValidations();
        dvs.removeDataValidation(index);
        if (dvs.sizeOfDataValidationArray() == 0) {
            ws.unsetDataValidations();
        } else {
            dvs.setCount(dvs.sizeOfDataValidationArray());
        }
        return true;
    }

    // ---- Conditional formats ----

    /** Rule keys a cfRule cannot hold (x14 data-bar settings, reverse/showValue where OOXML has none), by rule id. */
    public static final class CfExtras {
        public Map<String, Map<String, Object>> rules = new HashMap<>();
    }

    public static void nativeAddConditionalFormat(long h, int sheet, int r1, int c1, int r2, int c2, String json) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        JsonNode m = parse(json);
        String type = str(m, "type");
        String op = str(m, "operator");
        String text = str(m, "text");
        if ("cellIs".equals(type) && TEXT_OPS.contains(op)) {
            type = op;
            text = str(m, "formula1");
        }
        STCfType.Enum t = type == null ? null : STCfType.Enum.forString(type);
        if (t == null) {
            throw new AxyraException("unknown conditional format type: " + type);
        }
        String cell = new CellReference(r1, c1).formatAsString();
        int priority = m.hasNonNull("priority") ? m.get("priority").asInt() : maxPriority(s) + 1;
        CTDxf dxf = m.hasNonNull("style") ? dxf(book.wb, m.get("style")) : null;
        CTConditionalFormatting cf = s.getCTWorksheet().addNewConditionalFormatting();
        cf.setSqref(List.of(new CellRangeAddress(r1, r2, c1, c2).formatAsString()));
        CTCfRule rule = cf.addNewCfRule();
        rule.setType(t);
        rule.setPriority(priority);
        if (m.path("stopIfTrue").asBoolean()) {
            rule.setStopIfTrue(true);
        }
        Map<String, Object> extras = new LinkedHashMap<>();
        try {
            writeRule(rule, t, m, op, text == null ? "" : text, cell, extras);
        } catch (RuntimeException e) {
            s.getCTWorksheet().removeConditionalFormatting(s.getCTWorksheet().sizeOfConditionalFormattingArray() - 1);
            throw e instanceof AxyraException ? e : new AxyraException("invalid conditional format: " + e.getMessage(), e);
        }
        if (dxf != null) {
            rule.setDxfId(book.wb.getStylesSource().putDxf(dxf) - 1);
        }
        if (m.has("x14")) {
            extras.put("x14", Book.JSON.convertValue(m.get("x14"), Map.class));
        }
        if (!extras.isEmpty()) {
            String id = "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}";
            CTExtension ext = rule.addNewExtLst().addNewExt();
            ext.setUri(X14_ID_URI);
            try (XmlCursor cur = ext.newCursor()) {
                cur.toEndToken();
                cur.insertElementWithText(new QName(X14, "id", "x14"), id);
            }
            book.model(CF_EXTRAS, CfExtras.class, CfExtras::new).rules.put(id, extras);
        }
    }

    private static void writeRule(CTCfRule rule, STCfType.Enum t, JsonNode m, String op, String text, String cell,
            Map<String, Object> extras) {
        String q = "\"" + text.replace("\"", "\"\"") + "\"";
        String type = t.toString();
        switch (type) {
            case "cellIs" -> {
                rule.setOperator(token(STConditionalFormattingOperator.Enum::forString, m, "operator", true));
                formulas(rule, m);
            }
            case "expression" -> formulas(rule, m);
            case "containsText", "notContainsText", "beginsWith", "endsWith" -> {
                rule.setOperator(STConditionalFormattingOperator.Enum.forString(
                        type.equals("notContainsText") ? "notContains" : type));
                rule.setText(text);
                rule.addNewFormula().setStringValue(switch (type) {
                    case "containsText" -> "NOT(ISERROR(SEARCH(" + q + "," + cell + ")))";
                    case "notContainsText" -> "ISERROR(SEARCH(" + q + "," + cell + "))";
                    case "beginsWith" -> "LEFT(" + cell + ",LEN(" + q + "))=" + q;
                    default -> "RIGHT(" + cell + ",LEN(" + q + "))=" + q;
                });
            }
            case "containsBlanks" -> rule.addNewFormula().setStringValue("LEN(TRIM(" + cell + "))=0");
            case "notContainsBlanks" -> rule.addNewFormula().setStringValue("LEN(TRIM(" + cell + "))>0");
            case "containsErrors" -> rule.addNewFormula().setStringValue("ISERROR(" + cell + ")");
            case "notContainsErrors" -> rule.addNewFormula().setStringValue("NOT(ISERROR(" + cell + "))");
            case "top10" -> {
                rule.setRank(m.path("rank").asLong(10));
                rule.setBottom(m.path("bottom").asBoolean());
                rule.setPercent(m.path("percent").asBoolean());
            }
            case "aboveAverage" -> {
                rule.setAboveAverage(!m.path("below").asBoolean());
                rule.setEqualAverage(m.path("equalAverage").asBoolean());
                if (m.hasNonNull("stdDev")) {
                    rule.setStdDev(m.get("stdDev").asInt());
                }
            }
            case "timePeriod" -> {
                STTimePeriod.Enum p = token(STTimePeriod.Enum::forString, m, "timePeriod", true);
                rule.setTimePeriod(p);
                rule.addNewFormula().setStringValue(periodFormula(p.toString(), cell));
            }
            case "colorScale" -> {
                CTColorScale cs = rule.addNewColorScale();
                JsonNode colors = m.path("colorScale");
                cfvos(m, colors.size() >= 3 ? new String[]{"min", "percentile:50", "max"} : new String[]{"min", "max"},
                        cs::addNewCfvo);
                for (JsonNode c : colors) {
                    cs.addNewColor().setRgb(rgb(c.asText()));
                }
            }
            case "dataBar" -> {
                CTDataBar db = rule.addNewDataBar();
                cfvos(m, new String[]{"min", "max"}, db::addNewCfvo);
                db.addNewColor().setRgb(rgb(str(m, "dataBar")));
                if (m.hasNonNull("showValue")) {
                    db.setShowValue(m.get("showValue").asBoolean());
                }
            }
            case "iconSet" -> {
                CTIconSet is = rule.addNewIconSet();
                STIconSetType.Enum name = token(STIconSetType.Enum::forString, m, "iconSet", false);
                if (name != null) {
                    is.setIconSet(name);
                }
                int n = Character.isDigit(is.getIconSet().toString().charAt(0)) ? is.getIconSet().toString().charAt(0) - '0' : 3;
                String[] defaults = new String[n];
                for (int i = 0; i < n; i++) {
                    defaults[i] = "percent:" + Math.round(100.0 * i / n);
                }
                cfvos(m, defaults, is::addNewCfvo);
                if (m.hasNonNull("showValue")) {
                    is.setShowValue(m.get("showValue").asBoolean());
                }
                if (m.hasNonNull("reverse")) {
                    is.setReverse(m.get("reverse").asBoolean());
                }
            }
            default -> { }
        }
        if (!type.equals("iconSet") && m.hasNonNull("reverse")) {
            extras.put("reverse", m.get("reverse").asBoolean());
        }
        if (!type.equals("iconSet") && !type.equals("dataBar") && m.hasNonNull("showValue")) {
            extras.put("showValue", m.get("showValue").asBoolean());
        }
    }

    private static void formulas(CTCfRule rule, JsonNode m) {
        for (String k : new String[]{"formula1", "formula2"}) {
            if (str(m, k) != null) {
                rule.addNewFormula().setStringValue(CoreNatives.stripEquals(str(m, k)));
            }
        }
    }

    /** Writes the rule's cfvos, or the defaults ("type" or "type:val") when it gives none. */
    private static void cfvos(JsonNode m, String[] defaults, Supplier<CTCfvo> add) {
        JsonNode given = m.path("cfvos");
        if (given.size() > 0) {
            for (JsonNode v : given) {
                CTCfvo c = add.get();
                c.setType(token(STCfvoType.Enum::forString, v, "type", true));
                if (str(v, "val") != null) {
                    c.setVal(str(v, "val"));
                }
                if (v.has("gte") && !v.get("gte").asBoolean(true)) {
                    c.setGte(false);
                }
            }
            return;
        }
        for (String d : defaults) {
            String[] p = d.split(":");
            CTCfvo c = add.get();
            c.setType(STCfvoType.Enum.forString(p[0]));
            if (p.length > 1) {
                c.setVal(p[1]);
            }
        }
    }

    private static String periodFormula(String p, String a) {
        String d = "FLOOR(" + a + ",1)";
        String w = "ROUNDDOWN(" + a + ",0)";
        return switch (p) {
            case "today" -> d + "=TODAY()";
            case "yesterday" -> d + "=TODAY()-1";
            case "tomorrow" -> d + "=TODAY()+1";
            case "last7Days" -> "AND(TODAY()-" + d + "<=6," + d + "<=TODAY())";
            case "thisWeek" -> "AND(TODAY()-" + w + "<=WEEKDAY(TODAY())-1," + w + "-TODAY()<=7-WEEKDAY(TODAY()))";
            case "lastWeek" -> "AND(TODAY()-" + w + ">=(WEEKDAY(TODAY())),TODAY()-" + w + "<(WEEKDAY(TODAY())+7))";
            case "nextWeek" -> "AND(" + w + "-TODAY()>(7-WEEKDAY(TODAY()))," + w + "-TODAY()<(15-WEEKDAY(TODAY())))";
            case "thisMonth" -> "AND(MONTH(" + a + ")=MONTH(TODAY()),YEAR(" + a + ")=YEAR(TODAY()))";
            case "lastMonth" -> "AND(MONTH(" + a + ")=MONTH(EDATE(TODAY(),0-1)),YEAR(" + a + ")=YEAR(EDATE(TODAY(),0-1)))";
            default -> "AND(MONTH(" + a + ")=MONTH(EDATE(TODAY(),0+1)),YEAR(" + a + ")=YEAR(EDATE(TODAY(),0+1)))";
        };
    }

    /** The differential format of a rule's style keys. */
    private static CTDxf dxf(XSSFWorkbook wb, JsonNode st) {
        CTDxf dxf = CTDxf.Factory.newInstance();
        boolean bold = st.path("bold").asBoolean();
        boolean italic = st.path("italic").asBoolean();
        boolean strike = st.path("strike").asBoolean();
        if (bold || italic || strike || st.has("fontColor") || st.has("underline")) {
            CTFont f = dxf.addNewFont();
            if (bold) {
                f.addNewB().setVal(true);
            }
            if (italic) {
                f.addNewI().setVal(true);
            }
            if (strike) {
                f.addNewStrike().setVal(true);
            }
            if (rgb(str(st, "fontColor")) != null) {
                f.addNewColor().setRgb(rgb(str(st, "fontColor")));
            }
            if (str(st, "underline") != null) {
                STUnderlineValues.Enum u = STUnderlineValues.Enum.forString(str(st, "underline"));
                f.addNewU().setVal(u == null ? STUnderlineValues.SINGLE : u);
            }
        }
        if (str(st, "numFmt") != null) {
            var nf = dxf.addNewNumFmt();
            nf.setNumFmtId(wb.getStylesSource().putNumberFormat(str(st, "numFmt")));
            nf.setFormatCode(str(st, "numFmt"));
        }
        if (st.has("fillPattern") || st.has("fillFg")) {
            CTPatternFill pf = dxf.addNewFill().addNewPatternFill();
            STPatternType.Enum pt = STPatternType.Enum.forString(st.path("fillPattern").asText("solid"));
            pf.setPatternType(pt == null ? STPatternType.SOLID : pt);
            byte[] fg = rgb(str(st, "fillFg"));
            if (fg != null) {
                pf.addNewFgColor().setRgb(fg);
                pf.addNewBgColor().setRgb(fg);
            }
        }
        JsonNode border = st.path("border");
        if (border.size() > 0) {
            CTBorder b = dxf.addNewBorder();
            for (String side : new String[]{"left", "right", "top", "bottom"}) {
                JsonNode e = border.get(side);
                if (e != null) {
                    CTBorderPr pr = switch (side) {
                        case "left" -> b.addNewLeft();
                        case "right" -> b.addNewRight();
                        case "top" -> b.addNewTop();
                        default -> b.addNewBottom();
                    };
                    STBorderStyle.Enum bs = STBorderStyle.Enum.forString(str(e, "style"));
                    pr.setStyle(bs == null ? STBorderStyle.NONE : bs);
                    if (rgb(str(e, "color")) != null) {
                        pr.addNewColor().setRgb(rgb(str(e, "color")));
                    }
                }
            }
        }
        return dxf;
    }

    private static int maxPriority(XSSFSheet s) {
        int max = 0;
        for (CTConditionalFormatting cf : s.getCTWorksheet().getConditionalFormattingArray()) {
            for (CTCfRule r : cf.getCfRuleArray()) {
                max = Math.max(max, r.getPriority());
            }
        }
        return max;
    }

    /** Rule i over every block in order: {block index, rule index in the block}, or null. */
    private static int[] ruleAt(XSSFSheet s, int i) {
        CTConditionalFormatting[] cfs = s.getCTWorksheet().getConditionalFormattingArray();
        for (int b = 0; b < cfs.length && i >= 0; b++) {
            int n = cfs[b].sizeOfCfRuleArray();
            if (i < n) {
                return new int[]{b, i};
            }
            i -= n;
        }
        return null;
    }

    public static int nativeCfCount(long h, int sheet) {
        int n = 0;
        for (CTConditionalFormatting cf : Book.of(h).sheet(sheet).getCTWorksheet().getConditionalFormattingArray()) {
            n += cf.sizeOfCfRuleArray();
        }
        return n;
    }

    public static String nativeCfAt(long h, int sheet, int i) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        int[] at = ruleAt(s, i);
        if (at == null) {
            return null;
        }
        CTConditionalFormatting cf = s.getCTWorksheet().getConditionalFormattingArray(at[0]);
        CTCfRule r = cf.getCfRuleArray(at[1]);
        ObjectNode o = Book.JSON.createObjectNode();
        String type = r.isSetType() ? r.getType().toString() : "";
        String[] f = r.getFormulaArray();
        if (TEXT_OPS.contains(type)) {
            o.put("type", type).put("text", r.getText());
        } else {
            o.put("type", type);
            if (type.equals("cellIs") && r.isSetOperator()) {
                o.put("operator", r.getOperator().toString());
            }
            if (type.equals("cellIs") || type.equals("expression")) {
                for (int k = 0; k < f.length && k < 2; k++) {
                    o.put("formula" + (k + 1), f[k]);
                }
            }
        }
        if (type.equals("notContainsText")) {
            o.put("text", r.getText());
        }
        if (r.isSetTimePeriod()) {
            o.put("timePeriod", r.getTimePeriod().toString());
        }
        o.put("priority", r.getPriority());
        if (r.getStopIfTrue()) {
            o.put("stopIfTrue", true);
        }
        if (type.equals("top10")) {
            o.put("rank", r.getRank()).put("bottom", r.getBottom()).put("percent", r.getPercent());
        }
        if (type.equals("aboveAverage")) {
            o.put("below", !r.getAboveAverage()).put("equalAverage", r.getEqualAverage());
            if (r.isSetStdDev()) {
                o.put("stdDev", r.getStdDev());
            }
        }
        if (r.isSetColorScale()) {
            putCfvos(o, r.getColorScale().getCfvoArray());
            ArrayNode colors = o.putArray("colorScale");
            for (CTColor c : r.getColorScale().getColorArray()) {
                colors.add(hex(c));
            }
        }
        if (r.isSetDataBar()) {
            CTDataBar db = r.getDataBar();
            putCfvos(o, db.getCfvoArray());
            o.put("dataBar", hex(db.getColor()));
            if (db.isSetShowValue()) {
                o.put("showValue", db.getShowValue());
            }
        }
        if (r.isSetIconSet()) {
            CTIconSet is = r.getIconSet();
            putCfvos(o, is.getCfvoArray());
            o.put("iconSet", is.getIconSet().toString());
            if (is.isSetShowValue()) {
                o.put("showValue", is.getShowValue());
            }
            if (is.isSetReverse()) {
                o.put("reverse", is.getReverse());
            }
        }
        String id = extId(r);
        Map<String, Object> extras = id == null ? null : book.model(CF_EXTRAS, CfExtras.class, CfExtras::new).rules.get(id);
        if (extras != null) {
            extras.forEach((k, v) -> o.set(k, Book.JSON.valueToTree(v)));
        }
        if (r.isSetDxfId() && r.getDxfId() < book.wb.getStylesSource()._getDXfsSize()) {
            ObjectNode style = style(book.wb.getStylesSource().getDxfAt((int) r.getDxfId()));
            if (style.size() > 0) {
                o.set("style", style);
            }
        }
        putArea(o, cf.getSqref());
        return o.toString();
    }

    private static void putCfvos(ObjectNode o, CTCfvo[] cfvos) {
        ArrayNode a = o.putArray("cfvos");
        for (CTCfvo c : cfvos) {
            ObjectNode v = a.addObject().put("type", c.getType().toString());
            if (c.isSetVal()) {
                v.put("val", c.getVal());
            }
            if (!c.getGte()) {
                v.put("gte", false);
            }
        }
    }

    private static ObjectNode style(CTDxf dxf) {
        ObjectNode st = Book.JSON.createObjectNode();
        if (dxf == null) {
            return st;
        }
        if (dxf.isSetFill() && dxf.getFill().isSetPatternFill()) {
            CTPatternFill pf = dxf.getFill().getPatternFill();
            st.put("fillPattern", pf.isSetPatternType() ? pf.getPatternType().toString() : "solid");
            String c = pf.isSetFgColor() ? hex(pf.getFgColor()) : pf.isSetBgColor() ? hex(pf.getBgColor()) : null;
            if (c != null) {
                st.put("fillFg", c);
            }
        }
        if (dxf.isSetFont()) {
            CTFont f = dxf.getFont();
            if (f.sizeOfColorArray() > 0 && hex(f.getColorArray(0)) != null) {
                st.put("fontColor", hex(f.getColorArray(0)));
            }
            if (f.sizeOfBArray() > 0 && f.getBArray(0).getVal()) {
                st.put("bold", true);
            }
            if (f.sizeOfIArray() > 0 && f.getIArray(0).getVal()) {
                st.put("italic", true);
            }
            if (f.sizeOfStrikeArray() > 0 && f.getStrikeArray(0).getVal()) {
                st.put("strike", true);
            }
            if (f.sizeOfUArray() > 0) {
                st.put("underline", f.getUArray(0).getVal().toString());
            }
        }
        if (dxf.isSetNumFmt()) {
            st.put("numFmt", dxf.getNumFmt().getFormatCode());
        }
        if (dxf.isSetBorder()) {
            CTBorder b = dxf.getBorder();
            ObjectNode border = Book.JSON.createObjectNode();
            CTBorderPr[] sides = {b.getLeft(), b.getRight(), b.getTop(), b.getBottom()};
            String[] names = {"left", "right", "top", "bottom"};
            for (int k = 0; k < 4; k++) {
                if (sides[k] != null && sides[k].isSetStyle()) {
                    ObjectNode e = border.putObject(names[k]).put("style", sides[k].getStyle().toString());
                    if (sides[k].isSetColor() && hex(sides[k].getColor()) != null) {
                        e.put("color", hex(sides[k].getColor()));
                    }
                }
            }
            if (border.size() > 0) {
                st.set("border", border);
            }
        }
        return st;
    }

    /** The x14 id a rule carries in its extension list, or null. */
    private static String extId(CTCfRule r) {
        if (!r.isSetExtLst()) {
            return null;
        }
        for (CTExtension ext : r.getExtLst().getExtArray()) {
            if (X14_ID_URI.equals(ext.getUri())) {
                try (XmlCursor cur = ext.newCursor()) {
                    return cur.toFirstChild() ? cur.getTextValue().trim() : null;
                }
            }
        }
        return null;
    }

    public static boolean nativeRemoveConditionalFormat(long h, int sheet, int index) {
        Book book = Book.of(h);
        XSSFSheet s = book.sheet(sheet);
        int[] at = ruleAt(s, index);
        if (at == null) {
            return false;
        }
        CTConditionalFormatting cf = s.getCTWorksheet().getConditionalFormattingArray(at[0]);
        dropExtras(book, cf.getCfRuleArray(at[1]));
        cf.removeCfRule(at[1]);
        if (cf.sizeOfCfRuleArray() == 0) {
            s.getCTWorksheet().removeConditionalFormatting(at[0]);
        }
        return true;
    }

    public static void nativeClearConditionalFormats(long h, int sheet) {
        Book book = Book.of(h);
        CTWorksheet ws = book.sheet(sheet).getCTWorksheet();
        for (int b = ws.sizeOfConditionalFormattingArray() - 1; b >= 0; b--) {
            for (CTCfRule r : ws.getConditionalFormattingArray(b).getCfRuleArray()) {
                dropExtras(book, r);
            }
            ws.removeConditionalFormatting(b);
        }
    }

    private static void dropExtras(Book book, CTCfRule r) {
        String id = extId(r);
        if (id != null) {
            book.model(CF_EXTRAS, CfExtras.class, CfExtras::new).rules.remove(id);
        }
    }

    // ---- Sheet protection ----

    public static void nativeProtectSheet(long h, int sheet) {
        nativeProtectSheetOptions(h, sheet, null, null);
    }

    public static void nativeProtectSheetOptions(long h, int sheet, String password, String optionsJson) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        JsonNode opts = optionsJson == null ? null : parse(optionsJson);
        CTWorksheet ws = s.getCTWorksheet();
        CTSheetProtection p = ws.isSetSheetProtection() ? ws.getSheetProtection() : ws.addNewSheetProtection();
        setPassword(p, null, password);
        try (XmlCursor cur = p.newCursor()) {
            for (String k : PERMS) {
                // With no options the defaults hold: only cell selection is allowed.
                boolean allowed = opts == null ? k.startsWith("select") : opts.path(k).asBoolean();
                cur.setAttributeText(new QName(k), allowed ? "0" : "1");
            }
        }
        p.setSheet(true);
    }

    public static void nativeUnprotectSheet(long h, int sheet) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        if (ws.isSetSheetProtection()) {
            ws.unsetSheetProtection();
        }
    }

    public static boolean nativeUnprotectSheetVerify(long h, int sheet, String password) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        CTWorksheet ws = s.getCTWorksheet();
        if (ws.isSetSheetProtection() && hasPassword(ws.getSheetProtection(), null, "password")
                && !XSSFPasswordHelper.validatePassword(ws.getSheetProtection(), password, null)) {
            return false;
        }
        nativeUnprotectSheet(h, sheet);
        return true;
    }

    public static boolean nativeIsSheetProtected(long h, int sheet) {
        return Book.of(h).sheet(sheet).isSheetLocked();
    }

    public static String nativeSheetProtection(long h, int sheet) {
        XSSFSheet s = Book.of(h).sheet(sheet);
        if (!s.isSheetLocked()) {
            return null;
        }
        ObjectNode o = Book.JSON.createObjectNode();
        try (XmlCursor cur = s.getCTWorksheet().getSheetProtection().newCursor()) {
            for (String k : PERMS) {
                String v = cur.getAttributeText(new QName(k));
                boolean locked = v == null ? !UNLOCKED_BY_DEFAULT.contains(k) : v.equals("1") || v.equals("true");
                o.put(k, !locked);
            }
        }
        return o.toString();
    }

    /** Whether a protection element (attributes named with {@code prefix}) holds a hash or a legacy password. */
    private static boolean hasPassword(XmlObject x, String prefix, String legacyAttr) {
        try (XmlCursor cur = x.newCursor()) {
            return cur.getAttributeText(attr(prefix, "hashValue")) != null
                    || cur.getAttributeText(attr(prefix, legacyAttr)) != null;
        }
    }

    // ---- Allow-edit ranges ----

    public static boolean nativeAddProtectedRange(long h, int sheet, String name, String ref, String password) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        if (name == null || name.isBlank() || ref == null || ref.isBlank() || protectedRange(ws, name) != null) {
            return false;
        }
        List<String> areas = new ArrayList<>();
        for (String a : ref.trim().split("\\s+")) {
            if (!AREA.matcher(a).matches()) {
                return false;
            }
            areas.add(a.toUpperCase(Locale.ROOT));
        }
        CTProtectedRanges prs = ws.isSetProtectedRanges() ? ws.getProtectedRanges() : ws.addNewProtectedRanges();
        CTProtectedRange pr = prs.addNewProtectedRange();
        pr.setName(name);
        pr.setSqref(areas);
        setPassword(pr, null, password);
        return true;
    }

    public static boolean nativeRemoveProtectedRange(long h, int sheet, String name) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        CTProtectedRange pr = protectedRange(ws, name);
        if (pr == null) {
            return false;
        }
        CTProtectedRanges prs = ws.getProtectedRanges();
        for (int i = 0; i < prs.sizeOfProtectedRangeArray(); i++) {
            if (prs.getProtectedRangeArray(i) == pr) {
                prs.removeProtectedRange(i);
                break;
            }
        }
        if (prs.sizeOfProtectedRangeArray() == 0) {
            ws.unsetProtectedRanges();
        }
        return true;
    }

    public static String nativeProtectedRanges(long h, int sheet) {
        CTWorksheet ws = Book.of(h).sheet(sheet).getCTWorksheet();
        ArrayNode out = Book.JSON.createArrayNode();
        if (ws.isSetProtectedRanges()) {
            for (CTProtectedRange pr : ws.getProtectedRanges().getProtectedRangeArray()) {
                out.addObject().put("name", pr.getName()).put("sqref", pr.xgetSqref().getStringValue())
                        .put("hasPassword", hasPassword(pr, null, "password"));
            }
        }
        return out.toString();
    }

    public static boolean nativeVerifyProtectedRangePassword(long h, int sheet, String name, String password) {
        CTProtectedRange pr = protectedRange(Book.of(h).sheet(sheet).getCTWorksheet(), name);
        return pr != null && XSSFPasswordHelper.validatePassword(pr, password, null);
    }

    private static CTProtectedRange protectedRange(CTWorksheet ws, String name) {
        if (ws.isSetProtectedRanges()) {
            for (CTProtectedRange pr : ws.getProtectedRanges().getProtectedRangeArray()) {
                if (pr.getName().equalsIgnoreCase(name)) {
                    return pr;
                }
            }
        }
        return null;
    }

    // ---- Workbook protection ----

    public static void nativeSetWorkbookProtection(long h, boolean lockStructure, boolean lockWindows) {
        XSSFWorkbook wb = Book.of(h).wb;
        if (!lockStructure && !lockWindows) {
            if (wb.getCTWorkbook().isSetWorkbookProtection()) {
                wb.getCTWorkbook().unsetWorkbookProtection();
            }
            return;
        }
        locks(wb, lockStructure, lockWindows);
    }

    private static void locks(XSSFWorkbook wb, boolean structure, boolean windows) {
        if (structure) {
            wb.lockStructure();
        } else {
            wb.unLockStructure();
        }
        if (windows) {
            wb.lockWindows();
        } else {
            wb.unLockWindows();
        }
    }

    public static boolean nativeIsWorkbookStructureLocked(long h) {
        return Book.of(h).wb.isStructureLocked();
    }

    public static boolean nativeIsWorkbookWindowsLocked(long h) {
        return Book.of(h).wb.isWindowsLocked();
    }

    public static void nativeProtectWorkbook(long h, String password, boolean lockStructure, boolean lockWindows) {
        XSSFWorkbook wb = Book.of(h).wb;
        CTWorkbook ct = wb.getCTWorkbook();
        setPassword(ct.isSetWorkbookProtection() ? ct.getWorkbookProtection() : ct.addNewWorkbookProtection(),
                "workbook", password);
        locks(wb, lockStructure, lockWindows);
    }

    public static boolean nativeUnprotectWorkbook(long h, String password) {
        XSSFWorkbook wb = Book.of(h).wb;
        CTWorkbook ct = wb.getCTWorkbook();
        if (ct.isSetWorkbookProtection() && hasPassword(ct.getWorkbookProtection(), "workbook", "password")
                && !wb.validateWorkbookPassword(password)) {
            return false;
        }
        if (ct.isSetWorkbookProtection()) {
            ct.unsetWorkbookProtection();
        }
        return true;
    }

    // ---- Write protection ----

    public static void nativeSetWriteProtection(long h, String password, String userName, boolean readOnlyRecommended) {
        CTWorkbook ct = Book.of(h).wb.getCTWorkbook();
        if (ct.isSetFileSharing()) {
            ct.unsetFileSharing();
        }
        if (password == null && userName == null && !readOnlyRecommended) {
            return;
        }
        CTFileSharing fs = ct.addNewFileSharing();
        if (readOnlyRecommended) {
            fs.setReadOnlyRecommended(true);
        }
        if (userName != null) {
            fs.setUserName(userName);
        }
        setPassword(fs, null, password);
    }

    public static String nativeWriteProtection(long h) {
        CTWorkbook ct = Book.of(h).wb.getCTWorkbook();
        if (!ct.isSetFileSharing()) {
            return null;
        }
        CTFileSharing fs = ct.getFileSharing();
        return Book.JSON.createObjectNode().put("readOnlyRecommended", fs.getReadOnlyRecommended())
                .put("userName", fs.isSetUserName() ? fs.getUserName() : null)
                .put("hasPassword", hasPassword(fs, null, "reservationPassword")).toString();
    }

    public static boolean nativeVerifyWritePassword(long h, String password) {
        CTWorkbook ct = Book.of(h).wb.getCTWorkbook();
        if (!ct.isSetFileSharing() || password == null) {
            return false;
        }
        CTFileSharing fs = ct.getFileSharing();
        if (fs.isSetReservationPassword()) {
            byte[] v = fs.getReservationPassword();
            return ((v[0] & 0xFF) << 8 | (v[1] & 0xFF)) == CryptoFunctions.createXorVerifier1(password);
        }
        return XSSFPasswordHelper.validatePassword(fs, password, null);
    }

    // ---- Helpers ----

    /**
     * Replaces the password attributes of a protection element (named with {@code prefix} as the
     * workbook's are) by a salted SHA-512 hash; a null or empty password leaves none. The salt comes
     * from SecureRandom.nextBytes, which does not block as a seed source can.
     */
    private static void setPassword(XmlObject x, String prefix, String password) {
        XSSFPasswordHelper.setPassword(x, null, null, prefix);
        if (password == null || password.isEmpty()) {
            return;
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        int spins = 100000;
        byte[] hash = CryptoFunctions.hashPassword(password, HashAlgorithm.sha512, salt, spins, false);
        try (XmlCursor cur = x.newCursor()) {
            cur.toFirstContentToken();
            cur.insertAttributeWithValue(attr(prefix, "algorithmName"), HashAlgorithm.sha512.jceId);
            cur.insertAttributeWithValue(attr(prefix, "hashValue"), Base64.getEncoder().encodeToString(hash));
            cur.insertAttributeWithValue(attr(prefix, "saltValue"), Base64.getEncoder().encodeToString(salt));
            cur.insertAttributeWithValue(attr(prefix, "spinCount"), String.valueOf(spins));
        }
    }

    /** Attribute {@code name}, or with a prefix as the workbook's are ("workbookHashValue"). */
    private static QName attr(String prefix, String name) {
        return new QName(prefix == null ? name : prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    private static JsonNode parse(String json) {
        try {
            return Book.JSON.readTree(json == null ? "null" : json);
        } catch (IOException e) {
            throw new AxyraException("invalid JSON: " + e.getMessage(), e);
        }
    }

    private static String str(JsonNode n, String k) {
        JsonNode v = n == null ? null : n.get(k);
        return v == null || v.isNull() ? null : v.asText();
    }

    /** The enum token under key k; an unknown token, or a missing required one, is an AxyraException. */
    private static <T> T token(Function<String, T> forString, JsonNode m, String k, boolean required) {
        String v = str(m, k);
        T t = v == null ? null : forString.apply(v);
        if (t == null && (v != null || required)) {
            throw new AxyraException("invalid " + k + ": " + v);
        }
        return t;
    }

    /** "#AARRGGBB", "#RRGGBB" (opaque) or the same without '#' as ARGB bytes; null for anything else. */
    private static byte[] rgb(String s) {
        if (s == null) {
            return null;
        }
        String x = s.startsWith("#") ? s.substring(1) : s;
        if (!x.matches("[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}")) {
            return null;
        }
        long v = Long.parseLong(x.length() == 6 ? "FF" + x : x, 16);
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static String hex(CTColor c) {
        byte[] b = c == null || !c.isSetRgb() ? null : c.getRgb();
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("#");
        for (int i = b.length == 3 ? -1 : 0; i < b.length; i++) {
            sb.append(String.format("%02X", i < 0 ? 0xFF : b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Puts r1, c1, r2, c2 of the first area of a sqref. */
    private static void putArea(ObjectNode o, List<?> sqref) {
        if (sqref == null || sqref.isEmpty()) {
            return;
        }
        CellRangeAddress a = CellRangeAddress.valueOf(String.valueOf(sqref.get(0)));
        o.put("r1", a.getFirstRow()).put("c1", a.getFirstColumn()).put("r2", a.getLastRow()).put("c2", a.getLastColumn());
    }
}
