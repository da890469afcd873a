/*
 * Each public entry point resolves a print region, paginates it through layout and bands, turns
 * the chosen region into a Block of column and row edges in points, and passes it to draw. draw
 * paints through one of three Canvas implementations: a PDF content stream, Java2D graphics or an
 * SVG string. It paints fills first, then optional grid lines, then text, so text lands on top.
 * The PDF path counts pages across all selected sheets before filtering them by page range. Only
 * after every page is drawn does it add the outline, document info, PDF/A metadata and optional
 * encryption.
 */
package io.obrifen.axyra.stub;

import com.fasterxml.jackson.databind.JsonNode;
import io.obrifen.axyra.sheets.AxyraException;
import io.obrifen.axyra.sheets.AxyraIoException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.util.Matrix;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PageMargin;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPageSetup;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STOrientation;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STPageOrder;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.IntPredicate;

/**
 * Stand-in for the native engine (tests and the example only): plain PDF (PDFBox) and image
 * (Java2D, ImageIO; SVG as text) renderers that draw the text the cells display, and the print
 * pagination they share. A sheet prints from A1 to its last used cell (or its print area), scaled by
 * its page setup, cut into pages that fit the paper less the margins and at manual breaks, in the
 * sheet's page order. Image pages are numbered from 1.
 */
public final class RenderNatives {

