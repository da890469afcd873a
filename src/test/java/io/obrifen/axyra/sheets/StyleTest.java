/*
 * Checks styling and value input on workbooks, mostly through a round trip: bothWays runs a setup
 * step, checks the live workbook, saves it, reopens the file and runs the same checks again, so
 * each assertion must hold both in memory and after reading the saved file. The tests cover cell
 * style properties and how they intern into style ids; named, default, row and column styles; the
 * theme; rich text runs; custom table styles; number formatting; parsing of typed input; the
 * function list; and importing records as rows.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.RichText;
import io.obrifen.axyra.sheets.format.Formats;
import io.obrifen.axyra.sheets.format.ParsedValue;
import io.obrifen.axyra.sheets.formula.Functions;
import io.obrifen.axyra.sheets.style.BorderStyle;
import io.obrifen.axyra.sheets.style.CellStyle;
import io.obrifen.axyra.sheets.style.Color;
import io.obrifen.axyra.sheets.style.FontVertical;
import io.obrifen.axyra.sheets.style.GradientStop;
import io.obrifen.axyra.sheets.style.HAlign;
import io.obrifen.axyra.sheets.style.PatternType;
import io.obrifen.axyra.sheets.style.Side;
import io.obrifen.axyra.sheets.style.Theme;
import io.obrifen.axyra.sheets.style.Underline;
import io.obrifen.axyra.sheets.style.VAlign;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Styles, number formats, theme, rich text, table styles, typed input, the function catalogue and data import. */
class StyleTest {

    @TempDir
    Path dir;

    /** Runs {@code check} on a new workbook after {@code make}, and again after a save and reopen; gives the file. */
    private Path bothWays(Consumer<Workbook> make, Consumer<Workbook> check) {
        // nanoTime keeps file names apart when one test calls bothWays more than once.
        Path file = dir.resolve("book" + System.nanoTime() + ".xlsx");
        try (Workbook wb = Workbook.create()) {
            make.accept(wb);
            check.accept(wb);
            // Saving inside the try writes the file before the workbook closes; the reopen below
            // reads that file.
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            check.accept(wb);
        }
        return file;
    }

    // ---- Cell styles ----

