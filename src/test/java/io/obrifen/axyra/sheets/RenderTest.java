/*
 * Checks a workbook's PDF and image output by reading it back with outside libraries: PDFBox loads
 * the PDFs for metadata, text, outline, page count and permissions, and ImageIO decodes the images
 * to compare sizes. book builds the same three-sheet workbook for every test, and Gamma's 100 x 14
 * block spans several pages, which the page count, page range and page-image cases depend on.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.io.ImageOptions;
import io.obrifen.axyra.sheets.io.PdfOptions;
import io.obrifen.axyra.sheets.io.Renderer;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rendering jobs: PDF with options, print page count, sheet and range images. */
class RenderTest {

    @TempDir
    Path dir;

    /** Sheets Alpha (text and a formula), Beta (text) and Gamma (a 100 x 14 block of numbers). */
    private static Workbook book() {
        Workbook wb = Workbook.create();
        Sheet alpha = wb.sheet(0);
        wb.renameSheet(0, "Alpha");
        alpha.cell(0, 0).setValue(CellValue.text("alpha <text>"));
        alpha.cell(0, 1).setFormula("6*7");
        wb.createSheet("Beta").cell(0, 0).setValue(CellValue.text("beta text"));
        // Values run from 1000 to 2399, so any of them in extracted text shows that Gamma was
        // printed.
        double[] block = new double[100 * 14];
        for (int i = 0; i < block.length; i++) {
            block[i] = 1000 + i;
        }
        wb.createSheet("Gamma").range(0, 0, 99, 13).setNumbers(block);
        return wb;
    }

    @Test
    void pdfHoldsMetadataTextBookmarksAndTheChosenSheets() throws Exception {
        try (Workbook wb = book()) {
            // Sheets chosen by index and by name combine, giving Alpha and Beta only.
            byte[] pdf = wb.renderPdf(PdfOptions.builder().title("Report").author("Ann").sheets(0).sheetNames("Beta")
                    .watermark("DRAFT").bookmarks(true).pdfA(true).build());
            try (PDDocument doc = Loader.loadPDF(pdf)) {
                assertEquals("Report", doc.getDocumentInformation().getTitle());
                assertEquals("Ann", doc.getDocumentInformation().getAuthor());
                // Alpha and Beta fit on one page each.
                assertEquals(2, doc.getNumberOfPages());
                String text = new PDFTextStripper().getText(doc);
                // The formula 6*7 must appear as its computed value, 42.
                for (String s : List.of("alpha <text>", "42", "beta text", "DRAFT")) {
                    assertTrue(text.contains(s), s);
                }
                // Gamma was not chosen, so none of its numbers appear.
                assertFalse(text.contains("1000"));
                List<String> marks = new ArrayList<>();
                for (PDOutlineItem item : doc.getDocumentCatalog().getDocumentOutline().children()) {
                    marks.add(item.getTitle());
                }
                assertEquals(List.of("Alpha", "Beta"), marks);
                // PDF/A output carries one output intent.
                assertEquals(1, doc.getDocumentCatalog().getOutputIntents().size());
            }
            Path file = dir.resolve("all.pdf");
            // With no options, every sheet is written, so Gamma adds its own page count.
            Renderer.toPdf(wb, file);
            try (PDDocument doc = Loader.loadPDF(file.toFile())) {
                assertEquals(2 + wb.sheetPageCount(2), doc.getNumberOfPages());
            }
        }
    }

    @Test
    void pageCountMatchesThePdfPagination() throws Exception {
        try (Workbook wb = book()) {
            // Gamma splits into 6 pages; a page range keeps 2 of them, and fitting to a page
            // shrinks it to 1.
            assertEquals(6, wb.sheetPageCount(2));
            assertEquals(1, Renderer.pageCount(wb, 0));
            assertEquals(List.of(6, 2, 1), List.of(pages(wb, PdfOptions.builder().sheets(2)),
                    pages(wb, PdfOptions.builder().sheets(2).pageRange("2-3")),
                    pages(wb, PdfOptions.builder().sheets(2).fitTo(PdfOptions.Fit.PAGE))));
        }
    }

    private static int pages(Workbook wb, PdfOptions.Builder options) throws Exception {
        try (PDDocument doc = Loader.loadPDF(wb.renderPdf(options.build()))) {
            return doc.getNumberOfPages();
        }
    }

    @Test
    void pdfWithUserPasswordOpensOnlyWithIt() throws Exception {
        try (Workbook wb = book()) {
            byte[] pdf = wb.renderPdf(PdfOptions.builder().userPassword("open").ownerPassword("owner").allowCopy(false).build());
            // Without the user password the file cannot be opened.
            assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(pdf));
            try (PDDocument doc = Loader.loadPDF(pdf, "open")) {
                assertTrue(doc.isEncrypted());
                // allowCopy(false) removes content extraction, while printing stays allowed.
                assertFalse(doc.getCurrentAccessPermission().canExtractContent());
                assertTrue(doc.getCurrentAccessPermission().canPrint());
            }
        }
    }

    @Test
    void imagesFollowScaleRangePageAndFormat() throws Exception {
        try (Workbook wb = book()) {
            BufferedImage one = image(wb.renderSheetPng(0, null));
            BufferedImage two = image(Renderer.toPng(wb, 0, ImageOptions.builder().scale(2).build()));
            // Width and height double, within one pixel of rounding.
            assertEquals(2 * one.getWidth(), two.getWidth(), 1);
            assertEquals(2 * one.getHeight(), two.getHeight(), 1);
            assertEquals(300, image(wb.renderSheetPng(0, ImageOptions.builder().targetWidthPx(300).build())).getWidth());
            BufferedImage range = image(Renderer.toPng(wb, 2, "A1:B3", null));
            // A1:B3 of Gamma spans two columns and three rows, while Alpha uses two columns and
            // one row, so at default sizes the range is as wide and three times as tall.
            assertEquals(List.of(one.getWidth(), 3 * one.getHeight()), List.of(range.getWidth(), range.getHeight()));
            BufferedImage page = image(Renderer.toPng(wb, 2, ImageOptions.builder().page(6).build()));
            // The last of Gamma's 6 pages holds fewer columns than the whole sheet.
            assertTrue(page.getWidth() < image(wb.renderSheetPng(2, null)).getWidth());
            for (String format : List.of("jpeg", "gif", "bmp", "tiff")) {
                // Each format decodes at the same width as the PNG.
                assertEquals(one.getWidth(), image(wb.renderSheetImage(0, format, null)).getWidth(), format);
            }
            String svg = new String(Renderer.toSvg(wb, 0, null), StandardCharsets.UTF_8);
            // Markup characters in cell text are escaped as entities.
            assertTrue(svg.startsWith("<svg") && svg.contains(">alpha &lt;text&gt;<") && svg.contains(">42<"), svg);
            assertTrue(svg.contains("<line"));
            assertFalse(new String(Renderer.toSvg(wb, 0, ImageOptions.builder().gridLines(false).build()),
                    StandardCharsets.UTF_8).contains("<line"));
            assertThrows(AxyraException.class, () -> wb.renderSheetImage(0, "webp", null));
            // Page 7 is past Gamma's 6 pages.
            assertThrows(AxyraException.class, () -> Renderer.toPng(wb, 2, ImageOptions.builder().page(7).build()));
        }
    }

    private static BufferedImage image(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }
}
