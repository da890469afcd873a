/*
 * Checks sheet layout operations on Workbook and Sheet. Most tests change an in-memory sheet,
 * check it, then save and reopen it with reopen to check that the same state was written. The
 * areas covered are row and column insertion and deletion with their effect on formulas, merges,
 * widths, tables and validations; sizes and hidden flags; sheet defaults; freeze and split panes;
 * merging and the used range; view settings; headers and footers; page breaks and page setup;
 * outline groups; and auto-fit. The helpers boxes and column turn ranges into comparable arrays
 * and fill a column with the numbers 1 to n.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.Table;
import io.obrifen.axyra.sheets.content.Validation;
import io.obrifen.axyra.sheets.style.Color;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sheet layout jobs: rows and columns, panes, merges, view, headers, page setup, outline, auto-fit. */
class LayoutTest {

    /**
     * JUnit gives each test its own temporary directory for the files written by reopen.
     */
    @TempDir
    Path dir;
    /**
     * Counter that gives each reopen a new file name (layout0.xlsx, layout1.xlsx, ...), so a later
     * reopen in the same test never writes over a file an earlier one opened.
     */
    private int files;

    /** Saves the workbook and opens the file again. */
    private Workbook reopen(Workbook wb) {
        // The caller must close the returned workbook; wb itself stays open and can be changed
        // further.
        Path file = dir.resolve("layout" + files++ + ".xlsx");
        wb.save(file);
        return Workbook.open(file);
    }

    private static int[][] boxes(List<Range> ranges) {
        // Each range becomes {firstRow, firstColumn, lastRow, lastColumn}, all zero-based; for
        // example, C7:D8 becomes {6, 2, 7, 3}.
        return ranges.stream().map(r -> new int[]{r.firstRow(), r.firstColumn(), r.lastRow(), r.lastColumn()})
            .toArray(int[][]::new);
    }

    private static void column(Sheet s, int col, int rows) {
        // Row r gets the value r + 1, so cell A(k) holds k; for example, A3 holds 3.
        for (int r = 0; r < rows; r++) {
            s.cell(r, col).setValue(CellValue.number(r + 1));
        }
    }

    // ---- Rows and columns ----

