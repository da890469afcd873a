/*
 * Tests cover the sheet's table API from start to finish. A shared fill helper writes a header and
 * three data rows. Each test then creates tables over ranges, changes them through Sheet methods
 * keyed by table name, and checks the outcome through Sheet.tables() and cell values, and again
 * after saving and reopening where a file is written. A false return marks a refused change: an
 * unknown table or column, a range holding only the header, growth into a neighbouring table, or a
 * name already removed.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.Table;
import io.obrifen.axyra.sheets.content.TableStyleInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Excel tables: create, list, remove, resize, auto-expand, style, header and totals rows. */
class TableTest {

    /**
     * JUnit injects a fresh temporary directory for each test, so the saved files never collide
     * between tests.
     */
    @TempDir
    Path dir;

    /** Item / Qty / Price with three data rows in A1:C4. */
    private static void fill(Sheet s) {
        // Rows 0..3 and columns 0..2 (A1:C4): row 0 is the header, rows 1..3 hold data, so Qty
        // sums to 2+5+3 = 10 and the largest Price is 4.
        s.range(0, 0, 3, 2).setValues(new CellValue[][] {
            {CellValue.text("Item"), CellValue.text("Qty"), CellValue.text("Price")},
            {CellValue.text("a"), CellValue.number(2), CellValue.number(1.5)},
            {CellValue.text("b"), CellValue.number(5), CellValue.number(4)},
            {CellValue.text("c"), CellValue.number(3), CellValue.number(2.5)}});
    }