    @Test
    void everyStylePropertySurvivesSaveAndReopen() {
        // One style sets nearly every property and is applied below to the four cells of A1:B2.
        CellStyle full = CellStyle.builder().fontName("Arial").fontSize(12.5).bold().italic().strikethrough(true)
                .underline(Underline.DOUBLE_ACCOUNTING).superscript().fontColor(Color.theme(4, -0.25))
                .fillPattern(PatternType.LIGHT_GRID, Color.rgb(255, 0, 0), Color.indexed(22))
                .border(Side.TOP, BorderStyle.THICK, Color.BLUE).border(Side.LEFT, BorderStyle.DASH_DOT, Color.auto())
                .diagonalUp(true).border(Side.DIAGONAL, BorderStyle.HAIR, Color.RED)
                .horizontalAlign(HAlign.CENTER_CONTINUOUS).verticalAlign(VAlign.TOP).wrapText(true).indent(2)
                .textRotation(-45).numberFormat("0.000").locked(false).hidden(true).build();
        // Three colours with no positions become stops spread evenly at 0, 0.5 and 1.
        CellStyle linear = CellStyle.builder().gradientFill(90, Color.RED, Color.WHITE, Color.BLUE).build();
        CellStyle path = CellStyle.builder().pathGradientFill(Color.GREEN, Color.YELLOW).build();
        bothWays(wb -> {
            wb.sheet(0).range(0, 0, 1, 1).setStyle(full);
            wb.sheet(0).cell(3, 0).setStyle(linear);
            wb.sheet(0).cell(3, 1).setStyle(path);
        }, wb -> {
            Sheet s = wb.sheet(0);
            CellStyle back = s.cell(1, 1).style();
            assertEquals("Arial", back.fontName());
            assertEquals(12.5, back.fontSize());
            assertTrue(back.bold() && back.italic() && back.strikethrough() && back.wrapText() && back.hidden());
            assertEquals(Underline.DOUBLE_ACCOUNTING, back.underline());
            assertEquals(FontVertical.SUPERSCRIPT, back.fontVertical());
            assertEquals(Color.theme(4, -0.25), back.fontColor());
            assertEquals(PatternType.LIGHT_GRID, back.fillPattern());
            // In the pattern fill, the first colour given, rgb 255, 0, 0, reads back equal to
            // Color.RED as the fill colour, and the second as the background.
            assertEquals(Color.RED, back.fillColor());
            assertEquals(Color.indexed(22), back.fillBackgroundColor());
            assertEquals(BorderStyle.THICK, back.borderTop().style());
            assertEquals(Color.BLUE, back.borderTop().color());
            assertEquals(Color.auto(), back.borderLeft().color());
            assertEquals(BorderStyle.HAIR, back.borderDiagonal().style());
            assertTrue(back.diagonalUp());
            assertFalse(back.diagonalDown(), "an explicit orientation keeps the default off");
            assertEquals(BorderStyle.NONE, back.borderBottom().style());
            assertEquals(HAlign.CENTER_CONTINUOUS, back.horizontalAlign());
            assertEquals(VAlign.TOP, back.verticalAlign());
            assertEquals(2, back.indent());
            assertEquals(-45, back.textRotation());
            assertEquals("0.000", back.numberFormat());
            assertFalse(back.locked());
            // All four cells share one style id, and it is non-zero because 0 is the default
            // style.
            int[] ids = s.range(0, 0, 1, 1).styleIds();
            assertTrue(Arrays.stream(ids).allMatch(id -> id == ids[0] && id > 0));
            // What resolve gives interns back to the same style id.
            s.cell(0, 0).setStyle(back);
            assertEquals(ids[0], s.range(0, 0, 0, 0).styleIds()[0]);

            CellStyle lin = s.cell(3, 0).style();
            assertEquals("linear", lin.gradientType());
            assertEquals(90, lin.gradientDegree());
            assertEquals(List.of(new GradientStop(0, Color.RED), new GradientStop(0.5, Color.WHITE),
                    new GradientStop(1, Color.BLUE)), lin.gradientStops());
            CellStyle p = s.cell(3, 1).style();
            assertEquals("path", p.gradientType());
            assertEquals(Color.YELLOW, p.gradientStops().get(1).color());
            // A linear and a path gradient are different styles, so they intern to different ids.
            assertTrue(s.range(3, 0, 3, 0).styleIds()[0] != s.range(3, 1, 3, 1).styleIds()[0]);
        });
    }

    @Test
    void unknownTokensReadAsTheirDefaults() {
        try (Workbook wb = Workbook.create()) {
            Cell cell = wb.sheet(0).cell(0, 0);
            // Every value here is one the parser does not know, and bold is the string "true"
            // rather than a JSON boolean.
            cell.setStyle(CellStyle.fromJson("{\"alignH\":\"sideways\",\"alignV\":\"middle\",\"underline\":\"wavy\","
                    + "\"fillPattern\":\"dots\",\"vertAlign\":\"up\",\"borderTop\":{\"style\":\"zigzag\"},\"bold\":\"true\"}"));
            CellStyle back = cell.style();
            assertEquals(HAlign.GENERAL, back.horizontalAlign());
            assertEquals(VAlign.BOTTOM, back.verticalAlign());
            assertEquals(Underline.NONE, back.underline());
            assertEquals(PatternType.NONE, back.fillPattern());
            assertEquals(FontVertical.BASELINE, back.fontVertical());
            assertEquals(BorderStyle.NONE, back.borderTop().style());
            assertFalse(back.bold(), "only a JSON true is bold, as CellStyle reads it");
            // locked keeps its default, true.
            assertTrue(back.locked());
            assertEquals(0, wb.sheet(0).range(0, 0, 0, 0).styleIds()[0], "nothing left differs from the default");
        }
    }

