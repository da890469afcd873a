/*
 * Tests the sheet's data tools against values written and read as compact text: put fills a block
 * from an "a,b;c,d" string and get renders a range back in the same form. reopen and hidden push a
 * workbook through xlsx bytes, so hidden rows, styles, outlines, filters and scenarios are checked
 * as a saved file keeps them. Each test makes its own workbook in try-with-resources, so no state
 * is shared between tests. Positions passed to cell, find and copyTo are zero-based (row, column),
 * while range strings use A1 notation.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.style.CellStyle;
import io.obrifen.axyra.sheets.style.Color;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Data tools: sort, find/replace, fill, filters, subtotals, consolidate, what-if, tracing, formula text. */
class DataToolTest {

    // ---- Helpers ----

    /** Writes "a,b;c,d" from (r, c): numbers stay numbers, "=..." are formulas, "_" is left blank. */
    static void put(Sheet s, int r, int c, String rows) {
        // The limit of -1 keeps trailing empty pieces, so "x;" gives two rows and "a," gives two
        // cells instead of dropping the last one.
        String[] lines = rows.split(";", -1);
        for (int i = 0; i < lines.length; i++) {
            String[] cells = lines[i].split(",", -1);
            for (int j = 0; j < cells.length; j++) {
                String v = cells[j];
                // The text keeps its leading "=" when passed to setFormula; formula() reads it
                // back without the sign, as in "B3*10".
                if (v.startsWith("=")) {
                    s.cell(r + i, c + j).setFormula(v);
                } else if (!v.equals("_")) {
                    // Only plain decimals such as 5, -3 or 2.5 become numbers, and only the exact
                    // words TRUE and FALSE become booleans; anything else, including "1e3" or
                    // "true", is stored as text.
                    s.cell(r + i, c + j).setValue(v.matches("-?\\d+(\\.\\d+)?") ? CellValue.number(Double.parseDouble(v))
                            : v.matches("TRUE|FALSE") ? CellValue.bool(v.equals("TRUE")) : CellValue.text(v));
                }
            }
        }
    }

    /** The range's values as "a,b;c,d" (whole numbers without ".0", blanks empty). */
    static String get(Sheet s, String a1) {
        StringBuilder sb = new StringBuilder();
        for (CellValue[] row : s.range(a1).values()) {
            sb.append(sb.length() > 0 ? ";" : "");
            for (int j = 0; j < row.length; j++) {
                // Whole numbers print through a long cast, so 20.0 shows as "20" while 3.5 stays
                // "3.5"; blanks print as nothing, so a blank at a row end leaves a trailing comma,
                // as in "7,0,".
                sb.append(j > 0 ? "," : "").append(row[j] instanceof CellValue.Number n
                        ? (n.value() == Math.rint(n.value()) ? String.valueOf((long) n.value()) : String.valueOf(n.value()))
                        : row[j] instanceof CellValue.Text t ? t.value() : row[j] instanceof CellValue.Bool b
                        ? (b.value() ? "TRUE" : "FALSE") : row[j] instanceof CellValue.Blank ? "" : row[j].toString());
            }
        }
        return sb.toString();
    }

    /** The workbook saved and opened again, as a user reads a saved file. */
    static Workbook reopen(Workbook wb) {
        // A test that goes through saved bytes sees only what the file format keeps, not the live
        // objects.
        return Workbook.openBytes(wb.saveBytes("xlsx"), "xlsx");
    }

    /** The rows (of the first 20) hidden on the first sheet once saved and opened again. */
    static Set<Integer> hidden(Workbook wb) {
        // The reopened copy is closed here; the result holds zero-based row numbers, and rows from
        // 20 on are never looked at.
        try (Workbook again = reopen(wb)) {
            return IntStream.range(0, 20).filter(again.sheet(0)::isRowHidden).boxed().collect(Collectors.toSet());
        }
    }

    // ---- Sort ----

