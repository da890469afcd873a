package io.obrifen.axyra.sheets.io;

import io.obrifen.axyra.sheets.Workbook;

import java.nio.file.Path;

/**
 * Renders a {@link Workbook} to PDF or to images (PNG, SVG, JPEG, GIF, BMP, TIFF).
 *
 * <pre>{@code
 * Renderer.toPdf(wb, Path.of("book.pdf"));
 * byte[] png = Renderer.toPng(wb, 0, ImageOptions.builder().scale(2).build());
 * }</pre>
 */
public final class Renderer {

    /**
     * This is a static facade with no state. Each method delegates to Workbook without checks of
     * its own, so index, range and format validation, and error behaviour, are Workbook's.
     */
    private Renderer() {}

    /** Render the whole workbook to a PDF file. */
    public static void toPdf(Workbook workbook, Path file) {
        // The overloads that take a Path write a file; the one without a Path returns the PDF
        // bytes instead.
        workbook.renderPdf(file);
    }

    /** Render with options (page range, watermark, encryption, PDF/A) to a PDF file. */
    public static void toPdf(Workbook workbook, Path file, PdfOptions options) {
        workbook.renderPdf(file, options);
    }

    /** Render with options to PDF bytes. */
    public static byte[] toPdf(Workbook workbook, PdfOptions options) {
        return workbook.renderPdf(options);
    }

    /** The page count of a sheet. */
    public static int pageCount(Workbook workbook, int sheetIndex) {
        return workbook.sheetPageCount(sheetIndex);
    }

    /** Render a sheet to PNG bytes. */
    public static byte[] toPng(Workbook workbook, int sheetIndex, ImageOptions options) {
        // PNG and SVG go through dedicated Workbook methods, while every other format goes through
        // renderSheetImage or renderRangeImage with a format name.
        return workbook.renderSheetPng(sheetIndex, options);
    }

    /** Render a single range (A1) to PNG bytes. */
    public static byte[] toPng(Workbook workbook, int sheetIndex, String rangeA1, ImageOptions options) {
        return workbook.renderRangePng(sheetIndex, rangeA1, options);
    }

    /** Render a sheet to SVG bytes. */
    public static byte[] toSvg(Workbook workbook, int sheetIndex, ImageOptions options) {
        return workbook.renderSheetSvg(sheetIndex, options);
    }

    /** Render a single range (A1) to SVG bytes. */
    public static byte[] toSvg(Workbook workbook, int sheetIndex, String rangeA1, ImageOptions options) {
        return workbook.renderRangeSvg(sheetIndex, rangeA1, options);
    }

    /** Render a sheet to image bytes in the given format, e.g. {@code "png"} or {@code "jpeg"}. */
    public static byte[] toImage(Workbook workbook, int sheetIndex, String format, ImageOptions options) {
        return workbook.renderSheetImage(sheetIndex, format, options);
    }

    /** Render a single range (A1) to image bytes in the given format, e.g. {@code "png"} or
     * {@code "jpeg"}. */
    public static byte[] toImage(Workbook workbook, int sheetIndex, String rangeA1, String format,
                                 ImageOptions options) {
        return workbook.renderRangeImage(sheetIndex, rangeA1, format, options);
    }

    /** Render a sheet to JPEG bytes. */
    public static byte[] toJpeg(Workbook workbook, int sheetIndex, ImageOptions options) {
        // These wrappers only fix the format string. Range rendering in these formats goes through
        // toImage with a rangeA1.
        return workbook.renderSheetImage(sheetIndex, "jpeg", options);
    }

    /** Render a sheet to GIF bytes. */
    public static byte[] toGif(Workbook workbook, int sheetIndex, ImageOptions options) {
        return workbook.renderSheetImage(sheetIndex, "gif", options);
    }

    /** Render a sheet to BMP bytes. */
    public static byte[] toBmp(Workbook workbook, int sheetIndex, ImageOptions options) {
        return workbook.renderSheetImage(sheetIndex, "bmp", options);
    }

    /** Render a sheet to TIFF bytes. */
    public static byte[] toTiff(Workbook workbook, int sheetIndex, ImageOptions options) {
        return workbook.renderSheetImage(sheetIndex, "tiff", options);
    }
}