    @Test
    void tablesFromRangeAndFromNamedColumnsSurviveSaveAndOpen() {
        Path file = dir.resolve("tables.xlsx");
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            fill(s);
            // The range already has header text, so the table takes its column names from row 0.
            s.range(0, 0, 3, 2).createTable("Sales");
            // Rows 10..12 are empty, so the given names are written into header row 10; the second
            // "Key" is stored as "Key2", as the assertions below check.
            s.range(10, 0, 12, 1).createTable("Named", "Key", "Key");
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            Sheet s = wb.sheet(0);
            List<Table> tables = s.tables();
            assertEquals(2, tables.size());
            Table sales = tables.stream().filter(t -> t.name().equals("Sales")).findFirst().orElseThrow();
            assertEquals(List.of("Item", "Qty", "Price"), sales.columns());
            // Bounds are zero-based and inclusive, matching the range the table was created from,
            // and they survive the save.
            assertEquals(List.of(0, 0, 3, 2), List.of(sales.firstRow(), sales.firstColumn(), sales.lastRow(),
                sales.lastColumn()));
            // A table created without a style carries TableStyleInfo.defaults().
            assertEquals(TableStyleInfo.defaults(), sales.style());
            // Repeated names are made unique in the header cells.
            Table named = tables.stream().filter(t -> t.name().equals("Named")).findFirst().orElseThrow();
            assertEquals(List.of("Key", "Key2"), named.columns());
            assertEquals(CellValue.text("Key2"), s.cell(10, 1).value());
        }
    }

    @Test
    void removeConvertResizeAndAutoExpand() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            fill(s);
            // T covers A1:B4 (Item and Qty), leaving the Price column just outside it.
            s.range(0, 0, 3, 1).createTable("T");
            // Text just below grows a row, text just right a column (named by header text).
            assertTrue(s.autoExpandTables(4, 1, "9"));
            // Cell (0,2) sits directly right of last column 1 on the header row, so the new column
            // takes the header text "Price" as its name.
            assertTrue(s.autoExpandTables(0, 2, "Price"));
            // Cell (7,7) touches no table edge, so nothing grows and the call returns false.
            assertFalse(s.autoExpandTables(7, 7, "x"));
            Table t = s.tables().get(0);
            assertEquals(4, t.lastRow());
            assertEquals(List.of("Item", "Qty", "Price"), t.columns());
            // Shrinking to columns 0..1 drops the Price column from the table's column list.
            assertTrue(s.resizeTable("T", s.range(0, 0, 2, 1)));
            assertEquals(List.of("Item", "Qty"), s.tables().get(0).columns());
            // A range holding only header row 0 leaves no data rows and is refused.
            assertFalse(s.resizeTable("T", s.range(0, 0, 0, 1)));
            // R occupies columns 2..3, directly right of T, which now spans columns 0..1.
            s.range(0, 2, 2, 3).createTable("R");
            // Cell (1,2) is next to T's right edge but already inside R, so T may not grow over
            // it.
            assertFalse(s.autoExpandTables(1, 2, "x"), "no growing over a neighbour");
            assertTrue(s.removeTable("R"));
            // Converting removes the table definition but keeps the cell contents, as the check on
            // row 2 shows.
            assertTrue(s.convertTableToRange("T"));
            assertTrue(s.tables().isEmpty());
            assertEquals(CellValue.text("b"), s.cell(2, 0).value());
            s.range(0, 0, 3, 2).createTable("U");
            // Names match case-insensitively, so "u" removes U; the second call then finds
            // nothing.
            assertTrue(s.removeTable("u"));
            assertFalse(s.removeTable("U"));
        }
    }

    @Test
    void styleHeaderRowAndTotalsRowWithSubtotalFormulas() {
        Path file = dir.resolve("totals.xlsx");
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            fill(s);
            s.range(0, 0, 3, 2).createTable("T");
            // The same five values are compared again after reopening, showing the style survives
            // the save.
            TableStyleInfo style = new TableStyleInfo("TableStyleLight9", true, true, false, true);
            assertTrue(s.setTableStyle("T", style));
            // The totals row goes directly below the last data row 3, so totals cells are in row
            // 4.
            assertTrue(s.setTableTotalsRow("T", true));
            assertTrue(s.setTableColumnTotals("T", "Item", TotalsRowFunction.NONE, "Total", null));
            // Qty total: 2+5+3 = 10.
            assertTrue(s.setTableColumnTotals("T", "Qty", TotalsRowFunction.SUM));
            // The custom formula gives MAX(1.5,4,2.5)*2 = 8.
            assertTrue(s.setTableColumnTotals("T", "Price", TotalsRowFunction.CUSTOM, null, "=MAX(C2:C4)*2"));
            assertFalse(s.setTableColumnTotals("T", "Missing", TotalsRowFunction.SUM));
            assertEquals(CellValue.text("Total"), s.cell(4, 0).value());
            assertEquals(CellValue.number(10), s.cell(4, 1).value());
            assertEquals(CellValue.number(8), s.cell(4, 2).value());
            // Changing Qty in row 2 from 5 to 15 makes the sum 2+15+3 = 20 once recalculated.
            s.cell(2, 1).setValue(CellValue.number(15));
            wb.recalculate();
            assertEquals(CellValue.number(20), s.cell(4, 1).value());
            // Switching the function re-evaluates at once: 20/3 is read without another
            // recalculate.
            assertTrue(s.setTableColumnTotals("T", "Qty", TotalsRowFunction.AVERAGE));
            assertEquals(CellValue.number(20 / 3.0), s.cell(4, 1).value());
            // Dropping the header moves firstRow to 1 and blanks the old header cells, while the
            // totals stay in row 4.
            assertTrue(s.setTableHeaderRow("T", false));
            Table t = s.tables().get(0);
            assertEquals(0, t.headerRowCount());
            assertEquals(1, t.firstRow());
            assertEquals(CellValue.blank(), s.cell(0, 0).value());
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            Sheet s = wb.sheet(0);
            // Saved header-less: the totals still evaluate.
            s.cell(2, 1).setValue(CellValue.number(6));
            wb.recalculate();
            assertEquals(CellValue.number(11 / 3.0), s.cell(4, 1).value());
            // Restoring the header returns firstRow to 0 and rewrites the column names into row 0.
            assertTrue(s.setTableHeaderRow("T", true));
            Table t = s.tables().get(0);
            assertEquals(new TableStyleInfo("TableStyleLight9", true, true, false, true), t.style());
            assertEquals(List.of(0, 4, 1), List.of(t.firstRow(), t.lastRow(), t.headerRowCount()));
            assertEquals(CellValue.text("Qty"), s.cell(0, 1).value());
            // The totals function is reported as a lowercase string, here "average".
            assertEquals("average", t.tableColumns().get(1).totalsRowFunction());
            assertEquals("Total", t.tableColumns().get(0).totalsRowLabel());
            assertTrue(t.totalsRowShown());
            // Hiding the totals row pulls lastRow back to 3 and removes the totals formula from
            // row 4.
            assertTrue(s.setTableTotalsRow("T", false));
            assertFalse(s.tables().get(0).totalsRowShown());
            assertEquals(3, s.tables().get(0).lastRow());
            assertNull(s.cell(4, 1).formula());
        }
    }
}