    @Test
    void sortsByKeysAndCustomListWithFormulasOnTheirRow() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // Column A mixes text, a blank, a boolean and a number; each C formula reads B of its
            // own row, so its value shows whether it moved with that row.
            put(s, 0, 0, "b,1,=B1*10;a,2,=B2*10;b,3,=B3*10;a,1,=B4*10;_,5,=B5*10;FALSE,0,_;Z,0,_;7,0,_");
            // Ascending by A then descending by B puts the number 7 first, then text ignoring case
            // (a, b, Z), then FALSE, with the blank last; the two a rows come out 2 before 1 by
            // the second key.
            s.range("A1:C8").sort(SortKey.asc(0), SortKey.desc(1));
            assertEquals("7,0,;a,2,20;a,1,10;b,3,30;b,1,10;Z,0,;FALSE,0,;,5,50", get(s, "A1:C8"));
            // The a,1 row moved from sheet row 4 to row 3, and its =B4*10 now reads B3*10, so
            // references are rewritten with the row.
            assertEquals("B3*10", s.cell(2, 2).formula());
            s.range("A1:C8").sort(SortKey.desc(0));
            // Descending reverses the type order too, FALSE before text before 7, but the blank
            // still sorts last.
            assertEquals("FALSE;Z;b;b;a;a;7;", get(s, "A1:A8"));
            s.range("A1:C8").sort(SortKey.customOrder(0, "b", "a"));
            // Listed values come first in list order; the unlisted 7, Z and FALSE follow in
            // ascending order, and the blank stays last.
            assertEquals("b;b;a;a;7;Z;FALSE;", get(s, "A1:A8"));
            put(s, 9, 0, "3,1,2;c,a,b");
            // Columns are sorted by the key row, so 3,1,2 becomes 1,2,3 and the letters below
            // travel with their columns.
            s.range("A10:C11").sortLeftToRight(SortKey.asc(0));
            assertEquals("1,2,3;a,b,c", get(s, "A10:C11"));
        }
    }

    @Test
    void colourSortFormatFindAndColourFilter() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 1, "head,0;x,1;y,2;z,3;w,4");
            CellStyle red = CellStyle.builder().fill(Color.RED).build();
            s.cell(2, 1).setStyle(red);
            s.cell(3, 1).setStyle(CellStyle.builder().fill(Color.YELLOW).build());
            s.cell(4, 1).setStyle(red);
            s.cell(4, 2).setStyle(CellStyle.builder().fontColor(Color.RED).build());
            // With the header row kept, yellow rows come first, then the red ones in their old
            // order (y before w), then the unfilled x.
            s.sortByColor(s.range("B1:C5"), 0, true, true, Color.YELLOW, Color.RED);
            assertEquals("head,0;z,3;y,2;w,4;x,1", get(s, "B1:C5"));
            // An empty search text with a format matches every cell of that format: after the sort
            // the red fills are at rows 2 and 3 of column B, returned as {row, column} pairs.
            assertArrayEquals(new int[][]{{2, 1}, {3, 1}}, s.find("", FindFormat.of().withFillColor(Color.RED)));
            // The search ignores case by default, so "W" finds "w".
            assertArrayEquals(new int[][]{{3, 1}}, s.find("W", FindFormat.of()));
            // The format narrows replaceAll as well: y has a red fill, so the yellow pass changes
            // nothing and the red pass changes one cell.
            assertEquals(0, s.replaceAll("y", "Y", FindFormat.of().withFillColor(Color.YELLOW)));
            assertEquals(1, s.replaceAll("y", "Y", FindFormat.of().withFillColor(Color.RED)));
            s.setAutoFilter(s.range("B1:C5"));
            // Filter column 0 is sheet column B; keeping red fills leaves y and w shown, and
            // applyAutoFilter returns that count, 2.
            s.setColumnColorFilter(0, true, Color.RED);
            assertEquals(2, s.applyAutoFilter());
            // Rows 1 (yellow z) and 4 (unfilled x) are hidden in the saved file, while the header
            // row stays shown.
            assertEquals(Set.of(1, 4), hidden(wb));
            // There is no header this time, and the key is column C by font colour: the 4 kept its
            // red font when its row moved, so w's row comes first and the others keep their order.
            s.sortByColor(s.range("B2:C5"), 1, false, false, Color.RED);
            assertEquals("w,4;z,3;Y,2;x,1", get(s, "B2:C5"));
        }
    }

    // ---- Find and replace, text to columns ----

    @Test
    void findAndReplaceModes() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "Apple pie;apple;APPLE;Banana;a1b2");
            // A plain find matches any cell containing the text in any case: Apple pie, apple and
            // APPLE.
            assertEquals(3, s.find("apple").length);
            // The flags are match case, whole cell and wildcards; matching case leaves only A2,
            // since "Apple pie" has a capital A.
            assertArrayEquals(new int[][]{{1, 0}}, s.find("apple", true, false, false));
            // Whole-cell matching drops "Apple pie" and keeps apple and APPLE.
            assertEquals(2, s.find("apple", false, true, false).length);
            // With wildcards on, b*a matches the whole of Banana, still without regard to case.
            assertArrayEquals(new int[][]{{3, 0}}, s.find("b*a", false, true, true));
            assertArrayEquals(new int[][]{{4, 0}}, s.findRegex("\\d"));
            assertThrows(AxyraException.class, () -> s.findRegex("(unclosed"));
            assertThrows(AxyraException.class, () -> s.replaceAllRegex("[", "x"));
            // Replacement ignores case too, so "Apple pie" becomes "pear pie".
            assertEquals(3, s.replaceAll("apple", "pear"));
            assertEquals(2, s.replaceAll("PEAR", "fig", false, true, false));
            // The count is of cells, not matches: a1b2 holds two matches, both swapped to give
            // 1a2b, yet counts once.
            assertEquals(1, s.replaceAllRegex("(\\w)(\\d)", "$2$1"));
            assertEquals("pear pie;fig;fig;Banana;1a2b", get(s, "A1:A5"));
        }
    }

    @Test
    void textToColumnsSplitsAtEveryDelimiter() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "a|b--c;1|2");
            // Each character of "|-" is a delimiter and every one splits, so "--" leaves an empty
            // field: a, b, empty, c. The result, 4, is the widest row, and the shorter 1|2 row
            // leaves its extra cells blank.
            assertEquals(4, s.textToColumns("A1:A2", "|-"));
            assertEquals("a,b,,c;1,2,,", get(s, "A1:D2"));
            put(s, 5, 0, "x--y");
            // This form takes a zero-based destination, row 7 and column 1 meaning B8, and true
            // merges the run "--" into one split, giving two fields.
            assertEquals(2, s.textToColumns("A6:A6", 7, 1, "-", true));
            assertEquals("x,y", get(s, "B8:C8"));
        }
    }

    // ---- Copy, shifts, fill, duplicates ----

    @Test
    void copyMovesFormulasAndPastesFormats() {
        try (Workbook wb = Workbook.create()) {
            Sheet one = wb.sheet(0);
            wb.createSheet("Two");
            put(one, 0, 0, "2,=A1*3");
            one.cell(0, 0).setStyle(CellStyle.builder().bold().build());
            // The destination is zero-based row 4, column 2, that is C5; the formula moves by the
            // same offset, so =A1*3 in B1 becomes C5*3 in D5 and reads the copied 2 as 6.
            one.range("A1:B1").copyTo(one, 4, 2);
            assertEquals("C5*3", one.cell(4, 3).formula());
            assertEquals("2,6", get(one, "C5:D5"));
            one.range("A1:B1").copyTo(wb.sheet(1), 1, 1);
            assertEquals("2,6", get(wb.sheet(1), "B2:C2"));
            // With "formats" only the style travels: A10 stays blank but is bold once saved and
            // read back.
            one.range("A1:A1").copyTo(one, 9, 0, "formats");
            assertEquals("", get(one, "A10"));
            try (Workbook again = reopen(wb)) {
                assertTrue(again.sheet(0).cell(9, 0).style().bold());
            }
            // a sheet of another workbook is refused, not pasted into this one's sheet of its index
            try (Workbook other = Workbook.create()) {
                assertThrows(IllegalArgumentException.class, () -> one.range("A1:B1").copyTo(other.sheet(0), 6, 0));
                assertEquals(",", get(one, "A7:B7"));
            }
        }
    }

    @Test
    void insertAndDeleteCellsShiftTheBandAndItsReferences() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // E1 refers to C1 and E2 sums A2:C2, so each shift can be checked in both the values
            // and the formula text.
            put(s, 0, 0, "1,2,3,_,=C1;4,5,6,_,=SUM(A2:C2)");
            // Inserting at A1 moves only row 1 right by one; E1's formula lands in F1 and follows
            // its target from C1 to D1, still showing 3.
            s.range("A1:A1").insertCells(Shift.RIGHT);
            assertEquals(",1,2,3,,3", get(s, "A1:F1"));
            assertEquals("D1", s.cell(0, 5).formula());
            // Deleting B2 pulls row 2 left; the summed range shrinks from A2:C2 to A2:B2, and the
            // value becomes 4 + 6 = 10.
            s.range("B2:B2").deleteCells(Shift.LEFT);
            assertEquals("4,6,,10", get(s, "A2:D2"));
            assertEquals("SUM(A2:B2)", s.cell(1, 3).formula());
            // Only columns A and B shift down, so the summed cells move to row 3; the formula cell
            // in column D stays put, but its range follows them.
            s.range("A1:B1").insertCells(Shift.DOWN);
            assertEquals("SUM(A3:B3)", s.cell(1, 3).formula());
            s.range("A1:B1").deleteCells(Shift.UP);
            assertEquals("SUM(A2:B2)", s.cell(1, 3).formula());
            // Deleting D1, the cell F1's formula points at, turns that reference into #REF!.
            s.range("D1:D1").deleteCells(Shift.UP);
            assertEquals("#REF!", s.cell(0, 5).formula());
        }
    }

    @Test
    void copiedAndShiftedArrayBlocksStayBlocks() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "1,2");
            // A2:B2 becomes one array block computing A1:B1*2, which shows 2,4.
            s.range("A2:B2").setArrayFormula("A1:B1*2");
            // After the copy to C3, inserting above A and deleting above C shift the two blocks a
            // row in opposite directions, so both end with data in row 2 and an array in row 3;
            // each must stay one block whose formula follows its data.
            s.range("A1:B2").copyTo(s, 2, 2);
            s.range("A1:B1").insertCells(Shift.DOWN);
            s.range("C1:D1").deleteCells(Shift.UP);
            try (Workbook back = reopen(wb)) {
                for (Sheet x : List.of(s, back.sheet(0))) {
                    assertEquals("1,2,1,2;2,4,2,4", get(x, "A2:D3"));
                    // spillRange reports the whole block from one of its cells, and the C block's
                    // formula now reads C2:D2, both live and after reopening.
                    assertEquals(List.of("A3:B3", "C3:D3", "C2:D2*2"), List.of(x.range("A3").spillRange(),
                        x.range("C3").spillRange(), x.cell(2, 2).formula()));
                }
            }
        }
    }

    @Test
    void autoFillSeriesAndCopies() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "1,Item 1,=A1*2,x;3,_,_,y");
            s.cell(0, 4).setDate(LocalDate.of(2024, 1, 30));
            // Two numbers set a step: 1 and 3 continue as 5, 7, 9.
            s.range("A1:A2").autoFill(s.range("A1:A5"));
            // A single text ending in a number counts up: Item 2, Item 3.
            s.range("B1").autoFill(s.range("B1:B3"));
            // The formula fills relatively, so C2 and C3 read A2*2 = 6 and A3*2 = 10.
            s.range("C1").autoFill(s.range("C1:C3"));
            // Text without a number repeats its pattern: x, y, x.
            s.range("D1:D2").autoFill(s.range("D1:D5"));
            // A date fills one day at a time; the cell holds the day number 45321, and the next
            // rows hold 45322 and 45323.
            s.range("E1").autoFill(s.range("E1:E3"));
            assertEquals("1,Item 1,2,x,45321;3,Item 2,6,y,45322;5,Item 3,10,x,45323;7,,,y,;9,,,x,", get(s, "A1:E5"));
            assertEquals("A3*2", s.cell(2, 2).formula());
            put(s, 7, 0, "2,4");
            s.range("A8:B8").autoFill(s.range("A8:D8"));
            assertEquals("2,4,6,8", get(s, "A8:D8"));
            // A target that does not contain the source is refused.
            assertThrows(IllegalArgumentException.class, () -> s.range("A1").autoFill(s.range("C10:D11")));
        }
    }

    @Test
    void removeDuplicatesByKeyColumnsOrAll() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "k,v;a,1;A,2;b,1;a,1;c,3");
            // This removal is keyed on column A with a header. A,2 repeats a,1 because case is
            // ignored and only the key counts, and the second a,1 goes too, so 2 rows are removed.
            // The kept rows close up, and the freed rows at the bottom are left blank.
            assertEquals(2, s.range("A1:B6").removeDuplicates(new int[]{0}, true));
            assertEquals("k,v;a,1;b,1;c,3;,;,", get(s, "A1:B6"));
            put(s, 7, 0, "x,1;x,2;x,1");
            // An empty key list compares whole rows with no header, so only the second x,1 counts
            // as a repeat.
            assertEquals(1, s.range("A8:B10").removeDuplicates(new int[0], false));
            assertEquals("x,1;x,2;,", get(s, "A8:B10"));
        }
    }

    // ---- Filters ----

    @Test
    void autoFilterCriteriaHideRowsAndAreSaved() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "name,qty,day;a,5,45306;b,12,45337;c,7,45340;d,20,45306;e,1,45400;f,9,_");
            s.setAutoFilter(s.range("A1:C7"));
            assertTrue(s.hasAutoFilter());
            // The quantities above 6 are 12, 7, 20 and 9, so the result counts 4 shown rows.
            s.setColumnCustomFilter(1, FilterOperator.GREATER_THAN, "6");
            assertEquals(4, s.applyAutoFilter());
            // The value list on column A is combined with the quantity filter: "B" matches b
            // without regard to case, x matches nothing, so only b and d remain.
            s.setColumnFilter(0, "B", "d", "x");
            assertEquals(2, s.applyAutoFilter());
            s.clearColumnFilter(0);
            // The false joins the two conditions with or, so 5, 20 and 1 pass.
            s.setColumnCustomFilter(1, FilterOperator.LESS_THAN, "6", FilterOperator.GREATER_THAN, "15", false);
            assertEquals(3, s.applyAutoFilter());
            // This keeps the top 2 quantities, 20 and 12.
            s.setColumnTop10Filter(1, false, 2, false);
            assertEquals(2, s.applyAutoFilter());
            // As the hidden rows show, these flags keep the lowest 50 percent: 1, 5 and 7 in rows
            // 5, 1 and 3 stay, while rows 2, 4 and 6, holding 12, 20 and 9, are hidden.
            s.setColumnTop10Filter(1, true, 50, true);
            assertEquals(3, s.applyAutoFilter());
            assertEquals(Set.of(2, 4, 6), hidden(wb));
            s.clearColumnFilter(1);
            s.setColumnDateFilter(2, DateGroupItem.month(2024, 2));
            assertEquals(2, s.applyAutoFilter());
            s.setColumnDateFilter(2, true, DateGroupItem.day(2024, 1, 15));
            assertEquals(3, s.applyAutoFilter());
            byte[] bytes = wb.saveBytes("xlsx");
            // The criteria survive saving: the reopened sheet still reports a filter, and applying
            // it again gives the same 3.
            try (Workbook again = Workbook.openBytes(bytes, "xlsx")) {
                Sheet t = again.sheet(0);
                assertTrue(t.hasAutoFilter());
                assertEquals(3, t.applyAutoFilter());
                t.clearAutoFilter();
                assertFalse(t.hasAutoFilter());
                assertEquals(Set.of(), hidden(again));
                try (Workbook x = reopen(again)) {
                    // Once the filter is cleared, a further save carries no defined names.
                    assertEquals(List.of(), x.names());
                }
            }
        }
    }

    @Test
    void aboveAverageHidesExactlyTheRowsNotAboveIt() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // B2 holds today's date and B3 is set to a date in the previous year; the other B
            // cells stay empty.
            put(s, 0, 0, "v,day;1,=TODAY();2;10;3;4;_;6");
            s.cell(2, 1).setFormula("DATE(YEAR(TODAY())-1,6,1)");
            s.setAutoFilter(s.range("A1:B8"));
            s.setColumnDynamicFilter(0, DynamicFilterType.ABOVE_AVERAGE);
            // Column A averages 26 / 6, about 4.33, over its six numbers; only 10 and 6 exceed
            // that, so the blank row is hidden along with 1, 2, 3 and 4.
            assertEquals(2, s.applyAutoFilter());
            assertEquals(Set.of(1, 2, 4, 5, 6), hidden(wb));
            s.clearColumnFilter(0);
            s.setColumnDynamicFilter(1, DynamicFilterType.THIS_YEAR);
            assertEquals(1, s.applyAutoFilter());
            // A new dynamic type on the same column replaces the old one: only B3 falls in last
            // year, so every other data row is hidden, including those with an empty B.
            s.setColumnDynamicFilter(1, DynamicFilterType.LAST_YEAR);
            assertEquals(1, s.applyAutoFilter());
            assertEquals(Set.of(1, 3, 4, 5, 6, 7), hidden(wb));
        }
    }

    @Test
    void advancedFilterInPlaceAndCopied() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // The criteria rows in D1:E3 are joined with or: a name starting with ap and a
            // quantity above 6, or the name cherry with any quantity.
            put(s, 0, 0, "name,qty,_,name,qty;apple,5,_,ap,>6;banana,12,_,cherry,_;apricot,7;cherry,20;apple,5");
            // apricot (7) and cherry pass, while both apple rows fail on quantity and banana fails
            // on name, so rows 1, 2 and 5 are hidden.
            assertEquals(2, s.applyAdvancedFilter(s.range("A1:B6"), s.range("D1:E3"), false));
            assertEquals(Set.of(1, 2, 5), hidden(wb));
            // The copy form writes the header and the matching rows from G1 down.
            assertEquals(2, s.applyAdvancedFilterCopyTo(s.range("A1:B6"), s.range("D1:E3"), s.range("G1"), false));
            assertEquals("name,qty;apricot,7;cherry,20", get(s, "G1:H3"));
            // The criteria text "=apple" matches the name exactly, and with true only one of the
            // two equal apple rows is counted.
            s.cell(1, 3).setValue(CellValue.text("=apple"));
            s.cell(1, 4).clear();
            assertEquals(1, s.applyAdvancedFilter(s.range("A1:B6"), s.range("D1:E2"), true));
        }
    }

    // ---- Subtotals, consolidation ----

    @Test
    void subtotalsPerGroupWithGrandTotalAndOutline() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "region,qty;E,1;E,3;W,2;W,5;N,4;end,_");
            // The call groups on column A and sums column B. It returns 4, the rows it inserts:
            // three group totals and a grand total, which push "end" from row 7 to row 11.
            assertEquals(4, s.subtotal(0, 5, 0, SubtotalFunction.SUM, 1));
            assertEquals("region,qty;E,1;E,3;E Total,4;W,2;W,5;W Total,7;N,4;N Total,4;Grand Total,15;end,",
                    get(s, "A1:B11"));
            // The W total sums the W rows at their new place, B5:B6, using function number 9 for
            // SUM.
            assertEquals("SUBTOTAL(9,B5:B6)", s.cell(6, 1).formula());
            try (Workbook again = reopen(wb)) {
                // Detail rows sit at outline level 2, group total rows at level 1, and the grand
                // total row at level 0.
                assertEquals(2, again.sheet(0).rowOutlineLevel(1));
                assertEquals(1, again.sheet(0).rowOutlineLevel(3));
                assertEquals(0, again.sheet(0).rowOutlineLevel(9));
            }
        }
    }

    @Test
    void consolidateAcrossSheets() {
        try (Workbook wb = Workbook.create()) {
            Sheet a = wb.sheet(0);
            Sheet b = wb.createSheet("B");
            put(a, 0, 0, "1,2;3,4");
            put(b, 0, 0, "10,20;30,text;50,_");
            assertArrayEquals(new int[]{0, 3, 2, 4},
                    a.consolidate(0, 3, ConsolidateFunction.SUM, a.range("A1:B2"), b.range("A1:B3")));
            // 11 = 1 + 10 and 22 = 2 + 20; the text beside 30 is ignored, leaving 4, and 50 has no
            // partner.
            assertEquals("11,22;33,4;50,", get(a, "D1:E3"));
            a.consolidate(0, 6, ConsolidateFunction.COUNT_A, a.range("A1:B2"), b.range("A1:B3"));
            // COUNT_A counts non-blank cells including text, so the text cell counts and the blank
            // beside 50 does not.
            assertEquals("2,2;2,2;1,0", get(a, "G1:H3"));
        }
    }

    // ---- What-if ----

    @Test
    void goalSeekLeavesTheChangingCellAtTheSolution() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "1,=A1*A1+1");
            // B1 is A1 squared plus 1; starting from A1 = 1 it reaches 17 at A1 = 4, returns that
            // value and leaves it in A1.
            assertEquals(4, wb.goalSeek(s.cell(0, 1), 17, s.cell(0, 0)), 1e-6);
            assertEquals(4, ((CellValue.Number) s.cell(0, 0).value()).value(), 1e-6);
            // A1 squared plus 1 never falls below 1, so a target of -5 gives NaN.
            assertTrue(Double.isNaN(wb.goalSeek(s.cell(0, 1), -5, s.cell(0, 0))));
        }
    }

    @Test
    void scenariosShowTheirValuesAndAreSaved() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // addScenario returns the new index; a value list shorter than the cell list is
            // refused with -1 and uses no index, as the count of 2 after reopening shows.
            assertEquals(0, s.addScenario("best", new String[]{"A1", "B2"}, new String[]{"5", "hi"}));
            assertEquals(1, s.addScenario("worst", new String[]{"A1"}, new String[]{"1"}));
            assertEquals(-1, s.addScenario("bad", new String[]{"A1"}, new String[0]));
            assertTrue(s.showScenario(0));
            // Showing a scenario writes its values: "5" becomes the number 5 in A1, and "hi"
            // becomes text in B2.
            assertEquals("5,;,hi", get(s, "A1:B2"));
            assertFalse(s.showScenario(2));
            try (Workbook again = Workbook.openBytes(wb.saveBytes("xlsx"), "xlsx")) {
                assertEquals(2, again.sheet(0).scenarioCount());
                assertEquals("worst", again.sheet(0).scenarioName(1));
                assertTrue(again.sheet(0).showScenario(1));
                assertEquals("1", get(again.sheet(0), "A1"));
            }
        }
    }

    // ---- Formula tools ----

    @Test
    void tracesPrecedentsAndDependents() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // B1 sums A1:A2, C1 doubles B1, and D1 adds C1 and A1.
            put(s, 0, 0, "1,=SUM(A1:A2),=B1*2,=C1+A1;2");
            assertEquals("A1 A2", a1s(wb.precedents(s, 0, 1)));
            // Only direct dependents are listed: C1 reaches A1 through B1 and does not appear.
            assertEquals("B1 D1", a1s(wb.dependents(s, 0, 0)));
            // All dependents follow the chain: A2 feeds B1, which feeds C1, which feeds D1.
            assertEquals("B1 C1 D1", a1s(wb.allDependents(s, 1, 0)));
        }
    }

    private static String a1s(List<CellRef> refs) {
        return String.join(" ", refs.stream().map(CellRef::a1).toList());
    }

    @Test
    void convertsBetweenA1AndR1C1() {
        try (Workbook wb = Workbook.create()) {
            // The formula sits at row 2, column 1 (B3). A1 lies two rows up and one column left,
            // so it becomes R[-2]C[-1]; absolute $C$3 becomes R3C3; Other!B3 is the same cell, so
            // it is plain RC; column A becomes C[-1]:C[-1].
            String r1c1 = wb.formulaToR1C1("=SUM(A1:B2)+$C$3+Other!B3+A:A", 2, 1);
            assertEquals("=SUM(R[-2]C[-1]:R[-1]C)+R3C3+Other!RC+C[-1]:C[-1]", r1c1);
            assertEquals("=SUM(A1:B2)+$C$3+Other!B3+A:A", wb.formulaToA1(r1c1, 2, 1));
            // From A1, R[1]C[1] is B2, and a formula without a leading = comes back without one.
            assertEquals("ROUND(B2,0)", wb.formulaToA1("ROUND(R[1]C[1],0)", 0, 0));
            // The relative column C[1] becomes B:B, while the absolute row R3 becomes $3:$3.
            assertEquals("SUM(B:B)+SUM($3:$3)", wb.formulaToA1("SUM(C[1])+SUM(R3)", 0, 0));
            assertThrows(AxyraFormulaException.class, () -> wb.formulaToR1C1("=SUM(", 0, 0));
        }
    }

    @Test
    void localizedFormulasUseTheLocaleNamesAndSeparators() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "1");
            // The German form uses SUMME, ";" between arguments and "," as the decimal mark; it is
            // stored as the English SUM(A1,2.5), worth 1 + 2.5 = 3.5.
            s.cell(0, 1).setFormulaLocalized("=SUMME(A1;2,5)", "de-DE");
            assertEquals("SUM(A1,2.5)", s.cell(0, 1).formula());
            assertEquals(CellValue.number(3.5), s.cell(0, 1).value());
            assertEquals("SUMME(A1;2,5)", s.cell(0, 1).formulaLocalized("de-DE"));
            assertEquals("SUM(A1,2.5)", s.cell(0, 1).formulaLocalized("en-US"));
            // Quoted text is left alone, so "a;b" keeps its ";" and "SUMME" stays untranslated;
            // the input may also leave out the leading =.
            s.cell(0, 2).setFormulaLocalized("WENN(A1>0;\"a;b\";\"SUMME\")", "de-DE");
            assertEquals("IF(A1>0,\"a;b\",\"SUMME\")", s.cell(0, 2).formula());
        }
    }
}