    @Test
    void insertAndDeleteRowsMoveFormulasAndMerges() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            column(s, 0, 10);
            // Inserting 2 rows at index 1 pushes everything from row 2 down by two. A3 becomes A5,
            // A6 becomes A8, and SUM(A1:A8) grows to A1:A10 because A1 is above the insertion. The
            // value stays 3 + 6 + 36 = 45, and the merge C7:D8 moves to rows 8 and 9.
            s.cell(9, 1).setFormula("A3+A6+SUM(A1:A8)");
            s.range("C7:D8").merge();
            s.insertRows(1, 2);
            assertEquals("A5+A8+SUM(A1:A10)", s.cell(11, 1).formula());
            assertEquals(CellValue.number(45), s.cell(11, 1).value());
            assertArrayEquals(new int[][]{{8, 2, 9, 3}}, boxes(s.mergedRegions()));
            // Rows inserted past the data (row 40) leave the used range at rows 0 to 11 and
            // columns 0 to 1.
            s.insertRows(40, 3);
            assertArrayEquals(new int[]{0, 0, 11, 1}, new int[]{s.usedRange().firstRow(), s.usedRange().firstColumn(),
                s.usedRange().lastRow(), s.usedRange().lastColumn()});
            // Rows 5 and 6 go: A8 moves up to A6, the reference to A5 is lost, the sum shrinks.
            s.deleteRows(4, 2);
            assertEquals("#REF!+A6+SUM(A1:A8)", s.cell(9, 1).formula());
            assertEquals(CellValue.error(4), s.cell(9, 1).value());
            // Rows 4 and 5 held the values 3 and 4, so after they go row 4 holds 5. The merge
            // moves up two rows to rows 6 and 7.
            assertEquals(CellValue.number(5), s.cell(4, 0).value());
            assertArrayEquals(new int[][]{{6, 2, 7, 3}}, boxes(s.mergedRegions()));
            // Deleting the merge's first row shrinks the merge to the single row 6 instead of
            // removing it.
            s.deleteRows(6, 1);
            assertArrayEquals(new int[][]{{6, 2, 6, 3}}, boxes(s.mergedRegions()));
            try (Workbook back = reopen(wb)) {
                // Deleting row 6 moved the formula cell up to row 8, and the sum shrank again, to
                // A1:A7, because row 7 lay inside it.
                assertEquals("#REF!+A6+SUM(A1:A7)", back.sheet(0).cell(8, 1).formula());
                assertArrayEquals(new int[][]{{6, 2, 6, 3}}, boxes(back.sheet(0).mergedRegions()));
            }
        }
    }

    @Test
    void insertAndDeleteColumnsMoveFormulasWidthsAndMerges() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            for (int c = 0; c < 5; c++) {
                s.cell(0, c).setValue(CellValue.number(c + 1));
            }
            // G1 sums A1, B1 and E1, which hold 1, 2 and 5. Inserting two columns at index 1
            // shifts B to D and E to G, and moves the formula to column 8, with the value 8
            // unchanged.
            s.cell(0, 6).setFormula("A1+B1+E1");
            s.range("B2:C2").merge();
            s.setColumnWidth(3, 20);
            s.insertColumns(1, 2);
            assertEquals("A1+D1+G1", s.cell(0, 8).formula());
            assertEquals(CellValue.number(8), s.cell(0, 8).value());
            assertArrayEquals(new int[][]{{1, 3, 1, 4}}, boxes(s.mergedRegions()));
            // The width set on column 3 travels with the column to index 5; the newly inserted
            // column 3 has no custom width.
            assertEquals(20, s.columnWidth(5));
            assertFalse(s.isColumnWidthCustom(3));
            s.deleteColumns(0, 1);
            // Deleting column A turns its reference into #REF!, shifts D to C and G to F, and
            // moves the formula cell to column 7.
            assertEquals("#REF!+C1+F1", s.cell(0, 7).formula());
            assertEquals(CellValue.error(4), s.cell(0, 7).value());
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertEquals("#REF!+C1+F1", b.cell(0, 7).formula());
                // The width moves back from column 5 to column 4, and the merge from columns 3 and
                // 4 to columns 2 and 3.
                assertEquals(20, b.columnWidth(4));
                assertArrayEquals(new int[][]{{1, 2, 1, 3}}, boxes(b.mergedRegions()));
            }
        }
    }

    @Test
    void insertAndDeleteCarryTablesAndValidations() throws Exception {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            column(s, 0, 6);
            // The table starts at rows 2 to 5 and columns 0 to 1. After two rows are inserted at
            // the top, a column is inserted inside it and row 5 is deleted, it covers rows 4 to 6
            // and columns 0 to 2, with 3 columns.
            s.range("A3:B6").createTable("T", "K", "V");
            // D5:D6 ends up at rows 5 to 6 of column 4. F1:F2 moves to column G, and deleting
            // column 6 removes its whole range, which is why one validation remains.
            s.range("D5:D6").setValidation(Validation.wholeNumber("between", "1", "9"));
            s.range("F1:F2").setValidation(Validation.wholeNumber("between", "1", "9"));
            s.insertRows(0, 2);
            s.insertColumns(1, 1);
            s.deleteRows(5, 1);
            s.deleteColumns(6, 1);
            try (Workbook back = reopen(wb)) {
                for (Sheet x : List.of(s, back.sheet(0))) {
                    Table t = x.tables().get(0);
                    Validation v = x.validations().get(0);
                    assertEquals(List.of(4, 0, 6, 2, 3, 1, 5, 4, 6, 4), List.of(t.firstRow(), t.firstColumn(), t.lastRow(),
                        t.lastColumn(), t.columns().size(), x.validations().size(), v.firstRow(), v.firstColumn(),
                        v.lastRow(), v.lastColumn()));
                }
            }
            try (XSSFWorkbook x = new XSSFWorkbook(new ByteArrayInputStream(wb.saveBytes("xlsx")))) {
                // The table's autofilter reference in the saved XML follows the moved table: rows
                // 4 to 6 and columns 0 to 2 give A5:C7.
                assertEquals("A5:C7", x.getSheetAt(0).getTables().get(0).getCTTable().getAutoFilter().getRef());
            }
        }
    }

    @Test
    void rowHeightsColumnWidthsAndHiddenSurviveReopen() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            s.setRowHeight(2, 30.5);
            s.setColumnWidth(1, 20.3);
            s.setRowHidden(4, true);
            s.setColumnHidden(3, true);
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertEquals(30.5, b.rowHeight(2));
                assertTrue(b.isRowHeightCustom(2));
                // A row that was never sized reports the sheet's default height and no custom
                // flag; column 2 likewise has no custom width.
                assertEquals(b.defaultRowHeight(), b.rowHeight(7));
                assertFalse(b.isRowHeightCustom(7));
                assertEquals(20.3, b.columnWidth(1));
                assertTrue(b.isColumnWidthCustom(1));
                assertFalse(b.isColumnWidthCustom(2));
                assertTrue(b.isRowHidden(4));
                assertFalse(b.isRowHidden(5));
                assertTrue(b.isColumnHidden(3));
                assertFalse(b.isColumnHidden(2));
            }
        }
    }

    @Test
    void sheetFormatDefaultsAreSetOneByOne() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // A new sheet reports a base column width of 8.
            assertEquals(8, s.baseColumnWidth());
            s.setDefaultRowHeight(18);
            // Setting the default row height does not set the custom-height flag on its own; that
            // flag is set separately below.
            assertFalse(s.isDefaultRowHeightCustom());
            s.setDefaultColumnWidth(12.5);
            // Changing the default column width leaves the base column width at 8.
            assertEquals(8, s.baseColumnWidth());
            s.setBaseColumnWidth(10);
            s.setDefaultRowHeightCustom(true);
            s.setDyDescent(0.25);
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertEquals(18, b.defaultRowHeight());
                assertTrue(b.isDefaultRowHeightCustom());
                assertEquals(12.5, b.defaultColumnWidth());
                assertEquals(10, b.baseColumnWidth());
                assertEquals(0.25, b.dyDescent());
                // Row 3 and column 3 have no size of their own, so after reopening they report the
                // sheet defaults, 18 and 12.5.
                assertEquals(18, b.rowHeight(3));
                assertEquals(12.5, b.columnWidth(3));
            }
        }
    }

    // ---- Panes, merges ----

    @Test
    void freezeAndSplitPanes() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // A freeze at row 2, column 1 reads back as such, with no split; unfreeze clears both
            // values to 0.
            s.freezePanes(2, 1);
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertEquals(2, b.freezeRow());
                assertEquals(1, b.freezeColumn());
                assertEquals(0, b.splitRow());
                b.unfreeze();
                assertEquals(0, b.freezeRow());
                assertEquals(0, b.freezeColumn());
            }
            // The row and column sizes in front of the split are changed first; the split still
            // reads back as row 3, column 2.
            s.setRowHeight(1, 40);
            s.setColumnWidth(0, 30);
            s.splitPanes(3, 2);
            // Splitting the panes clears the earlier freeze.
            assertEquals(0, s.freezeRow());
            try (Workbook back = reopen(wb)) {
                assertEquals(3, back.sheet(0).splitRow());
                assertEquals(2, back.sheet(0).splitColumn());
            }
            // A split with row 0 has only a column part: the row reads back as 0 and the column as
            // 4.
            s.splitPanes(0, 4);
            assertEquals(0, s.splitRow());
            assertEquals(4, s.splitColumn());
        }
    }

    @Test
    void mergeUnmergeAutoMergeAndUsedRange() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // An empty sheet has no used range and returns null.
            assertNull(s.usedRange());
            s.range("A1:B2").merge();
            s.range("D1:D6").setValues(new CellValue[][]{{CellValue.text("x")}, {CellValue.text("x")},
                {CellValue.number(1)}, {CellValue.blank()}, {CellValue.blank()}, {CellValue.text("x")}});
            // In D1:D6 only D1:D2, two equal texts next to each other, become a region; the
            // returned 1 matches that single region. The two blanks at D4:D5 stay unmerged with
            // the false argument.
            assertEquals(1, s.range("D1:D6").autoMerge(false));
            // B2:C3 overlaps the existing merge A1:B2, so it is rejected.
            assertThrows(AxyraException.class, () -> s.range("B2:C3").merge());
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertArrayEquals(new int[][]{{0, 0, 1, 1}, {0, 3, 1, 3}}, boxes(b.mergedRegions()));
                // B2 is inside A1:B2 but is not its top-left cell; unmerging through it still
                // removes the whole region.
                b.range("B2").unmerge();
                assertArrayEquals(new int[][]{{0, 3, 1, 3}}, boxes(b.mergedRegions()));
                Range used = b.usedRange();
                // The unmerged A1:B2 cells hold no values, so the used range is only column D,
                // rows 0 to 5.
                assertArrayEquals(new int[]{0, 3, 5, 3}, new int[]{used.firstRow(), used.firstColumn(),
                    used.lastRow(), used.lastColumn()});
            }
        }
    }

    // ---- View, headers and footers ----

    @Test
    void viewSettingsSurviveReopen() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            s.setTabColor(Color.indexed(10));
            assertEquals(Color.indexed(10), s.tabColor());
            s.setShowGridlines(false);
            s.setShowRowColHeaders(false);
            s.setRightToLeft(true);
            s.setZoom(150);
            // The theme colour replaces the indexed colour set above; its index and tint must both
            // survive the reopen.
            s.setTabColor(Color.theme(4, -0.25));
            // A zoom of 500 is rejected, while 150 is accepted.
            assertThrows(AxyraException.class, () -> s.setZoom(500));
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertFalse(b.showGridlines());
                assertFalse(b.showRowColHeaders());
                assertTrue(b.rightToLeft());
                assertEquals(150, b.zoom());
                Color tab = b.tabColor();
                assertTrue(tab.isTheme());
                assertEquals(4, tab.themeIndex());
                assertEquals(-0.25, tab.tint());
                b.setTabColor(Color.parse("#FF336699"));
                assertEquals(Color.parse("#FF336699"), b.tabColor());
                // Setting null clears the tab colour, which then reads back as null.
                b.setTabColor(null);
                assertNull(b.tabColor());
            }
        }
    }

    @Test
    void headersAndFootersWithTheirSwitches() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            assertNull(s.header());
            // Header and footer strings are stored as given, control codes such as &L, &C, &P and
            // &R included.
            s.setHeader("&LLeft&CPage &P");
            s.setFooter("&RFoot");
            s.setFirstHeader("First");
            s.setFirstFooter("First foot");
            s.setEvenHeader("Even");
            s.setEvenFooter("Even foot");
            s.setDifferentFirst(true);
            s.setDifferentOddEven(true);
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertEquals("&LLeft&CPage &P", b.header());
                assertEquals("&RFoot", b.footer());
                assertEquals("First", b.firstHeader());
                assertEquals("First foot", b.firstFooter());
                assertEquals("Even", b.evenHeader());
                assertEquals("Even foot", b.evenFooter());
                assertTrue(b.differentFirst());
                assertTrue(b.differentOddEven());
                // Clearing the even header leaves the even footer untouched.
                b.setEvenHeader(null);
                assertNull(b.evenHeader());
                assertEquals("Even foot", b.evenFooter());
            }
        }
    }

    // ---- Printing ----

    @Test
    void manualPageBreaks() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // Break positions are zero-based indexes and read back in the order they were added.
            s.addRowPageBreak(9);
            s.addRowPageBreak(19);
            s.addColumnPageBreak(3);
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertArrayEquals(new int[]{9, 19}, b.rowPageBreaks());
                assertArrayEquals(new int[]{3}, b.columnPageBreaks());
                b.clearPageBreaks();
                assertArrayEquals(new int[0], b.rowPageBreaks());
                assertArrayEquals(new int[0], b.columnPageBreaks());
            }
        }
    }

    @Test
    void pageSetupSurvivesReopen() {
        try (Workbook wb = Workbook.create()) {
            // A sheet name containing an apostrophe and a comma; the print area and titles set
            // below must still read back without a sheet prefix.
            wb.renameSheet(0, "O'Brien, Ltd");
            Sheet s = wb.sheet(0);
            // Defaults of a new sheet: portrait, scale 100, paper size 1 and no page setup.
            assertFalse(s.isLandscape());
            assertEquals(100, s.pageScale());
            assertEquals(1, s.paperSize());
            assertFalse(s.hasPageSetup());
            s.setLandscape(true);
            s.setPrintArea("A1:C5");
            s.setPrintTitleRows("$1:$2");
            s.setPrintTitleColumns("$A:$B");
            s.setPrintGridlines(true);
            s.setPrintHeadings(true);
            s.setPrintVerticallyCentered(true);
            s.setPrintHorizontallyCentered(true);
            s.fitToPage(1, 2);
            s.setPageScale(80);
            s.setPaperSize(9);
            s.setPageMargins(new PageMargins(0.5, 0.6, 1, 1.1, 0.2, 0.25));
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertTrue(b.hasPageSetup());
                assertTrue(b.isLandscape());
                assertEquals("A1:C5", b.printArea());
                assertEquals("$1:$2", b.printTitleRows());
                assertEquals("$A:$B", b.printTitleColumns());
                assertTrue(b.printGridlines());
                assertTrue(b.printHeadings());
                assertTrue(b.printHorizontallyCentered());
                assertTrue(b.printVerticallyCentered());
                assertTrue(b.isFitToPage());
                assertEquals(1, b.fitToWidth());
                assertEquals(2, b.fitToHeight());
                assertEquals(80, b.pageScale());
                assertEquals(9, b.paperSize());
                assertTrue(b.isPaperSizeDeclared());
                assertEquals(new PageMargins(0.5, 0.6, 1, 1.1, 0.2, 0.25), b.pageMargins());
                // Once cleared, the paper size is no longer declared and falls back to 1.
                b.clearPaperSize();
                assertFalse(b.isPaperSizeDeclared());
                assertEquals(1, b.paperSize());
                // Clearing the print area and the title rows leaves the title columns in place.
                b.setPrintArea(null);
                b.setPrintTitleRows(null);
                assertNull(b.printArea());
                assertNull(b.printTitleRows());
                assertEquals("$A:$B", b.printTitleColumns());
            }
        }
    }

    // ---- Outline, auto-fit ----

    @Test
    void outlineLevelsAndCollapsedGroups() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // Grouping rows 1 to 4 puts them at level 1, and rows 2 to 3 are then raised to level
            // 2. Level 8 is rejected, and rows outside every group, such as 5 and 100, read as
            // level 0.
            s.groupRows(1, 4);
            s.setRowsOutlineLevel(2, 3, 2);
            s.groupColumns(1, 2);
            s.setRowGroupCollapsed(1, 4, true);
            s.setColumnGroupCollapsed(1, 2, true);
            assertThrows(AxyraException.class, () -> s.setRowsOutlineLevel(1, 1, 8));
            try (Workbook back = reopen(wb)) {
                Sheet b = back.sheet(0);
                assertEquals(1, b.rowOutlineLevel(1));
                assertEquals(2, b.rowOutlineLevel(3));
                assertEquals(0, b.rowOutlineLevel(5));
                assertEquals(0, b.rowOutlineLevel(100));
                // Collapsing a group hides every row or column in it, and nothing past its end.
                assertTrue(b.isRowHidden(1) && b.isRowHidden(4));
                assertFalse(b.isRowHidden(5));
                assertTrue(b.isColumnHidden(1) && b.isColumnHidden(2));
                assertFalse(b.isColumnHidden(3));
                b.setRowGroupCollapsed(1, 4, false);
                b.setColumnGroupCollapsed(1, 2, false);
                // Expanding the groups and setting their level to 0 unhides the rows and columns
                // and clears their levels.
                b.setRowsOutlineLevel(1, 4, 0);
                assertFalse(b.isRowHidden(2));
                assertFalse(b.isColumnHidden(1));
                assertEquals(0, b.rowOutlineLevel(3));
            }
        }
    }

    @Test
    void autoFitFollowsTheDisplayedText() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            s.cell(0, 0).setValue(CellValue.text("short"));
            s.cell(0, 1).setValue(CellValue.text("a much, much longer text than the other"));
            s.cell(1, 2).setValue(CellValue.number(12345));
            // The formula's result is 60 "w" characters, so column 2 must end up wider than column
            // 1: auto-fit measures the displayed result, not the formula text or the short number.
            s.cell(2, 2).setFormula("REPT(\"w\",60)");
            s.autoFitColumn(0);
            s.autoFitColumn(1);
            s.autoFitColumn(2);
            assertTrue(s.columnWidth(1) > s.columnWidth(0));
            assertTrue(s.columnWidth(2) > s.columnWidth(1));
            // An auto-fitted column width counts as custom.
            assertTrue(s.isColumnWidthCustom(0));
            s.cell(3, 0).setValue(CellValue.text("one\ntwo\nthree"));
            s.autoFitRow(3);
            // Three lines of text need at least three default row heights; an auto-fitted row
            // height is not flagged as custom.
            assertTrue(s.rowHeight(3) >= 3 * s.defaultRowHeight());
            assertFalse(s.isRowHeightCustom(3));
            // A manual height of 60 is replaced by the default height when the row is auto-fitted,
            // because the row holds only one line, and the custom flag is cleared.
            s.setRowHeight(0, 60);
            s.autoFitRow(0);
            assertEquals(s.defaultRowHeight(), s.rowHeight(0));
            assertFalse(s.isRowHeightCustom(0));
            try (Workbook back = reopen(wb)) {
                assertEquals(s.columnWidth(1), back.sheet(0).columnWidth(1));
                assertEquals(s.rowHeight(3), back.sheet(0).rowHeight(3));
            }
        }
    }
}