    @Test
    void datesTakeADateFormatOnlyWhereTheFormatIsGeneral() {
        bothWays(wb -> {
            Sheet s = wb.sheet(0);
            // Written into a cell whose format is General, a date gets a date format, and a
            // date-time gets a date-time format.
            s.cell(0, 0).setDate(LocalDate.of(2024, 3, 5));
            s.cell(1, 0).setDateTime(LocalDateTime.of(2024, 3, 5, 14, 30, 15));
            // The cell is styled first, so the date arrives in a cell whose format is 0.00.
            s.cell(2, 0).setStyle(CellStyle.builder().numberFormat("0.00").bold().build());
            s.cell(2, 0).setDate(LocalDate.of(2024, 3, 5));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals("2024-03-05", s.cell(0, 0).formattedText());
            assertEquals(LocalDate.of(2024, 3, 5), s.cell(0, 0).dateValue());
            assertEquals("2024-03-05 14:30:15", s.cell(1, 0).formattedText());
            assertEquals(LocalDateTime.of(2024, 3, 5, 14, 30, 15), s.cell(1, 0).dateTimeValue());
            // The 0.00 format stays, so the date shows as its serial number 45356, and bold is
            // kept.
            assertEquals("45356.00", s.cell(2, 0).formattedText());
            assertTrue(s.cell(2, 0).style().bold());
        });
    }

    // ---- Named, default, row and column styles ----

    @Test
    void namedStylesRegisterApplyUpdateAndRemove() {
        bothWays(wb -> {
            wb.registerNamedStyle("Money", CellStyle.builder().bold().numberFormat("#,##0.00").build());
            wb.sheet(0).range(0, 0, 1, 0).applyNamedStyle("Money");
            // An unregistered name applies nothing, so the cell keeps style id 0.
            wb.sheet(0).range(0, 1, 0, 1).applyNamedStyle("Nope");
        }, wb -> {
            assertEquals(1, wb.namedStyleCount());
            assertTrue(wb.hasNamedStyle("Money"));
            assertFalse(wb.hasNamedStyle("Nope"));
            assertEquals("#,##0.00", wb.sheet(0).cell(1, 0).style().numberFormat());
            assertEquals(0, wb.sheet(0).range(0, 1, 0, 1).styleIds()[0]);
        });
        try (Workbook wb = Workbook.create()) {
            wb.registerNamedStyle("Money", CellStyle.builder().bold().build());
            wb.sheet(0).range(0, 0, 0, 0).applyNamedStyle("Money");
            // The update replaces the whole style rather than merging it: italic turns on and bold
            // goes off.
            assertTrue(wb.updateNamedStyle("Money", CellStyle.builder().italic().build()));
            assertTrue(wb.sheet(0).cell(0, 0).style().italic(), "cells carrying the style follow the update");
            assertFalse(wb.sheet(0).cell(0, 0).style().bold());
            assertFalse(wb.updateNamedStyle("Nope", CellStyle.builder().build()));
            // Removing the same name twice returns false the second time.
            assertTrue(wb.removeNamedStyle("Money"));
            assertFalse(wb.removeNamedStyle("Money"));
            assertEquals(0, wb.namedStyleCount());
            assertTrue(wb.sheet(0).cell(0, 0).style().italic(), "removing the name leaves the cells styled");
        }
    }

    @Test
    void defaultStyleAndDefaultFont() {
        bothWays(wb -> {
            CellStyle d = wb.defaultStyle();
            // A new workbook starts with Calibri 11, General format and locked cells.
            assertEquals("Calibri", d.fontName());
            assertEquals(11.0, d.fontSize());
            assertEquals("General", d.numberFormat());
            assertTrue(d.locked());
            wb.setDefaultFont(CellStyle.builder().fontName("Arial").fontSize(10).bold().build());
        }, wb -> {
            assertEquals("Arial", wb.defaultStyle().fontName());
            assertEquals(10.0, wb.defaultStyle().fontSize());
            // The default font includes bold, so even an untouched cell reads bold.
            assertTrue(wb.sheet(0).cell(5, 5).style().bold());
        });
    }