    /** Points per pixel at 96 dpi. */
    private static final double PT_PER_PX = 0.75;
    private static final Color GRID = new Color(0xD0, 0xD0, 0xD0);
    /** Helvetica: plain, oblique, bold, bold oblique. */
    private static final PDFont[] FONTS = {new PDType1Font(Standard14Fonts.FontName.HELVETICA),
        new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE), new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD),
        new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE)};

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private RenderNatives() {}

    // ---- Layout ----

    /** A sheet region laid out for drawing: column and row edges in points from its top left. */
    private record Block(Book book, XSSFSheet sheet, int r1, int c1, int r2, int c2, double[] xs, double[] ys) {
        double width() {
            return xs[xs.length - 1];
        }

        double height() {
            return ys[ys.length - 1];
        }
    }

    /** A sheet's print layout: paper, left and top margins in points, scale and page regions in print order. */
    private record Layout(PDRectangle paper, double left, double top, double scale, List<int[]> pages) {}

    private static Block block(Book book, int sheet, int[] reg) {
        XSSFSheet s = book.sheet(sheet);
        double[] xs = new double[reg[3] - reg[1] + 2];
        for (int c = reg[1]; c <= reg[3]; c++) {
            xs[c - reg[1] + 1] = xs[c - reg[1]] + (s.isColumnHidden(c) ? 0 : s.getColumnWidthInPixels(c) * PT_PER_PX);
        }
        double[] ys = new double[reg[2] - reg[0] + 2];
        double standard = s.getDefaultRowHeightInPoints() > 0 ? s.getDefaultRowHeightInPoints() : 15;
        for (int r = reg[0]; r <= reg[2]; r++) {
            XSSFRow row = s.getRow(r);
            double h = row == null ? standard : row.getZeroHeight() ? 0 : row.getCTRow().isSetHt() ? row.getHeightInPoints() : standard;
            ys[r - reg[0] + 1] = ys[r - reg[0]] + h;
        }
        return new Block(book, s, reg[0], reg[1], reg[2], reg[3], xs, ys);
    }

    /** The print region: the print area, else A1 to the last used cell; null when there is nothing to print. */
    private static int[] printRegion(long handle, Book book, int sheet) {
        String area = book.wb.getPrintArea(sheet);
        if (area != null) {
            AreaReference a = new AreaReference(area.split(",")[0], SpreadsheetVersion.EXCEL2007);
            return new int[]{a.getFirstCell().getRow(), a.getFirstCell().getCol(), a.getLastCell().getRow(), a.getLastCell().getCol()};
        }
        int[] used = CoreNatives.nativeUsedRange(handle, sheet);
        return used.length == 0 ? null : new int[]{0, 0, used[2], used[3]};
    }

    /** Paginates a region by the sheet's page setup; {@code fitTo} ("width", "height", "page") overrides its scaling. */
    private static Layout layout(Book book, int sheet, int[] region, String fitTo) {
        XSSFSheet s = book.sheet(sheet);
        // Read off the XML: POI's print-setup getters add elements to the sheet.
        CTWorksheet ws = s.getCTWorksheet();
        CTPageSetup ps = ws.isSetPageSetup() ? ws.getPageSetup() : CTPageSetup.Factory.newInstance();
        PDRectangle paper = switch ((int) ps.getPaperSize()) {
            case 5 -> PDRectangle.LEGAL;
            case 8 -> PDRectangle.A3;
            case 9 -> PDRectangle.A4;
            case 11 -> PDRectangle.A5;
            default -> PDRectangle.LETTER;
        };
        if (ps.getOrientation() == STOrientation.LANDSCAPE) {
            paper = new PDRectangle(paper.getHeight(), paper.getWidth());
        }
        boolean margins = ws.isSetPageMargins();
        double left = (margins ? s.getMargin(PageMargin.LEFT) : 0.7) * 72;
        double top = (margins ? s.getMargin(PageMargin.TOP) : 0.75) * 72;
        double roomX = paper.getWidth() - left - (margins ? s.getMargin(PageMargin.RIGHT) : 0.7) * 72;
        double roomY = paper.getHeight() - top - (margins ? s.getMargin(PageMargin.BOTTOM) : 0.75) * 72;
        List<int[]> pages = new ArrayList<>();
        if (region == null) {
            return new Layout(paper, left, top, 1, pages);
        }
        Block b = block(book, sheet, region);
        double scale = ps.getScale() > 0 ? ps.getScale() / 100.0 : 1;
        boolean fit = ws.isSetSheetPr() && ws.getSheetPr().isSetPageSetUpPr() && ws.getSheetPr().getPageSetUpPr().getFitToPage();
        if (fitTo != null || fit) {
            long wide = fitTo == null ? ps.getFitToWidth() : fitTo.equals("height") ? 0 : 1;
            long tall = fitTo == null ? ps.getFitToHeight() : fitTo.equals("width") ? 0 : 1;
            scale = 1;
            if (wide > 0 && b.width() > 0) {
                scale = Math.min(scale, wide * roomX / b.width());
            }
            if (tall > 0 && b.height() > 0) {
                scale = Math.min(scale, tall * roomY / b.height());
            }
        }
        List<int[]> cols = bands(b.xs, region[1], roomX / scale, s.getColumnBreaks());
        List<int[]> rows = bands(b.ys, region[0], roomY / scale, s.getRowBreaks());
        boolean overThenDown = ps.getPageOrder() == STPageOrder.OVER_THEN_DOWN;
        for (int i = 0; i < (overThenDown ? rows.size() : cols.size()); i++) {
            for (int j = 0; j < (overThenDown ? cols.size() : rows.size()); j++) {
                int[] r = rows.get(overThenDown ? i : j);
                int[] c = cols.get(overThenDown ? j : i);
                pages.add(new int[]{r[0], c[0], r[1], c[1]});
            }
        }
        return new Layout(paper, left, top, scale, pages);
    }

    /** Cuts the rows or columns with edges {@code edges} (first index {@code from}) into runs that fit {@code room}. */
    private static List<int[]> bands(double[] edges, int from, double room, int[] breaks) {
        List<int[]> out = new ArrayList<>();
        int to = from + edges.length - 2;
        int start = from;
        for (int i = from; i <= to; i++) {
            if (i > start && edges[i - from + 1] - edges[start - from] > room + 1e-6) {
                out.add(new int[]{start, i - 1});
                start = i;
            }
            for (int x : breaks) {
                if (x == i && i < to) {
                    out.add(new int[]{start, i});
                    start = i + 1;
                }
            }
        }
        out.add(new int[]{start, to});
        return out;
    }

    public static int nativeSheetPageCount(long handle, int sheet) {
        Book book = Book.of(handle);
        return layout(book, sheet, printRegion(handle, book, sheet), null).pages().size();
    }

    // ---- Drawing ----

    /** Where a block is drawn: coordinates in points, y downwards from the block's top left. */
    private interface Canvas {
        void fill(double x, double y, double w, double h, Color color) throws IOException;

        void line(double x1, double y1, double x2, double y2) throws IOException;

        /** Text with its baseline at y; anchor 0 starts at x, 1 centres on x, 2 ends at x. */
        void text(double x, double y, String text, XSSFFont font, Color color, int anchor) throws IOException;
    }

    /** Draws fills, grid lines (optional) and each cell's display text. */
    private static void draw(Block b, Canvas cv, boolean grid) throws IOException {
        DataFormatter fmt = new DataFormatter(b.book.locale());
        XSSFFormulaEvaluator ev = CoreNatives.isManual(b.book.wb) ? null : b.book.evaluator();
        List<CellRangeAddress> merged = b.sheet.getMergedRegions();
        for (int r = b.r1; r <= b.r2; r++) {
            for (int c = b.c1; c <= b.c2; c++) {
                XSSFCell cell = cellAt(b, r, c);
                XSSFCellStyle st = cell == null ? null : cell.getCellStyle();
                Color fill = st != null && st.getFillPattern() == FillPatternType.SOLID_FOREGROUND
                        ? color(st.getFillForegroundXSSFColor(), null) : null;
                if (fill != null) {
                    cv.fill(b.xs[c - b.c1], b.ys[r - b.r1], b.xs[c - b.c1 + 1] - b.xs[c - b.c1], b.ys[r - b.r1 + 1] - b.ys[r - b.r1], fill);
                }
            }
        }
        if (grid) {
            for (double x : b.xs) {
                cv.line(x, 0, x, b.height());
            }
            for (double y : b.ys) {
                cv.line(0, y, b.width(), y);
            }
        }
        for (int r = b.r1; r <= b.r2; r++) {
            for (int c = b.c1; c <= b.c2; c++) {
                XSSFCell cell = cellAt(b, r, c);
                if (cell == null || b.ys[r - b.r1 + 1] == b.ys[r - b.r1] || b.xs[c - b.c1 + 1] == b.xs[c - b.c1]) {
                    continue;
                }
                String text;
                try {
                    text = fmt.formatCellValue(cell, ev);
                } catch (RuntimeException e) {
                    text = "#VALUE!";
                }
                if (text.isEmpty()) {
                    continue;
                }
                int last = c;
                for (CellRangeAddress m : merged) {
                    if (m.getFirstRow() == r && m.getFirstColumn() == c) {
                        last = Math.min(m.getLastColumn(), b.c2);
                    }
                }
                CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
                HorizontalAlignment al = cell.getCellStyle().getAlignment();
                int anchor = al == HorizontalAlignment.CENTER || al == HorizontalAlignment.CENTER_SELECTION ? 1
                        : al == HorizontalAlignment.RIGHT ? 2 : al != HorizontalAlignment.GENERAL ? 0
                        : type == CellType.NUMERIC ? 2 : type == CellType.BOOLEAN || type == CellType.ERROR ? 1 : 0;
                double x0 = b.xs[c - b.c1];
                double x1 = b.xs[last - b.c1 + 1];
                double x = anchor == 0 ? x0 + 2 : anchor == 1 ? (x0 + x1) / 2 : x1 - 2;
                XSSFFont font = cell.getCellStyle().getFont();
                cv.text(x, b.ys[r - b.r1 + 1] - font.getFontHeightInPoints() * 0.25, text, font,
                        color(font.getXSSFColor(), Color.BLACK), anchor);
            }
        }
    }

    private static XSSFCell cellAt(Block b, int r, int c) {
        XSSFRow row = b.sheet.getRow(r);
        return row == null ? null : row.getCell(c);
    }

    private static Color color(XSSFColor c, Color fallback) {
        byte[] rgb = c == null ? null : c.getRGB();
        return rgb == null || rgb.length < 3 ? fallback : new Color(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
    }

    // ---- PDF ----

    public static void nativeRenderPdf(long handle, String path) {
        try {
            Files.write(Path.of(path), nativeRenderPdfOptions(handle, null));
        } catch (IOException e) {
            throw new AxyraIoException("cannot write " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * The PDF of the selected sheets (all visible ones by default, else those in "sheets" and
     * "sheetNames" in that order), pages numbered through the document for "pageRange" ("1-3,5", "4-").
     */
    public static byte[] nativeRenderPdfOptions(long handle, String optionsJson) {
        Book book = Book.of(handle);
        JsonNode o = options(optionsJson);
        List<Integer> sheets = new ArrayList<>();
        if (o.has("sheets") || o.has("sheetNames")) {
            for (JsonNode n : o.path("sheets")) {
                book.sheet(n.asInt());
                if (!sheets.contains(n.asInt())) {
                    sheets.add(n.asInt());
                }
            }
            for (JsonNode n : o.path("sheetNames")) {
                int i = book.wb.getSheetIndex(n.asText());
                if (i < 0) {
                    throw new AxyraException("no sheet named " + n.asText());
                }
                if (!sheets.contains(i)) {
                    sheets.add(i);
                }
            }
        } else {
            for (int i = 0; i < book.wb.getNumberOfSheets(); i++) {
                if (!book.wb.isSheetHidden(i) && !book.wb.isSheetVeryHidden(i)) {
                    sheets.add(i);
                }
            }
        }
        IntPredicate keep = pageRange(o.path("pageRange").asText(null));
        String watermark = o.path("watermark").asText(null);
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            int number = 0;
            for (int sheet : sheets) {
                Layout l = layout(book, sheet, printRegion(handle, book, sheet), o.path("fitTo").asText(null));
                PDPage first = null;
                for (int[] region : l.pages()) {
                    if (!keep.test(++number)) {
                        continue;
                    }
                    PDPage page = new PDPage(l.paper());
                    doc.addPage(page);
                    first = first == null ? page : first;
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        cs.saveGraphicsState();
                        cs.transform(new Matrix((float) l.scale(), 0, 0, (float) l.scale(), (float) l.left(),
                                (float) (l.paper().getHeight() - l.top())));
                        Block b = block(book, sheet, region);
                        draw(b, pdfCanvas(cs), b.sheet.isPrintGridlines());
                        cs.restoreGraphicsState();
                        if (watermark != null) {
                            watermark(cs, l.paper(), watermark);
                        }
                    }
                }
                if (first != null) {
                    PDPageFitDestination dest = new PDPageFitDestination();
                    dest.setPage(first);
                    PDOutlineItem item = new PDOutlineItem();
                    item.setTitle(book.wb.getSheetName(sheet));
                    item.setDestination(dest);
                    outline.addLast(item);
                }
            }
            if (doc.getNumberOfPages() == 0) {
                doc.addPage(new PDPage(PDRectangle.LETTER));
            }
            if (o.path("bookmarks").asBoolean(false)) {
                doc.getDocumentCatalog().setDocumentOutline(outline);
            }
            PDDocumentInformation info = doc.getDocumentInformation();
            info.setTitle(o.path("title").asText(null));
            info.setAuthor(o.path("author").asText(null));
            if (o.path("pdfA").asBoolean(false)) {
                pdfA(doc, o.path("title").asText(null));
            }
            protect(doc, o);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AxyraIoException("cannot render PDF: " + e.getMessage(), e);
        }
    }

    private static Canvas pdfCanvas(PDPageContentStream cs) {
        return new Canvas() {
            @Override
            public void fill(double x, double y, double w, double h, Color color) throws IOException {
                cs.setNonStrokingColor(color);
                cs.addRect((float) x, (float) -(y + h), (float) w, (float) h);
                cs.fill();
            }

            @Override
            public void line(double x1, double y1, double x2, double y2) throws IOException {
                cs.setStrokingColor(GRID);
                cs.setLineWidth(0.5f);
                cs.moveTo((float) x1, (float) -y1);
                cs.lineTo((float) x2, (float) -y2);
                cs.stroke();
            }

            @Override
            public void text(double x, double y, String text, XSSFFont f, Color color, int anchor) throws IOException {
                PDFont font = pdfFont(f.getBold(), f.getItalic());
                float size = f.getFontHeightInPoints();
                String t = encodable(font, text);
                float w = font.getStringWidth(t) / 1000 * size;
                cs.beginText();
                cs.setFont(font, size);
                cs.setNonStrokingColor(color);
                cs.newLineAtOffset((float) (x - w * anchor / 2), (float) -y);
                cs.showText(t);
                cs.endText();
            }
        };
    }

    private static PDFont pdfFont(boolean bold, boolean italic) {
        return FONTS[(bold ? 2 : 0) + (italic ? 1 : 0)];
    }

    /** The text with each character the font cannot encode replaced by '?'. */
    private static String encodable(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /** Light grey text across the page centre at 45 degrees. */
    private static void watermark(PDPageContentStream cs, PDRectangle paper, String text) throws IOException {
        PDFont font = pdfFont(true, false);
        String t = encodable(font, text);
        float size = 48;
        double half = font.getStringWidth(t) / 1000 * size / 2;
        double a = Math.toRadians(45);
        cs.beginText();
        cs.setFont(font, size);
        cs.setNonStrokingColor(new Color(0xC8, 0xC8, 0xC8));
        cs.setTextMatrix(Matrix.getRotateInstance(a, (float) (paper.getWidth() / 2 - half * Math.cos(a)),
                (float) (paper.getHeight() / 2 - half * Math.sin(a))));
        cs.showText(t);
        cs.endText();
    }

    /** Encrypts when a password is set or a permission withheld (no owner password: a random one). */
    private static void protect(PDDocument doc, JsonNode o) throws IOException {
        String user = o.path("userPassword").asText(null);
        String owner = o.path("ownerPassword").asText(null);
        AccessPermission ap = new AccessPermission();
        ap.setCanPrint(o.path("allowPrint").asBoolean(true));
        ap.setCanExtractContent(o.path("allowCopy").asBoolean(true));
        ap.setCanModify(o.path("allowModify").asBoolean(true));
        if (user == null && owner == null && ap.canPrint() && ap.canExtractContent() && ap.canModify()) {
            return;
        }
        StandardProtectionPolicy policy = new StandardProtectionPolicy(
                owner != null ? owner : UUID.randomUUID().toString(), user != null ? user : "", ap);
        policy.setEncryptionKeyLength(256);
        doc.protect(policy);
    }

    /** PDF/A-2b identification (XMP) and an sRGB output intent. */
    private static void pdfA(PDDocument doc, String title) throws IOException {
        String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><pdfaid:part>2</pdfaid:part>"
                + "<pdfaid:conformance>B</pdfaid:conformance>"
                + (title == null ? "" : "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">" + esc(title)
                        + "</rdf:li></rdf:Alt></dc:title>")
                + "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
        PDMetadata md = new PDMetadata(doc);
        md.importXMPMetadata(xmp.getBytes(StandardCharsets.UTF_8));
        doc.getDocumentCatalog().setMetadata(md);
        PDOutputIntent intent = new PDOutputIntent(doc,
                new ByteArrayInputStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
        intent.setInfo("sRGB IEC61966-2.1");
        intent.setOutputCondition("sRGB IEC61966-2.1");
        intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
        intent.setRegistryName("http://www.color.org");
        doc.getDocumentCatalog().addOutputIntent(intent);
    }

    /** Pages to keep: "1-3,5", "4-", "-2"; null or blank keeps all. */
    private static IntPredicate pageRange(String spec) {
        IntPredicate keep = p -> spec == null || spec.isBlank();
        if (spec == null || spec.isBlank()) {
            return keep;
        }
        for (String part : spec.split(",")) {
            String[] ab = part.trim().split("-", -1);
            try {
                if (ab.length > 2) {
                    throw new NumberFormatException();
                }
                int a = ab[0].isBlank() ? 1 : Integer.parseInt(ab[0].trim());
                int b = ab.length == 1 ? a : ab[1].isBlank() ? Integer.MAX_VALUE : Integer.parseInt(ab[1].trim());
                keep = keep.or(p -> p >= a && p <= b);
            } catch (NumberFormatException e) {
                throw new AxyraException("bad page range: " + spec);
            }
        }
        return keep;
    }

    // ---- Images ----

    /**
     * A sheet (A1 to its last used cell), or the "range", or page "page" (from 1) of its print
     * layout, drawn at "scale" (or scaled to "targetWidthPx"), with grid lines as "gridLines" says
     * or as the sheet shows them.
     */
    public static byte[] nativeRenderSheetImage(long handle, int sheet, String format, String optionsJson) {
        Book book = Book.of(handle);
        JsonNode o = options(optionsJson);
        int[] region;
        if (o.has("range")) {
            CellRangeAddress a;
            try {
                a = CellRangeAddress.valueOf(o.get("range").asText());
            } catch (IllegalArgumentException e) {
                throw new AxyraException("bad range: " + o.get("range").asText(), e);
            }
            region = new int[]{a.getFirstRow(), a.getFirstColumn(), a.getLastRow(), a.getLastColumn()};
        } else {
            region = printRegion(handle, book, sheet);
            region = region == null ? new int[]{0, 0, 0, 0} : region;
        }
        if (o.has("page")) {
            List<int[]> pages = layout(book, sheet, region, null).pages();
            int p = o.get("page").asInt();
            if (p < 1 || p > pages.size()) {
                throw new AxyraException("page " + p + " out of range 1.." + pages.size());
            }
            region = pages.get(p - 1);
        }
        Block b = block(book, sheet, region);
        double scale = o.has("targetWidthPx") ? o.get("targetWidthPx").asDouble() * PT_PER_PX / b.width()
                : o.path("scale").asDouble(1);
        if (!(scale > 0) || Double.isInfinite(scale)) {
            throw new AxyraException("image scale must be positive");
        }
        boolean grid = o.has("gridLines") ? o.get("gridLines").asBoolean() : b.sheet.isDisplayGridlines();
        int w = (int) Math.max(1, Math.round(b.width() / PT_PER_PX * scale));
        int h = (int) Math.max(1, Math.round(b.height() / PT_PER_PX * scale));
        String fmt = format == null ? "png" : format.toLowerCase(Locale.ROOT);
        try {
            if (fmt.equals("svg")) {
                return svg(b, w, h, grid);
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.scale(scale / PT_PER_PX, scale / PT_PER_PX);
            draw(b, java2dCanvas(g), grid);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, fmt.equals("jpg") ? "jpeg" : fmt.equals("tif") ? "tiff" : fmt, out)) {
                throw new AxyraException("unsupported image format: " + format);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new AxyraIoException("cannot render image: " + e.getMessage(), e);
        }
    }

    private static Canvas java2dCanvas(Graphics2D g) {
        return new Canvas() {
            @Override
            public void fill(double x, double y, double w, double h, Color color) {
                g.setColor(color);
                g.fill(new Rectangle2D.Double(x, y, w, h));
            }

            @Override
            public void line(double x1, double y1, double x2, double y2) {
                g.setColor(GRID);
                g.setStroke(new BasicStroke(0.75f));
                g.draw(new Line2D.Double(x1, y1, x2, y2));
            }

            @Override
            public void text(double x, double y, String text, XSSFFont f, Color color, int anchor) {
                g.setFont(new Font(Font.SANS_SERIF, (f.getBold() ? Font.BOLD : 0) | (f.getItalic() ? Font.ITALIC : 0),
                        f.getFontHeightInPoints()));
                g.setColor(color);
                g.drawString(text, (float) (x - g.getFontMetrics().stringWidth(text) * anchor / 2.0), (float) y);
            }
        };
    }

    /** SVG text: the drawing in points, sized in pixels. */
    private static byte[] svg(Block b, int w, int h, boolean grid) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\""
                + " viewBox=\"0 0 %.2f %.2f\">\n<rect width=\"100%%\" height=\"100%%\" fill=\"#FFFFFF\"/>\n", w, h, b.width(), b.height()));
        draw(b, new Canvas() {
            @Override
            public void fill(double x, double y, double cw, double ch, Color color) {
                sb.append(String.format(Locale.ROOT, "<rect x=\"%.2f\" y=\"%.2f\" width=\"%.2f\" height=\"%.2f\" fill=\"%s\"/>\n",
                        x, y, cw, ch, hex(color)));
            }

            @Override
            public void line(double x1, double y1, double x2, double y2) {
                sb.append(String.format(Locale.ROOT, "<line x1=\"%.2f\" y1=\"%.2f\" x2=\"%.2f\" y2=\"%.2f\" stroke=\"%s\""
                        + " stroke-width=\"0.5\"/>\n", x1, y1, x2, y2, hex(GRID)));
            }

            @Override
            public void text(double x, double y, String text, XSSFFont f, Color color, int anchor) {
                sb.append(String.format(Locale.ROOT, "<text x=\"%.2f\" y=\"%.2f\" font-family=\"sans-serif\" font-size=\"%d\""
                        + "%s%s text-anchor=\"%s\" fill=\"%s\">%s</text>\n", x, y, (int) f.getFontHeightInPoints(),
                        f.getBold() ? " font-weight=\"bold\"" : "", f.getItalic() ? " font-style=\"italic\"" : "",
                        anchor == 0 ? "start" : anchor == 1 ? "middle" : "end", hex(color), esc(text)));
            }
        }, grid);
        sb.append("</svg>\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- Helpers ----

    private static JsonNode options(String json) {
        try {
            return json == null ? Book.JSON.createObjectNode() : Book.JSON.readTree(json);
        } catch (IOException e) {
            throw new AxyraException("bad render options: " + e.getMessage(), e);
        }
    }

    private static String hex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
