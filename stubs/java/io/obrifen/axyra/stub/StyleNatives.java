/*
 * Backs the workbook's style calls with Apache POI's styles table, going from a JSON style string
 * to font, fill, border, number format, alignment and protection parts. An incoming style is
 * described back into JSON and compared with each plain cellXf's description, so an equal xf is
 * reused and otherwise a new one is appended; resolving an id runs the same description in
 * reverse. Named styles and custom table styles are edited in the styles XML, the latter as dxfs
 * built from the same style strings. Theme colours and fonts are read from a serialized copy of
 * the theme part and written back by re-reading it, and when no colour scheme exists POI's bundled
 * Office theme is loaded first. The remaining calls write and read rich-text runs, flag comments,
 * hyperlinks and rich text over a range, format numbers with DataFormatter, sort typed input into
 * formula, text, boolean, number or date serial, and list the function names POI's evaluator
 * supports.
 */
package io.obrifen.axyra.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.obrifen.axyra.sheets.AxyraException;
import io.obrifen.axyra.sheets.style.Color;
import org.apache.poi.ss.formula.atp.AnalysisToolPak;
import org.apache.poi.ss.formula.eval.FunctionEval;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFactory;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellFill;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTOfficeStyleSheet;
import org.openxmlformats.schemas.drawingml.x2006.main.ThemeDocument;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBooleanProperty;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorderPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCellAlignment;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCellProtection;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCols;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFont;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPatternFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRElt;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRPrElt;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRow;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRst;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTStylesheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyle;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyleElement;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyles;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTXf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STBorderStyle;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STFontScheme;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STHorizontalAlignment;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STPatternType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STTableStyleType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STUnderlineValues;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STVerticalAlignment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native engine (tests and the example only), styles part on Apache POI: the
 * style string (intern / resolve), named, default, row and column styles, the theme, rich text,
 * custom table styles, number formatting, typed-input parsing and the function catalogue.
 *
 * <p>A style id is a cellXfs index. Interning builds the font, fill, border, number format,
 * alignment and protection the style string asks for (missing font keys come from the default
 * font) and returns the first plain cellXf that resolves to the same style string, else a new
 * one; so whatever {@link #nativeResolveStyle} returns interns back to an equal style. Named styles
 * are the file's own {@code <cellStyles>} (cell style xf plus a cellXf linked to it); custom table
 * styles are its {@code <tableStyles>}, as a JSON array
 * {@code [{"name","pivot","table","elements":[{"type","size"?,"style"?: style string}]}]}.
 */
public final class StyleNatives {

    private static final String NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String[] FONT_KEYS = {"fontName", "fontSize", "bold", "italic", "strike", "underline",
        "vertAlign", "fontColor", "fontCharset", "fontFamily", "fontScheme"};
    private static final String[] SIDES = {"Left", "Right", "Top", "Bottom", "Diagonal"};

    private StyleNatives() {}

    // ---- Styles ----

    public static int nativeInternStyle(long handle, String style) {
        StylesTable st = Book.of(handle).wb.getStylesSource();
        JsonNode m = parse(style, "style");
        if (!m.isObject()) {
            throw new AxyraException("style must be a JSON object");
        }
        CTFont font = buildFont(mergeFont(fontNode(st.getFontAt(0).getCTFont()), m));
        CTFill fill = buildFill(m);
        CTBorder border = buildBorder(m);
        String code = m.hasNonNull("numberFormat") ? m.get("numberFormat").asText() : "General";
        CTCellAlignment al = buildAlignment(m);
        CTCellProtection pr = buildProtection(m);
        String key = describe(font, fill, border, code, al, pr).toString();
        for (int i = 0; i < st.getNumCellStyles(); i++) {
            CTXf xf = st.getCellXfAt(i);
            if ((!xf.isSetXfId() || xf.getXfId() == 0) && key.equals(describe(st, xf).toString())) {
                return i;
            }
        }
        CTXf xf = CTXf.Factory.newInstance();
        xf.setNumFmtId(Book.of(handle).wb.createDataFormat().getFormat(code));
        xf.setFontId(find(st.getFonts(), f -> fontNode(f.getCTFont()), fontNode(font),
                () -> st.putFont(new XSSFFont(font, st.getFonts().size(), st.getIndexedColors()), true)));
        xf.setFillId(find(st.getFills(), f -> fillNode(f.getCTFill()), fillNode(fill),
                () -> addRaw(st, "fills", new XSSFCellFill(fill, st.getIndexedColors()))));
        xf.setBorderId(find(st.getBorders(), b -> borderNode(b.getCTBorder()), borderNode(border),
                () -> addRaw(st, "borders", new XSSFCellBorder(border, st.getTheme(), st.getIndexedColors()))));
        xf.setXfId(0);
        if (xf.getNumFmtId() != 0) {
            xf.setApplyNumberFormat(true);
        }
        if (xf.getFontId() != 0) {
            xf.setApplyFont(true);
        }
        if (xf.getFillId() != 0) {
            xf.setApplyFill(true);
        }
        if (xf.getBorderId() != 0) {
            xf.setApplyBorder(true);
        }
        if (al != null) {
            xf.setAlignment(al);
            xf.setApplyAlignment(true);
        }
        if (pr != null) {
            xf.setProtection(pr);
            xf.setApplyProtection(true);
        }
        return st.putCellXf(xf) - 1;
    }

    public static String nativeResolveStyle(long handle, int styleId) {
        StylesTable st = Book.of(handle).wb.getStylesSource();
        return describe(st, xfAt(st, styleId)).toString();
    }

    public static void nativeSetRangeStyle(long handle, int sheet, int r1, int c1, int r2, int c2, int styleId) {
        Book book = Book.of(handle);
        xfAt(book.wb.getStylesSource(), styleId);
        XSSFSheet s = book.sheet(sheet);
        for (int r = r1; r <= r2; r++) {
            for (int c = c1; c <= c2; c++) {
                CoreNatives.cell(s, r, c).getCTCell().setS(styleId);
            }
        }
    }

    /** Each cell's xf id; a missing cell gives its row's style, else its column's, else 0. */
    public static int[] nativeRangeStyles(long handle, int sheet, int r1, int c1, int r2, int c2) {
        XSSFSheet s = Book.of(handle).sheet(sheet);
        int[] out = new int[(r2 - r1 + 1) * (c2 - c1 + 1)];
        int i = 0;
        for (int r = r1; r <= r2; r++) {
            XSSFRow row = s.getRow(r);
            for (int c = c1; c <= c2; c++, i++) {
                XSSFCell cell = row == null ? null : row.getCell(c);
                if (cell != null) {
                    out[i] = cell.getCTCell().isSetS() ? (int) cell.getCTCell().getS() : 0;
                } else {
                    out[i] = missingCellStyle(s, row, c);
                }
            }
        }
        return out;
    }

    /** Applies the font keys of a style string to the default font (font 0). */
    public static void nativeSetDefaultFont(long handle, String fontFamily) {
        StylesTable st = Book.of(handle).wb.getStylesSource();
        CTFont f0 = st.getFontAt(0).getCTFont();
        f0.set(buildFont(mergeFont(fontNode(f0), parse(fontFamily, "style"))));
    }

    private static CTXf xfAt(StylesTable st, int id) {
        if (id < 0 || id >= st.getNumCellStyles()) {
            throw new AxyraException("unknown style id " + id);
        }
        return st.getCellXfAt(id);
    }

    /** Index of the first item whose description equals {@code key}, else the index {@code add} gives. */
    private static <T> int find(List<T> items, Function<T, ObjectNode> describe, ObjectNode key,
            java.util.function.IntSupplier add) {
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(describe.apply(items.get(i)))) {
                return i;
            }
        }
        return add.getAsInt();
    }

    /** Adds a fill or border to the table without POI's equality check, which ignores gradients and diagonals. */
    @SuppressWarnings("unchecked")
    private static <T> int addRaw(StylesTable st, String field, T item) {
        try {
            java.lang.reflect.Field f = StylesTable.class.getDeclaredField(field);
            f.setAccessible(true);
            List<T> list = (List<T>) f.get(st);
            list.add(item);
            return list.size() - 1;
        } catch (ReflectiveOperationException e) {
            throw new AxyraException("cannot add to the styles table: " + e.getMessage(), e);
        }
    }

    // ---- Style string: describe ----

    private static ObjectNode describe(StylesTable st, CTXf xf) {
        return describe(st.getFontAt((int) xf.getFontId()).getCTFont(), st.getFillAt((int) xf.getFillId()).getCTFill(),
                st.getBorderAt((int) xf.getBorderId()).getCTBorder(), fmtCode(st, xf.getNumFmtId()),
                xf.getAlignment(), xf.getProtection());
    }

    private static ObjectNode describe(CTFont font, CTFill fill, CTBorder border, String code,
            CTCellAlignment al, CTCellProtection pr) {
        ObjectNode o = fontNode(font);
        o.setAll(fillNode(fill));
        o.setAll(borderNode(border));
        if (al != null) {
            if (al.isSetHorizontal() && al.getHorizontal() != STHorizontalAlignment.GENERAL) {
                o.put("alignH", al.getHorizontal().toString());
            }
            if (al.isSetVertical() && al.getVertical() != STVerticalAlignment.BOTTOM) {
                o.put("alignV", al.getVertical().toString());
            }
            if (al.isSetWrapText() && al.getWrapText()) {
                o.put("wrapText", true);
            }
            if (al.isSetIndent() && al.getIndent() > 0) {
                o.put("indent", al.getIndent());
            }
            int rot = al.isSetTextRotation() ? al.getTextRotation().intValue() : 0;
            if (rot != 0) {
                o.put("textRotation", rot > 90 && rot <= 180 ? 90 - rot : rot);
            }
        }
        if (code != null) {
            o.put("numberFormat", code);
        }
        if (pr != null && pr.isSetLocked() && !pr.getLocked()) {
            o.put("locked", false);
        }
        if (pr != null && pr.isSetHidden() && pr.getHidden()) {
            o.put("hidden", true);
        }
        return o;
    }

    private static ObjectNode fontNode(CTFont f) {
        ObjectNode o = Book.JSON.createObjectNode();
        if (f == null) {
            return o;
        }
        if (f.sizeOfNameArray() > 0) {
            o.put("fontName", f.getNameArray(0).getVal());
        }
        if (f.sizeOfSzArray() > 0) {
            o.put("fontSize", f.getSzArray(0).getVal());
        }
        flag(o, "bold", f.sizeOfBArray() > 0 ? f.getBArray(0) : null);
        flag(o, "italic", f.sizeOfIArray() > 0 ? f.getIArray(0) : null);
        flag(o, "strike", f.sizeOfStrikeArray() > 0 ? f.getStrikeArray(0) : null);
        if (f.sizeOfUArray() > 0) {
            String u = f.getUArray(0).isSetVal() ? f.getUArray(0).getVal().toString() : "single";
            if (!"none".equals(u)) {
                o.put("underline", u);
            }
        }
        if (f.sizeOfVertAlignArray() > 0 && f.getVertAlignArray(0).getVal() != STVerticalAlignRun.BASELINE) {
            o.put("vertAlign", f.getVertAlignArray(0).getVal().toString());
        }
        if (f.sizeOfColorArray() > 0) {
            putColor(o, "fontColor", f.getColorArray(0));
        }
        if (f.sizeOfCharsetArray() > 0 && f.getCharsetArray(0).getVal() != 0) {
            o.put("fontCharset", f.getCharsetArray(0).getVal());
        }
        if (f.sizeOfFamilyArray() > 0 && f.getFamilyArray(0).getVal() != 0) {
            o.put("fontFamily", f.getFamilyArray(0).getVal());
        }
        if (f.sizeOfSchemeArray() > 0 && f.getSchemeArray(0).getVal() != STFontScheme.NONE) {
            o.put("fontScheme", f.getSchemeArray(0).getVal().toString());
        }
        return o;
    }

    private static void flag(ObjectNode o, String key, CTBooleanProperty p) {
        if (p != null && (!p.isSetVal() || p.getVal())) {
            o.put(key, true);
        }
    }

    private static ObjectNode fillNode(CTFill f) {
        ObjectNode o = Book.JSON.createObjectNode();
        if (f == null) {
            return o;
        }
        if (f.isSetPatternFill()) {
            CTPatternFill p = f.getPatternFill();
            if (p.isSetPatternType() && p.getPatternType() != STPatternType.NONE) {
                o.put("fillPattern", p.getPatternType().toString());
            }
            if (p.isSetFgColor()) {
                putColor(o, "fillFg", p.getFgColor());
            }
            if (p.isSetBgColor()) {
                putColor(o, "fillBg", p.getBgColor());
            }
            return o;
        }
        // POI's lite schemas lack CTGradientFill: read the gradient over the DOM.
        org.apache.xmlbeans.XmlCursor cur = f.newCursor();
        boolean found = cur.toChild(new javax.xml.namespace.QName(NS, "gradientFill"));
        Element g = found ? (Element) cur.getDomNode() : null;
        cur.dispose();
        if (g == null) {
            return o;
        }
        ObjectNode gn = o.putObject("gradient");
        if ("path".equals(g.getAttribute("type"))) {
            gn.put("gradientType", "path");
            for (String side : new String[]{"Left", "Right", "Top", "Bottom"}) {
                gn.put("path" + side, num(g.getAttribute(side.toLowerCase(Locale.ROOT))));
            }
        } else {
            gn.put("degree", (int) num(g.getAttribute("degree")));
        }
        ArrayNode stops = gn.putArray("stops");
        for (Node n = g.getFirstChild(); n != null; n = n.getNextSibling()) {
            Element c = n instanceof Element e && "stop".equals(e.getLocalName()) ? child(e, "color") : null;
            if (c != null) {
                stops.addObject().put("position", num(((Element) n).getAttribute("position"))).put("color", token(c));
            }
        }
        return o;
    }

    private static ObjectNode borderNode(CTBorder b) {
        ObjectNode o = Book.JSON.createObjectNode();
        if (b == null) {
            return o;
        }
        CTBorderPr[] prs = {b.getLeft(), b.getRight(), b.getTop(), b.getBottom(), b.getDiagonal()};
        for (int i = 0; i < SIDES.length; i++) {
            CTBorderPr p = prs[i];
            if (p != null && p.isSetStyle() && p.getStyle() != STBorderStyle.NONE) {
                ObjectNode e = o.putObject("border" + SIDES[i]);
                e.put("style", p.getStyle().toString());
                if (p.isSetColor()) {
                    putColor(e, "color", p.getColor());
                }
            }
        }
        if (b.isSetDiagonalDown() && b.getDiagonalDown()) {
            o.put("diagonalDown", true);
        }
        if (b.isSetDiagonalUp() && b.getDiagonalUp()) {
            o.put("diagonalUp", true);
        }
        return o;
    }

    private static String fmtCode(StylesTable st, long id) {
        String code = st.getNumberFormatAt((short) id);
        if (code == null) {
            code = BuiltinFormats.getBuiltinFormat((int) id);
        }
        return code == null ? "General" : code;
    }

    // ---- Colors ----

    /** Puts a COLOR object under {@code key}: one of rgb, theme (+tint), indexed, auto. */
    private static void putColor(ObjectNode o, String key, CTColor c) {
        if (c.isSetRgb()) {
            o.putObject(key).put("rgb", "#" + argbHex(c.getRgb()));
        } else if (c.isSetTheme()) {
            ObjectNode t = o.putObject(key).put("theme", c.getTheme());
            if (c.isSetTint() && c.getTint() != 0) {
                t.put("tint", c.getTint());
            }
        } else if (c.isSetIndexed()) {
            o.putObject(key).put("indexed", c.getIndexed());
        } else if (c.isSetAuto() && c.getAuto()) {
            o.putObject(key).put("auto", true);
        }
    }

    private static String argbHex(byte[] rgb) {
        StringBuilder sb = new StringBuilder(rgb.length == 3 ? "FF" : "");
        for (byte x : rgb) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** A color token (Color.parse grammar) from a color element of a gradient stop. */
    private static String token(Element c) {
        if (!c.getAttribute("rgb").isEmpty()) {
            String v = c.getAttribute("rgb").toUpperCase(Locale.ROOT);
            return "#" + (v.length() == 6 ? "FF" + v : v);
        }
        if (!c.getAttribute("theme").isEmpty()) {
            long tint = Math.round(num(c.getAttribute("tint")) * 10000);
            return "theme:" + c.getAttribute("theme") + (tint != 0 ? ":" + tint : "");
        }
        return c.getAttribute("indexed").isEmpty() ? "auto" : "indexed:" + c.getAttribute("indexed");
    }

    /** A color from its JSON form (object or token), or null when absent or malformed. */
    private static Color color(JsonNode n) {
        if (n == null || n.isNull()) {
            return null;
        }
        try {
            return Color.fromJson(Book.JSON.convertValue(n, Object.class));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void setColor(CTColor t, Color c) {
        if (c.isRgb()) {
            int v = c.argb();
            t.setRgb(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
        } else if (c.isTheme()) {
            t.setTheme(c.themeIndex());
            if (c.tint() != 0) {
                t.setTint(c.tint());
            }
        } else if (c.isIndexed()) {
            t.setIndexed(c.indexedValue());
        } else {
            t.setAuto(true);
        }
    }

    private static String rgbAttr(Color c) {
        return String.format("%08X", c.argb());
    }

    // ---- Style string: build ----

    /** The default font's keys overlaid with the style's font keys (a new font name drops the base scheme). */
    private static ObjectNode mergeFont(ObjectNode base, JsonNode m) {
        ObjectNode o = base.deepCopy();
        if (m.hasNonNull("fontName") && !m.get("fontName").asText().equals(o.path("fontName").asText())
                && !m.hasNonNull("fontScheme")) {
            o.remove("fontScheme");
        }
        for (String k : FONT_KEYS) {
            if (m.hasNonNull(k)) {
                o.set(k, m.get(k));
            }
        }
        return o;
    }

    private static CTFont buildFont(JsonNode m) {
        CTFont f = CTFont.Factory.newInstance();
        if (is(m, "bold")) {
            f.addNewB();
        }
        if (is(m, "italic")) {
            f.addNewI();
        }
        if (is(m, "strike")) {
            f.addNewStrike();
        }
        STUnderlineValues.Enum u = STUnderlineValues.Enum.forString(m.path("underline").asText());
        if (u != null && u != STUnderlineValues.NONE) {
            f.addNewU().setVal(u);
        }
        STVerticalAlignRun.Enum v = STVerticalAlignRun.Enum.forString(m.path("vertAlign").asText());
        if (v != null && v != STVerticalAlignRun.BASELINE) {
            f.addNewVertAlign().setVal(v);
        }
        if (m.path("fontSize").isNumber()) {
            f.addNewSz().setVal(m.get("fontSize").asDouble());
        }
        Color c = color(m.get("fontColor"));
        if (c != null) {
            setColor(f.addNewColor(), c);
        }
        if (m.hasNonNull("fontName")) {
            f.addNewName().setVal(m.get("fontName").asText());
        }
        if (integer(m, "fontFamily") != 0) {
            f.addNewFamily().setVal(integer(m, "fontFamily"));
        }
        if (integer(m, "fontCharset") != 0) {
            f.addNewCharset().setVal(integer(m, "fontCharset"));
        }
        STFontScheme.Enum s = STFontScheme.Enum.forString(m.path("fontScheme").asText());
        if (s != null && s != STFontScheme.NONE) {
            f.addNewScheme().setVal(s);
        }
        return f;
    }

    private static CTFill buildFill(JsonNode m) {
        CTFill f = CTFill.Factory.newInstance();
        JsonNode g = m.get("gradient");
        if (g != null && g.isObject()) {
            boolean path = "path".equals(g.path("gradientType").asText());
            StringBuilder x = new StringBuilder("<xml-fragment><gradientFill xmlns=\"" + NS + '"');
            if (path) {
                x.append(" type=\"path\"");
                for (String side : new String[]{"Left", "Right", "Top", "Bottom"}) {
                    x.append(' ').append(side.toLowerCase(Locale.ROOT)).append("=\"")
                            .append(g.path("path" + side).asDouble()).append('"');
                }
            } else {
                x.append(" degree=\"").append(g.path("degree").asInt()).append('"');
            }
            x.append('>');
            for (JsonNode stop : g.path("stops")) {
                Color c = color(stop.get("color"));
                if (c != null) {
                    x.append("<stop position=\"").append(stop.path("position").asDouble()).append("\"><color ")
                            .append(c.isRgb() ? "rgb=\"" + rgbAttr(c) + '"'
                                    : c.isTheme() ? "theme=\"" + c.themeIndex() + "\" tint=\"" + c.tint() + '"'
                                    : c.isIndexed() ? "indexed=\"" + c.indexedValue() + '"' : "auto=\"1\"")
                            .append("/></stop>");
                }
            }
            try {
                return CTFill.Factory.parse(x.append("</gradientFill></xml-fragment>").toString());
            } catch (org.apache.xmlbeans.XmlException e) {
                throw new AxyraException("bad gradient fill: " + e.getMessage(), e);
            }
        }
        CTPatternFill p = f.addNewPatternFill();
        STPatternType.Enum t = STPatternType.Enum.forString(m.path("fillPattern").asText());
        p.setPatternType(t == null ? STPatternType.NONE : t);
        Color fg = color(m.get("fillFg"));
        if (fg != null) {
            setColor(p.addNewFgColor(), fg);
        }
        Color bg = color(m.get("fillBg"));
        if (bg != null) {
            setColor(p.addNewBgColor(), bg);
        }
        return f;
    }

    private static CTBorder buildBorder(JsonNode m) {
        CTBorder b = CTBorder.Factory.newInstance();
        CTBorderPr[] prs = {b.addNewLeft(), b.addNewRight(), b.addNewTop(), b.addNewBottom(), b.addNewDiagonal()};
        for (int i = 0; i < SIDES.length; i++) {
            JsonNode e = m.path("border" + SIDES[i]);
            STBorderStyle.Enum s = STBorderStyle.Enum.forString(e.path("style").asText());
            if (s != null && s != STBorderStyle.NONE) {
                prs[i].setStyle(s);
                Color c = color(e.get("color"));
                if (c != null) {
                    setColor(prs[i].addNewColor(), c);
                }
            }
        }
        if (is(m, "diagonalDown")) {
            b.setDiagonalDown(true);
        }
        if (is(m, "diagonalUp")) {
            b.setDiagonalUp(true);
        }
        return b;
    }

    /** The alignment the style asks for, or null when it is all defaults. */
    private static CTCellAlignment buildAlignment(JsonNode m) {
        CTCellAlignment a = CTCellAlignment.Factory.newInstance();
        boolean any = false;
        STHorizontalAlignment.Enum h = STHorizontalAlignment.Enum.forString(m.path("alignH").asText());
        if (h != null && h != STHorizontalAlignment.GENERAL) {
            a.setHorizontal(h);
            any = true;
        }
        STVerticalAlignment.Enum v = STVerticalAlignment.Enum.forString(m.path("alignV").asText());
        if (v != null && v != STVerticalAlignment.BOTTOM) {
            a.setVertical(v);
            any = true;
        }
        if (is(m, "wrapText")) {
            a.setWrapText(true);
            any = true;
        }
        if (integer(m, "indent") > 0) {
            a.setIndent(integer(m, "indent"));
            any = true;
        }
        int rot = integer(m, "textRotation");
        if (rot != 0 && rot >= -90 && rot <= 90 || rot == 255) {
            a.setTextRotation(BigInteger.valueOf(rot < 0 ? 90 - rot : rot));
            any = true;
        }
        return any ? a : null;
    }

    /** The protection the style asks for, or null for the default (locked, not hidden). */
    private static CTCellProtection buildProtection(JsonNode m) {
        JsonNode l = m.get("locked");
        boolean unlocked = l != null && !l.isNull() && !(l.isBoolean() && l.booleanValue());
        boolean hidden = is(m, "hidden");
        if (!unlocked && !hidden) {
            return null;
        }
        CTCellProtection p = CTCellProtection.Factory.newInstance();
        if (unlocked) {
            p.setLocked(false);
        }
        if (hidden) {
            p.setHidden(true);
        }
        return p;
    }

    // ---- Named styles ----

    public static void nativeSetNamedStyle(long handle, String name, int styleId) {
        StylesTable st = Book.of(handle).wb.getStylesSource();
        if (nativeUpdateNamedStyle(handle, name, styleId)) {
            return;
        }
        CTXf sx = (CTXf) xfAt(st, styleId).copy();
        if (sx.isSetXfId()) {
            sx.unsetXfId();
        }
        int k = st.putCellStyleXf(sx) - 1;
        CTXf y = (CTXf) xfAt(st, styleId).copy();
        y.setXfId(k);
        st.putCellXf(y);
        Element list = cellStyles(st, true);
        Element e = list.getOwnerDocument().createElementNS(NS, "cellStyle");
        e.setAttribute("name", name);
        e.setAttribute("xfId", String.valueOf(k));
        list.appendChild(e);
        list.setAttribute("count", String.valueOf(namedStyles(st).size()));
    }

    /** Makes an existing named style look like {@code styleId}, with every cell that carries it. */
    public static boolean nativeUpdateNamedStyle(long handle, String name, int styleId) {
        StylesTable st = Book.of(handle).wb.getStylesSource();
        Element e = namedStyle(st, name);
        if (e == null) {
            return false;
        }
        CTXf src = (CTXf) xfAt(st, styleId).copy();
        int k = (int) num(e.getAttribute("xfId"));
        List<CTXf> linked = new ArrayList<>();
        for (int i = 0; i < st.getNumCellStyles(); i++) {
            CTXf xf = st.getCellXfAt(i);
            if ((xf.isSetXfId() ? xf.getXfId() : 0) == k && (k != 0 || i == 0)) {
                linked.add(xf);
            }
        }
        for (CTXf xf : linked) {
            xf.set(src);
            xf.setXfId(k);
        }
        CTXf sx = st.getCellStyleXfAt(k);
        if (sx != null) {
            sx.set(src);
            if (sx.isSetXfId()) {
                sx.unsetXfId();
            }
        }
        return true;
    }

    public static boolean nativeRemoveNamedStyle(long handle, String name) {
        StylesTable st = Book.of(handle).wb.getStylesSource();
        Element e = namedStyle(st, name);
        if (e == null || "0".equals(e.getAttribute("builtinId"))) {
            return false;
        }
        Element list = (Element) e.getParentNode();
        list.removeChild(e);
        list.setAttribute("count", String.valueOf(namedStyles(st).size()));
        return true;
    }

    public static int nativeNamedStyleCount(long handle) {
        return namedStyles(Book.of(handle).wb.getStylesSource()).size();
    }

    /** The cellXf that carries the named style, or -1 for an unknown name. */
    public static int nativeNamedStyleId(long handle, String name) {
        StylesTable st = Book.of(handle).wb.getStylesSource();
        Element e = namedStyle(st, name);
        if (e == null) {
            return -1;
        }
        int k = (int) num(e.getAttribute("xfId"));
        for (int i = 0; i < st.getNumCellStyles(); i++) {
            CTXf xf = st.getCellXfAt(i);
            if ((xf.isSetXfId() ? xf.getXfId() : 0) == k) {
                return i;
            }
        }
        CTXf sx = st.getCellStyleXfAt(k);
        if (sx == null) {
            return -1;
        }
        CTXf y = (CTXf) sx.copy();
        y.setXfId(k);
        return st.putCellXf(y) - 1;
    }

    /** The {@code <cellStyles>} element of styles.xml (POI's lite schemas lack its type), made when asked. */
    private static Element cellStyles(StylesTable st, boolean create) {
        Element sheet = (Element) st.getCTStylesheet().getDomNode();
        Element list = child(sheet, "cellStyles");
        if (list == null && create) {
            list = sheet.getOwnerDocument().createElementNS(NS, "cellStyles");
            Node before = null;
            for (Node n = sheet.getFirstChild(); n != null && before == null; n = n.getNextSibling()) {
                if (Set.of("dxfs", "tableStyles", "colors", "extLst").contains(n.getLocalName())) {
                    before = n;
                }
            }
            sheet.insertBefore(list, before);
        }
        return list;
    }

    private static List<Element> namedStyles(StylesTable st) {
        List<Element> out = new ArrayList<>();
        Element list = cellStyles(st, false);
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && "cellStyle".equals(e.getLocalName())) {
                out.add(e);
            }
        }
        return out;
    }

    private static Element namedStyle(StylesTable st, String name) {
        for (Element e : namedStyles(st)) {
            if (e.getAttribute("name").equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    // ---- Row and column styles ----

    public static int[] nativeFormattedCols(long handle, int sheet) {
        TreeSet<Integer> cols = new TreeSet<>();
        for (CTCols list : Book.of(handle).sheet(sheet).getCTWorksheet().getColsList()) {
            for (CTCol col : list.getColList()) {
                if (col.isSetStyle() && col.getStyle() > 0) {
                    for (long c = col.getMin(); c <= col.getMax(); c++) {
                        cols.add((int) c - 1);
                    }
                }
            }
        }
        return cols.stream().mapToInt(Integer::intValue).toArray();
    }

    public static int[] nativeFormattedRows(long handle, int sheet) {
        List<Integer> rows = new ArrayList<>();
        for (Row r : Book.of(handle).sheet(sheet)) {
            if (rowStyle((XSSFRow) r) != 0) {
                rows.add(r.getRowNum());
            }
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    public static int nativeColStyleId(long handle, int sheet, int col) {
        return Math.max(0, Book.of(handle).sheet(sheet).getColumnHelper().getColDefaultStyle(col));
    }

    public static void nativeSetColStyle(long handle, int sheet, int col, int styleId) {
        Book book = Book.of(handle);
        xfAt(book.wb.getStylesSource(), styleId);
        if (styleId != 0 || nativeColStyleId(handle, sheet, col) != 0) {
            book.sheet(sheet).getColumnHelper().setColDefaultStyle(col, styleId);
            LayoutNatives.sortCols(book.sheet(sheet));
        }
    }

    public static int nativeRowStyleId(long handle, int sheet, int row) {
        return rowStyle(Book.of(handle).sheet(sheet).getRow(row));
    }

    public static void nativeSetRowStyle(long handle, int sheet, int row, int styleId) {
        Book book = Book.of(handle);
        XSSFSheet s = book.sheet(sheet);
        XSSFRow r = s.getRow(row);
        if (styleId == 0) {
            if (r != null) {
                r.setRowStyle(null);
            }
            return;
        }
        xfAt(book.wb.getStylesSource(), styleId);
        (r == null ? s.createRow(row) : r).setRowStyle(book.wb.getCellStyleAt(styleId));
    }

    /** The style a missing cell of {@code row} (or null) at column {@code c} shows: its row's, else its column's, else 0. */
    static int missingCellStyle(XSSFSheet s, XSSFRow row, int c) {
        int rs = rowStyle(row);
        return rs != 0 ? rs : Math.max(0, s.getColumnHelper().getColDefaultStyle(c));
    }

    /** A row's own style (s with customFormat), else 0. */
    private static int rowStyle(XSSFRow r) {
        CTRow ct = r == null ? null : r.getCTRow();
        return ct != null && ct.isSetS() && ct.getCustomFormat() ? (int) ct.getS() : 0;
    }

    // ---- Theme ----

    /** The palette as "RRGGBB" in Theme.Slot order, or null when the workbook has no theme colours. */
    public static String[] nativeThemeColors(long handle) {
        ThemesTable theme = Book.of(handle).wb.getTheme();
        CTOfficeStyleSheet t = theme == null ? null : themeDoc(theme).getTheme();
        if (t == null || t.getThemeElements() == null || t.getThemeElements().getClrScheme() == null) {
            return null;
        }
        String[] out = new String[12];
        org.openxmlformats.schemas.drawingml.x2006.main.CTColor[] slots = slots(t.getThemeElements().getClrScheme());
        for (int i = 0; i < slots.length; i++) {
            org.openxmlformats.schemas.drawingml.x2006.main.CTColor c = slots[i];
            byte[] rgb = c == null ? null : c.isSetSrgbClr() ? c.getSrgbClr().getVal()
                    : c.isSetSysClr() ? c.getSysClr().getLastClr() : null;
            out[i] = rgb == null ? null : argbHex(rgb).substring(2);
        }
        return out;
    }

    /** {major, minor} latin typefaces, or none when there is no font scheme. */
    public static String[] nativeThemeFonts(long handle) {
        ThemesTable theme = Book.of(handle).wb.getTheme();
        CTOfficeStyleSheet t = theme == null ? null : themeDoc(theme).getTheme();
        if (t == null || t.getThemeElements() == null || t.getThemeElements().getFontScheme() == null) {
            return new String[0];
        }
        CTFontScheme fs = t.getThemeElements().getFontScheme();
        return new String[]{fs.getMajorFont().getLatin().getTypeface(), fs.getMinorFont().getLatin().getTypeface()};
    }

    /**
     * Sets the palette slots that are given (null or empty keeps a slot) and the fonts. A workbook
     * with no theme first gets the Office theme that POI ships (in its empty presentation).
     */
    public static void nativeSetTheme(long handle, String[] palette, String majorFont, String minorFont) {
        Book book = Book.of(handle);
        if (book.wb.getTheme() == null) {
            book.wb.getStylesSource().setTheme((ThemesTable) book.wb.createRelationship(XSSFRelation.THEME,
                    XSSFFactory.getInstance(), 1));
        }
        ThemesTable theme = book.wb.getTheme();
        ThemeDocument doc = themeDoc(theme);
        if (doc.getTheme() == null || doc.getTheme().getThemeElements() == null
                || doc.getTheme().getThemeElements().getClrScheme() == null) {
            doc = officeTheme();
        }
        CTOfficeStyleSheet t = doc.getTheme();
        org.openxmlformats.schemas.drawingml.x2006.main.CTColor[] slots = slots(t.getThemeElements().getClrScheme());
        for (int i = 0; palette != null && i < Math.min(palette.length, slots.length); i++) {
            String hex = palette[i] == null ? "" : palette[i].replace("#", "");
            if (hex.isEmpty()) {
                continue;
            }
            if (!hex.matches("[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) {
                throw new AxyraException("bad theme colour: " + palette[i]);
            }
            int v = (int) Long.parseLong(hex.substring(hex.length() - 6), 16);
            slots[i].set(org.openxmlformats.schemas.drawingml.x2006.main.CTColor.Factory.newInstance());
            slots[i].addNewSrgbClr().setVal(new byte[]{(byte) (v >> 16), (byte) (v >> 8), (byte) v});
        }
        CTFontScheme fs = t.getThemeElements().getFontScheme();
        if (majorFont != null && !majorFont.isEmpty()) {
            fs.getMajorFont().getLatin().setTypeface(majorFont);
        }
        if (minorFont != null && !minorFont.isEmpty()) {
            fs.getMinorFont().getLatin().setTypeface(minorFont);
        }
        try {
            theme.readFrom(doc.newInputStream());
        } catch (java.io.IOException e) {
            throw new AxyraException("cannot set the theme: " + e.getMessage(), e);
        }
    }

    /** A copy of the theme part as POI holds it (ThemesTable has no accessor for its document). */
    private static ThemeDocument themeDoc(ThemesTable theme) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            theme.writeTo(bytes);
            return ThemeDocument.Factory.parse(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        } catch (java.io.IOException | org.apache.xmlbeans.XmlException e) {
            throw new AxyraException("cannot read the theme: " + e.getMessage(), e);
        }
    }

    /** The Office theme of POI's empty presentation template. */
    private static ThemeDocument officeTheme() {
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                XSSFSheet.class.getResourceAsStream("/org/apache/poi/xslf/usermodel/empty.pptx"))) {
            for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().equals("ppt/theme/theme1.xml")) {
                    return ThemeDocument.Factory.parse(zip);
                }
            }
            throw new AxyraException("no default theme found");
        } catch (java.io.IOException | org.apache.xmlbeans.XmlException e) {
            throw new AxyraException("cannot read the default theme: " + e.getMessage(), e);
        }
    }

    private static org.openxmlformats.schemas.drawingml.x2006.main.CTColor[] slots(CTColorScheme s) {
        return new org.openxmlformats.schemas.drawingml.x2006.main.CTColor[]{s.getDk1(), s.getLt1(), s.getDk2(),
            s.getLt2(), s.getAccent1(), s.getAccent2(), s.getAccent3(), s.getAccent4(), s.getAccent5(),
            s.getAccent6(), s.getHlink(), s.getFolHlink()};
    }

    // ---- Rich text and content flags ----

    /** Writes the runs [{text, bold, italic, underline, strike, fontName, fontSize, color}] as the cell's string. */
    public static void nativeSetRichText(long handle, int sheet, int row, int col, String text) {
        Book book = Book.of(handle);
        XSSFRichTextString rts = new XSSFRichTextString();
        for (JsonNode run : parse(text, "rich text")) {
            ObjectNode fm = run.deepCopy();
            fm.remove("text");
            fm.put("underline", is(run, "underline") ? "single" : "none");
            fm.set("fontColor", run.get("color"));
            CTFont f = buildFont(fm);
            rts.append(run.path("text").asText(""), fontNode(f).isEmpty() ? null : new XSSFFont(f));
        }
        XSSFCell cell = CoreNatives.cell(book.sheet(sheet), row, col);
        CoreNatives.clearContent(cell);
        cell.setCellValue(rts);
        book.changed();
    }

    public static int nativeCellRichRunCount(long handle, int sheet, int row, int col) {
        CTRst rst = rst(Book.of(handle).sheet(sheet), row, col);
        return rst == null ? 0 : rst.sizeOfRArray();
    }

    /** The runs of a rich string, or null when the cell holds no runs. */
    public static String nativeCellRichText(long handle, int sheet, int row, int col) {
        CTRst rst = rst(Book.of(handle).sheet(sheet), row, col);
        if (rst == null || rst.sizeOfRArray() == 0) {
            return null;
        }
        ArrayNode out = Book.JSON.createArrayNode();
        for (CTRElt r : rst.getRArray()) {
            ObjectNode o = out.addObject().put("text", r.getT());
            CTRPrElt p = r.getRPr();
            if (p == null) {
                continue;
            }
            flag(o, "bold", p.sizeOfBArray() > 0 ? p.getBArray(0) : null);
            flag(o, "italic", p.sizeOfIArray() > 0 ? p.getIArray(0) : null);
            if (p.sizeOfUArray() > 0 && (!p.getUArray(0).isSetVal() || p.getUArray(0).getVal() != STUnderlineValues.NONE)) {
                o.put("underline", true);
            }
            flag(o, "strike", p.sizeOfStrikeArray() > 0 ? p.getStrikeArray(0) : null);
            if (p.sizeOfRFontArray() > 0) {
                o.put("fontName", p.getRFontArray(0).getVal());
            }
            if (p.sizeOfSzArray() > 0) {
                o.put("fontSize", p.getSzArray(0).getVal());
            }
            CTColor c = p.sizeOfColorArray() > 0 ? p.getColorArray(0) : null;
            if (c != null && c.isSetRgb()) {
                o.put("color", "#" + argbHex(c.getRgb()));
            } else if (c != null && c.isSetTheme()) {
                o.put("colorTheme", c.getTheme()).put("colorTint", c.isSetTint() ? c.getTint() : 0.0);
            } else if (c != null && c.isSetIndexed()) {
                o.put("colorIndexed", c.getIndexed());
            }
        }
        return out.toString();
    }

    /** Per cell: 0x01 comment, 0x02 hyperlink, 0x04 rich text. */
    public static byte[] nativeRangeContentFlags(long handle, int sheet, int r1, int c1, int r2, int c2) {
        XSSFSheet s = Book.of(handle).sheet(sheet);
        int cols = c2 - c1 + 1;
        byte[] out = new byte[(r2 - r1 + 1) * cols];
        for (CellAddress a : s.getCellComments().keySet()) {
            if (a.getRow() >= r1 && a.getRow() <= r2 && a.getColumn() >= c1 && a.getColumn() <= c2) {
                out[(a.getRow() - r1) * cols + a.getColumn() - c1] |= 0x01;
            }
        }
        for (XSSFHyperlink l : s.getHyperlinkList()) {
            for (int r = Math.max(r1, l.getFirstRow()); r <= Math.min(r2, l.getLastRow()); r++) {
                for (int c = Math.max(c1, l.getFirstColumn()); c <= Math.min(c2, l.getLastColumn()); c++) {
                    out[(r - r1) * cols + c - c1] |= 0x02;
                }
            }
        }
        for (int r = r1; r <= r2; r++) {
            XSSFRow row = s.getRow(r);
            for (int c = c1; row != null && c <= c2; c++) {
                CTRst rst = rst(s, r, c);
                if (rst != null && rst.sizeOfRArray() > 0) {
                    out[(r - r1) * cols + c - c1] |= 0x04;
                }
            }
        }
        return out;
    }

    private static CTRst rst(XSSFSheet s, int row, int col) {
        XSSFRow r = s.getRow(row);
        XSSFCell cell = r == null ? null : r.getCell(col);
        if (cell == null || cell.getCellType() != org.apache.poi.ss.usermodel.CellType.STRING) {
            return null;
        }
        return cell.getRichStringCellValue().getCTRst();
    }

    // ---- Custom table styles ----

    public static String nativeCustomTableStylesJson(long handle) {
        StylesTable st = Book.of(handle).wb.getStylesSource();
        CTStylesheet ss = st.getCTStylesheet();
        ArrayNode out = Book.JSON.createArrayNode();
        if (!ss.isSetTableStyles()) {
            return out.toString();
        }
        for (CTTableStyle ts : ss.getTableStyles().getTableStyleArray()) {
            ObjectNode o = out.addObject().put("name", ts.getName())
                    .put("pivot", !ts.isSetPivot() || ts.getPivot()).put("table", !ts.isSetTable() || ts.getTable());
            ArrayNode els = o.putArray("elements");
            for (CTTableStyleElement e : ts.getTableStyleElementArray()) {
                ObjectNode eo = els.addObject().put("type", e.getType().toString());
                if (e.isSetSize() && e.getSize() != 1) {
                    eo.put("size", e.getSize());
                }
                if (e.isSetDxfId()) {
                    CTDxf d = st.getDxfAt((int) e.getDxfId());
                    eo.set("style", describe(d.getFont(), d.getFill(), d.getBorder(),
                            d.isSetNumFmt() ? d.getNumFmt().getFormatCode() : null, d.getAlignment(), d.getProtection()));
                }
            }
        }
        return out.toString();
    }

    /** Replaces the file's custom table styles with the JSON array (the shape nativeCustomTableStylesJson gives). */
    public static void nativeSetCustomTableStylesJson(long handle, String json) {
        StylesTable st = Book.of(handle).wb.getStylesSource();
        JsonNode arr = parse(json, "custom table styles");
        if (!arr.isArray()) {
            throw new AxyraException("custom table styles must be a JSON array");
        }
        CTStylesheet ss = st.getCTStylesheet();
        // Built on a copy that replaces the list only once every style is read, so a refused list changes nothing.
        CTTableStyles tss = ss.isSetTableStyles() ? (CTTableStyles) ss.getTableStyles().copy()
                : CTTableStyles.Factory.newInstance();
        tss.setTableStyleArray(new CTTableStyle[0]);
        for (JsonNode s : arr) {
            if (!s.path("name").isTextual() || s.get("name").asText().isEmpty()) {
                throw new AxyraException("a custom table style needs a name");
            }
            CTTableStyle ts = tss.addNewTableStyle();
            ts.setName(s.get("name").asText());
            if (s.has("pivot")) {
                ts.setPivot(s.get("pivot").asBoolean());
            }
            if (s.has("table")) {
                ts.setTable(s.get("table").asBoolean());
            }
            for (JsonNode e : s.path("elements")) {
                STTableStyleType.Enum type = STTableStyleType.Enum.forString(e.path("type").asText());
                if (type == null) {
                    throw new AxyraException("unknown table style element type: " + e.path("type").asText());
                }
                CTTableStyleElement te = ts.addNewTableStyleElement();
                te.setType(type);
                if (e.path("size").asInt(1) != 1) {
                    te.setSize(e.get("size").asInt());
                }
                if (e.path("style").isObject()) {
                    te.setDxfId(st.putDxf(dxf(st, e.get("style"))) - 1);
                }
            }
            ts.setCount(ts.sizeOfTableStyleElementArray());
        }
        tss.setCount(tss.sizeOfTableStyleArray());
        ss.setTableStyles(tss);
    }

    /** A differential format holding only what the style string sets. */
    private static CTDxf dxf(StylesTable st, JsonNode m) {
        CTDxf d = CTDxf.Factory.newInstance();
        CTFont font = buildFont(m);
        if (!fontNode(font).isEmpty()) {
            d.setFont(font);
        }
        if (m.has("numberFormat")) {
            String code = m.get("numberFormat").asText();
            int id = BuiltinFormats.getBuiltinFormat(code);
            d.addNewNumFmt().setFormatCode(code);
            d.getNumFmt().setNumFmtId(id >= 0 ? id : st.putNumberFormat(code));
        }
        CTFill fill = buildFill(m);
        if (!fillNode(fill).isEmpty()) {
            d.setFill(fill);
        }
        CTCellAlignment al = buildAlignment(m);
        if (al != null) {
            d.setAlignment(al);
        }
        CTBorder border = buildBorder(m);
        if (!borderNode(border).isEmpty()) {
            d.setBorder(border);
        }
        CTCellProtection pr = buildProtection(m);
        if (pr != null) {
            d.setProtection(pr);
        }
        return d;
    }

    // ---- Number formats and typed input ----

    public static String nativeFormatNumber(double value, String formatStr) {
        return new DataFormatter(Locale.US).formatRawCellContents(value, -1, formatStr);
    }

    public static String nativeFormatNumberLocalized(double value, String formatStr, String localeTag) {
        return new DataFormatter(CoreNatives.locale(localeTag)).formatRawCellContents(value, -1, formatStr);
    }

    private static final Pattern NUMBER = Pattern.compile("(\\d{1,3}(,\\d{3})+|\\d+)?(\\.\\d*)?([eE][+-]?\\d+)?");
    private static final Pattern DATE_TIME = Pattern.compile("(?:(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})"
            + "|(\\d{1,2})/(\\d{1,2})/(\\d{4}|\\d{2})|(\\d{1,2})[- ]([A-Za-z]{3,9})[- ](\\d{4}|\\d{2}))?"
            + "(?:(?:^|[ T]+)(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AaPp][Mm])?)?");

    /**
     * Parses input the way a user types it into a cell (en-US): a leading '=' is a formula (text
     * without the '='), a leading apostrophe forces text, TRUE/FALSE, numbers with sign,
     * parentheses, thousands separators, a currency symbol and a percent sign, dates (ISO, m/d/y,
     * d-Mon-y) and times (number = serial in the 1900 system); anything else is text.
     */
    public static String nativeParseInput(String raw) {
        String s = raw == null ? "" : raw;
        String t = s.trim();
        ObjectNode o = Book.JSON.createObjectNode();
        if (s.startsWith("=") && s.length() > 1) {
            return o.put("kind", "FORMULA").put("text", s.substring(1)).toString();
        }
        if (s.startsWith("'")) {
            return o.put("kind", "TEXT").put("text", s.substring(1)).toString();
        }
        if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
            boolean b = t.equalsIgnoreCase("TRUE");
            return o.put("kind", "BOOL").put("number", b ? 1 : 0).put("text", b ? "TRUE" : "FALSE").toString();
        }
        Double n = number(t);
        if (n != null) {
            return o.put("kind", "NUMBER").put("number", n).put("text", s).toString();
        }
        Double d = dateTime(t);
        if (d != null) {
            return o.put("kind", "DATE").put("number", d).put("text", s).toString();
        }
        return o.put("kind", "TEXT").put("text", s).toString();
    }

    private static Double number(String t) {
        boolean neg = false;
        if (t.length() > 2 && t.startsWith("(") && t.endsWith(")")) {
            neg = true;
            t = t.substring(1, t.length() - 1).trim();
        }
        double scale = 1;
        if (t.endsWith("%")) {
            scale = 0.01;
            t = t.substring(0, t.length() - 1).trim();
        }
        boolean currency = false;
        for (int pass = 0; pass < 2; pass++) {
            if (!t.isEmpty() && (t.charAt(0) == '-' || t.charAt(0) == '+')) {
                neg ^= t.charAt(0) == '-';
                t = t.substring(1).trim();
            }
            if (!currency && !t.isEmpty() && "$€£¥".indexOf(t.charAt(0)) >= 0) {
                currency = true;
                t = t.substring(1).trim();
            } else if (!currency && !t.isEmpty() && "$€£¥".indexOf(t.charAt(t.length() - 1)) >= 0) {
                currency = true;
                t = t.substring(0, t.length() - 1).trim();
            }
        }
        if (t.chars().noneMatch(Character::isDigit) || !NUMBER.matcher(t).matches()
                || t.startsWith("e") || t.startsWith("E") || t.startsWith(".e")) {
            return null;
        }
        double v = Double.parseDouble(t.replace(",", "")) * scale;
        return neg ? -v : v;
    }

    private static Double dateTime(String t) {
        Matcher m = DATE_TIME.matcher(t);
        if (t.isEmpty() || !m.matches()) {
            return null;
        }
        try {
            LocalDate date = null;
            if (m.group(1) != null) {
                date = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            } else if (m.group(4) != null) {
                date = LocalDate.of(year(m.group(6)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
            } else if (m.group(7) != null) {
                date = LocalDate.of(year(m.group(9)), month(m.group(8)), Integer.parseInt(m.group(7)));
            }
            double time = 0;
            if (m.group(10) != null) {
                int h = Integer.parseInt(m.group(10));
                int min = Integer.parseInt(m.group(11));
                int sec = m.group(12) == null ? 0 : Integer.parseInt(m.group(12));
                if (m.group(13) != null) {
                    if (h < 1 || h > 12) {
                        return null;
                    }
                    h = h % 12 + (m.group(13).equalsIgnoreCase("PM") ? 12 : 0);
                }
                if (h > 23 || min > 59 || sec > 59) {
                    return null;
                }
                time = (h * 3600 + min * 60 + sec) / 86400.0;
            }
            if (date == null) {
                return m.group(10) == null ? null : time;
            }
            return DateUtil.getExcelDate(date.atStartOfDay()) + time;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int year(String y) {
        int v = Integer.parseInt(y);
        return y.length() > 2 ? v : v < 30 ? 2000 + v : 1900 + v;
    }

    private static int month(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        for (Month mo : Month.values()) {
            if (mo.name().startsWith(n) && (n.length() == 3 || n.length() == mo.name().length())) {
                return mo.getValue();
            }
        }
        throw new IllegalArgumentException("not a month: " + name);
    }

    // ---- Function catalogue ----

    /** The functions POI's formula engine evaluates (built-ins and the Analysis ToolPak), sorted. */
    private static TreeSet<String> functions() {
        TreeSet<String> names = new TreeSet<>(FunctionEval.getSupportedFunctionNames());
        names.addAll(AnalysisToolPak.getSupportedFunctionNames());
        return names;
    }

    public static int nativeFunctionCount() {
        return functions().size();
    }

    public static boolean nativeFunctionExists(String name) {
        return name != null && functions().contains(name.trim().toUpperCase(Locale.ROOT));
    }

    public static String[] nativeFunctionNames() {
        return functions().toArray(new String[0]);
    }

    // ---- Helpers ----

    private static JsonNode parse(String json, String what) {
        try {
            JsonNode n = Book.JSON.readTree(json == null ? "" : json);
            if (n == null || n.isMissingNode()) {
                throw new AxyraException("empty " + what + " JSON");
            }
            return n;
        } catch (java.io.IOException e) {
            throw new AxyraException("bad " + what + " JSON: " + e.getMessage(), e);
        }
    }

    /** Only a JSON true counts, as in CellStyle's getters. */
    private static boolean is(JsonNode m, String key) {
        return m.path(key).isBoolean() && m.get(key).booleanValue();
    }

    /** A number read as CellStyle's getters do: any number, truncated; anything else is 0. */
    private static int integer(JsonNode m, String key) {
        return m.path(key).isNumber() ? m.get(key).intValue() : 0;
    }

    private static Element child(Node parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && localName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    private static double num(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