    @Test
    void wholeRowAndColumnStyles() throws Exception {
        CellStyle fill = CellStyle.builder().fill(Color.YELLOW).build();
        CellStyle bold = CellStyle.builder().bold().build();
        Path file = bothWays(wb -> {
            // Column 6 is styled and then cleared with null, and row 9 is cleared without ever
            // being styled, so only column 2 and row 4 remain.
            wb.sheet(0).setColumnStyle(6, fill);
            wb.sheet(0).setColumnStyle(2, fill);
            wb.sheet(0).setRowStyle(4, bold);
            wb.sheet(0).setColumnStyle(6, null);
            wb.sheet(0).setRowStyle(9, null);
            wb.sheet(0).cell(4, 5).setValue(CellValue.number(1));
            wb.sheet(0).cell(7, 2).setValue(CellValue.number(2));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertArrayEquals(new int[]{2}, s.formattedColumns());
            assertArrayEquals(new int[]{4}, s.formattedRows());
            assertEquals(Color.YELLOW, s.columnStyle(2).fillColor());
            assertTrue(s.rowStyle(4).bold());
            assertNull(s.columnStyle(6));
            assertNull(s.rowStyle(9));
            // An unstyled column reports id 0.
            assertEquals(0, s.columnStyleId(3));
            assertEquals(Color.YELLOW, s.cell(100, 2).style().fillColor(), "an empty cell takes its column's style");
            assertTrue(s.cell(4, 2).style().bold(), "the row's style comes before the column's");
            assertTrue(s.cell(4, 5).style().bold(), "a value written in a styled row takes its style");
            assertEquals(Color.YELLOW, s.cell(7, 2).style().fillColor(), "a value written in a styled column takes its style");
        });
        try (ZipFile zip = new ZipFile(file.toFile())) {
            String xml = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes());
            // Column indexes are zero-based here while the XML min attribute is one-based, so
            // index 2 appears as min="3".
            assertTrue(xml.indexOf("<col min=\"3\"") < xml.indexOf("<col min=\"7\""), "column records in order, as Excel needs");
        }
    }

    // ---- Theme ----

    @Test
    void themeIsReadAndReplaced() {
        bothWays(wb -> {
            assertNull(wb.theme(), "a new workbook has no theme part");
            wb.setTheme(Theme.builder().color(Theme.Slot.ACCENT1, "#1F4E79").color(Theme.Slot.HYPERLINK, Color.rgb(1, 2, 3))
                    .majorFont("Georgia").minorFont("Verdana").build());
        }, wb -> {
            Theme t = wb.theme();
            // The hex text given for ACCENT1 reads back as the same RGB colour; DARK1 and LIGHT1,
            // never set, read back as black and white.
            assertEquals(Color.rgb(0x1F, 0x4E, 0x79), t.rgb(Theme.Slot.ACCENT1));
            assertEquals(Color.rgb(1, 2, 3), t.rgb(Theme.Slot.HYPERLINK));
            assertEquals(Color.BLACK, t.rgb(Theme.Slot.DARK1));
            assertEquals(Color.WHITE, t.rgb(Theme.Slot.LIGHT1));
            assertEquals("Georgia", t.majorFont());
            assertEquals("Verdana", t.minorFont());
        });
        try (Workbook wb = Workbook.create()) {
            // An empty builder still yields a theme, whose slots the next step copies.
            wb.setTheme(Theme.builder().build());
            Theme t = wb.theme();
            // toBuilder keeps the other slots, so ACCENT6 is unchanged; color returns the text as
            // given, here without a leading #.
            wb.setTheme(t.toBuilder().color(Theme.Slot.DARK2, "112233").minorFont("Arial").build());
            assertEquals("112233", wb.theme().color(Theme.Slot.DARK2));
            assertEquals(t.color(Theme.Slot.ACCENT6), wb.theme().color(Theme.Slot.ACCENT6));
            assertEquals("Arial", wb.theme().minorFont());
            // A two-digit colour is refused.
            assertThrows(AxyraException.class, () -> wb.setTheme(Theme.builder().color(Theme.Slot.LIGHT2, "#12").build()));
        }
    }

    // ---- Rich text and content flags ----

    @Test
    void richTextRunsSurviveAndAreFlagged() {
        // Three runs: two with formatting and the last plain.
        RichText rt = RichText.builder().run("Warning: ", RichText.run().bold().color(Color.RED))
                .run(" all ", RichText.run().italic().underline().strike().fontName("Arial").fontSize(14)).run("done").build();
        bothWays(wb -> {
            wb.sheet(0).cell(0, 0).setRichText(rt);
            wb.sheet(0).cell(0, 0).setHyperlink("https://example.org");
            wb.sheet(0).cell(0, 1).setValue(CellValue.text("plain"));
            wb.sheet(0).cell(0, 1).setComment("me", "note");
        }, wb -> {
            Cell c = wb.sheet(0).cell(0, 0);
            // The cell value is the runs joined, which puts two spaces between "Warning:" and
            // "all".
            assertEquals(CellValue.text("Warning:  all done"), c.value());
            assertEquals(3, c.richRunCount());
            RichText back = c.richText();
            // Properties a run never set read back as null or false.
            assertEquals(new RichText.RunInfo("Warning: ", null, null, true, false, false, false, Color.RED), back.run(0));
            assertEquals(new RichText.RunInfo(" all ", "Arial", 14.0, false, true, true, true, null), back.run(1));
            assertEquals(new RichText.RunInfo("done", null, null, false, false, false, false, null), back.run(2));
            // A plain text cell has no rich text.
            assertNull(wb.sheet(0).cell(0, 1).richText());
            assertEquals(0, wb.sheet(0).cell(0, 1).richRunCount());
            // One flag byte per cell of A1:C1; the empty C1 gives 0.
            assertArrayEquals(new byte[]{0x06, 0x01, 0}, wb.sheet(0).range(0, 0, 0, 2).contentFlags());
        });
    }

    // ---- Custom table styles ----

    @Test
    void customTableStylesReadBackAndAreSaved() {
        // The read-back must equal this exact text, so key order and layout must survive a save.
        String json = "[{\"name\":\"Zebra\",\"pivot\":false,\"table\":true,\"elements\":["
                + "{\"type\":\"headerRow\",\"style\":{\"bold\":true,\"fillPattern\":\"solid\",\"fillFg\":{\"rgb\":\"#FF1F4E79\"}}},"
                + "{\"type\":\"firstRowStripe\",\"size\":2,\"style\":{\"borderBottom\":{\"style\":\"thin\",\"color\":{\"theme\":4}}}},"
                + "{\"type\":\"wholeTable\"}]}]";
        bothWays(wb -> {
            // With no custom styles, an empty JSON array reads back.
            assertEquals("[]", wb.customTableStyles());
            wb.setCustomTableStyles(json);
        }, wb -> assertEquals(json, wb.customTableStyles()));
        try (Workbook wb = Workbook.create()) {
            wb.setCustomTableStyles(json);
            // An unknown element type, or an object where a list is needed, throws.
            assertThrows(AxyraException.class,
                    () -> wb.setCustomTableStyles("[{\"name\":\"X\",\"elements\":[{\"type\":\"sideways\"}]}]"));
            assertThrows(AxyraException.class, () -> wb.setCustomTableStyles("{\"name\":\"X\"}"));
            assertEquals(json, wb.customTableStyles(), "a refused list changes nothing");
        }
    }

    // ---- Formats, typed input, functions ----

    @Test
    void numbersFormatWithAndWithoutALocale() {
        // Without a locale the comma groups thousands and the point marks decimals; de-DE swaps
        // the two.
        assertEquals("1,234.50", Formats.format(1234.5, "#,##0.00"));
        assertEquals("2024-03-05", Formats.format(45356, "yyyy-mm-dd"));
        assertEquals("1.234,50", Formats.format(1234.5, "#,##0.00", "de-DE"));
    }

    @Test
    void typedInputParsesToTheRightKinds() {
        Function<String, ParsedValue> p = Formats::parse;
        // Each ParsedValue holds a kind, a number and a text; a percent is divided by 100, so 12%
        // is 0.12.
        assertEquals(new ParsedValue(ParsedValue.Kind.NUMBER, 0.12, "12%"), p.apply("12%"));
        assertEquals(new ParsedValue(ParsedValue.Kind.NUMBER, 1234.5, "1,234.5"), p.apply("1,234.5"));
        assertEquals(new ParsedValue(ParsedValue.Kind.DATE, 45356, "2024-03-05"), p.apply("2024-03-05"));
        // The time of 12:00 adds half a day to the serial.
        assertEquals(45356.5, p.apply("3/5/2024 12:00").number());
        assertEquals(45356, p.apply("5-Mar-2024").number());
        assertTrue(p.apply("TRUE").booleanValue());
        assertEquals(ParsedValue.Kind.BOOL, p.apply("false").kind());
        // Formulas and text carry NaN as their number, and a formula keeps its text without the
        // equals sign.
        assertEquals(new ParsedValue(ParsedValue.Kind.FORMULA, Double.NaN, "A1"), p.apply("=A1"));
        assertEquals(new ParsedValue(ParsedValue.Kind.TEXT, Double.NaN, "hello world"), p.apply("hello world"));
        // Parentheses make a currency amount negative.
        assertEquals(-1000.0, p.apply("($1,000)").number());
        // A leading apostrophe forces text.
        assertEquals(ParsedValue.Kind.TEXT, p.apply("'123").kind());
        // Each of these fails as a number or date: a misplaced group separator, an impossible day,
        // 75 minutes, two decimal points, or a lone currency sign or minus.
        for (String text : new String[]{"1,23", "2024-02-30", "12:75", "1.2.3", "$", "-"}) {
            assertEquals(ParsedValue.Kind.TEXT, p.apply(text).kind(), text);
        }
    }

    @Test
    void functionCatalogueListsWhatTheEngineEvaluates() {
        String[] names = Functions.list();
        assertEquals(Functions.count(), names.length);
        // Names match without case, as "textjoin" shows.
        assertTrue(Functions.contains("SUM") && Functions.contains("textjoin") && Functions.contains("XLOOKUP"));
        assertFalse(Functions.contains("NOSUCHFUNCTION"));
        try (Workbook wb = Workbook.create()) {
            assertEquals(CellValue.text("a,b"), wb.evaluate("TEXTJOIN(\",\",TRUE,\"a\",\"b\")"));
            // MROUND rounds 7 to the nearest multiple of 3, which is 6.
            assertEquals(CellValue.number(6), wb.evaluate("MROUND(7,3)"));
        }
    }

    // ---- Data import ----

    record Item(String name, double price, boolean stock) {}

    @Test
    void importDataWritesAHeaderRowWithItsStyle() {
        // Two records; their components become the columns name, price and stock, in declaration
        // order.
        List<Item> items = List.of(new Item("pen", 1.5, true), new Item("ink", 7, false));
        bothWays(wb -> {
            Sheet s = wb.sheet(0);
            // The return is the number of rows written: a header plus two records makes 3, and
            // with headers off it is 2.
            assertEquals(3, s.importData(1, 1, items));
            // columns picks and orders the components, and columnLabels replaces their header text
            // one for one.
            assertEquals(3, s.importData(5, 0, items, ImportOptions.builder().columns("price", "name")
                    .columnLabels("Price", "Name").headerStyle(CellStyle.builder().bold().build()).build()));
            assertEquals(2, s.importData(10, 0, items, ImportOptions.builder().headers(false)
                    .headerStyle(CellStyle.builder().bold().build()).build()));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertArrayEquals(new CellValue[]{CellValue.text("name"), CellValue.text("price"), CellValue.text("stock")},
                    s.range(1, 1, 1, 3).values()[0]);
            assertArrayEquals(new CellValue[]{CellValue.text("pen"), CellValue.number(1.5), CellValue.bool(true)},
                    s.range(2, 1, 2, 3).values()[0]);
            // Without a header style, the default header row keeps style id 0.
            assertEquals(0, s.range(1, 1, 1, 1).styleIds()[0]);
            assertArrayEquals(new CellValue[]{CellValue.text("Price"), CellValue.text("Name")}, s.range(5, 0, 5, 1).values()[0]);
            assertTrue(s.cell(5, 1).style().bold());
            // The header style applies only to the header row, not to the data under it.
            assertFalse(s.cell(6, 0).style().bold());
            assertEquals(CellValue.text("ink"), s.cell(11, 0).value());
            assertFalse(s.cell(10, 0).style().bold(), "no header row, so no header style");
        });
        try (Workbook wb = Workbook.create()) {
            // Two columns with one label is a mismatch that throws.
            ImportOptions wrong = ImportOptions.builder().columns("name", "price").columnLabels("Only").build();
            assertThrows(AxyraException.class, () -> wb.sheet(0).importData(0, 0, items, wrong));
            // An unknown component name also throws.
            assertThrows(AxyraException.class, () -> wb.sheet(0).importData(0, 0, items,
                    ImportOptions.builder().columns("weight").build()));
            assertEquals(CellValue.blank(), wb.sheet(0).cell(0, 0).value(), "a refused import writes nothing");
        }
    }
}
