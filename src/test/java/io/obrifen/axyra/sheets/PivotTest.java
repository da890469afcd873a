/*
 * Exercises pivot tables end to end over one fixed eight-row sales table. pivot writes the data
 * block and adds a pivot at F2, byRegion puts Region on the rows with a Sales sum, and each test
 * then changes fields, filters, sorts, value displays, calculated members or groups before calling
 * refresh. Refresh writes its result into the sheet, so out and items read it back cell by cell,
 * while sum recomputes the expected totals straight from the static arrays. The region sums used
 * throughout are East 42, West 70, North 20, South 25 and 157 in all; by product, Apple is 82 and
 * Pear 75.
 */
package io.obrifen.axyra.sheets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Pivot tables: build, shape, filter, sort, show values as, calculated fields and items, group, refresh. */
class PivotTest {

    @TempDir
    Path dir;

    /**
     * The four arrays are parallel: index i in each is one source row, so they must keep the same
     * length, and SALES.length sets the row count.
     */
    private static final String[] REGION = {"East", "East", "West", "West", "North", "North", "South", "East"};
    private static final String[] PRODUCT = {"Apple", "Pear", "Apple", "Pear", "Apple", "Pear", "Apple", "Apple"};
    private static final String[] DATE = {"2024-01-15", "2024-02-10", "2024-01-20", "2024-04-05", "2023-12-01",
        "2024-03-03", "2024-02-28", "2024-05-05"};
    private static final double[] SALES = {10, 20, 30, 40, 5, 15, 25, 12};

    /** Region / Product / Date / Sales in A1:D9 of the first sheet, pivot "P" at F2 over it. */
    private static PivotTableView pivot(Workbook wb) {
        Sheet s = wb.sheet(0);
        // One extra row holds the header, so rows 0 to 8 fill A1:D9, the pivot's source.
        CellValue[][] rows = new CellValue[SALES.length + 1][];
        rows[0] = new CellValue[] {CellValue.text("Region"), CellValue.text("Product"), CellValue.text("Date"),
            CellValue.text("Sales")};
        for (int i = 0; i < SALES.length; i++) {
            // Dates are stored as day counts from the epoch passed here, so Date is numeric in the
            // source and date grouping can work on it.
            rows[i + 1] = new CellValue[] {CellValue.text(REGION[i]), CellValue.text(PRODUCT[i]),
                CellValue.number(ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), LocalDate.parse(DATE[i]))),
                CellValue.number(SALES[i])};
        }
        // SALES.length (8) and column 3 are the inclusive bottom-right corner, which gives A1:D9.
        s.range(0, 0, SALES.length, 3).setValues(rows);
        // addPivotTable returns the new pivot's index, which pivotTable turns into a view; F2 is
        // row 1, column 5, where out and items start reading.
        return s.pivotTable(s.addPivotTable("P", "F2", "Sheet1!A1:D9"));
    }

    /** The pivot of {@link #pivot} with Region on the rows and the sum of Sales. */
    private static PivotTableView byRegion(Workbook wb) {
        PivotTableView p = pivot(wb);
        p.addRowField("Region");
        p.addDataField("Sales", AggregateFunction.SUM);
        return p;
    }

    /** Row label to number (or null) from {@code row} down, while the label cell holds text. */
    private static Map<String, Object> out(Sheet s, int row, int labelCol, int valueCol) {
        // LinkedHashMap keeps output order for list comparisons; a label seen twice keeps its
        // first position but takes the later value.
        Map<String, Object> m = new LinkedHashMap<>();
        // The loop stops at the first label cell that is not text, such as the blank below Grand
        // Total, so one call reads one contiguous block.
        for (int r = row; s.cell(r, labelCol).value() instanceof CellValue.Text t; r++) {
            CellValue v = s.cell(r, valueCol).value();
            // A value cell that is not a number, including the blank of an empty combination, maps
            // to null so an expected map can hold null there.
            m.put(t.value(), v instanceof CellValue.Number n ? (Object) n.value() : null);
        }
        return m;
    }

    /** Refreshes and gives the row labels of a pivot with one header row. */
    private static List<String> items(PivotTableView p, Sheet s) {
        // Refreshing first makes the labels read reflect the current settings rather than the
        // previous refresh.
        p.refresh();
        // Row 2, columns F and G: the first item row under a single header row at F2.
        return List.copyOf(out(s, 2, 5, 6).keySet());
    }

    private static double sum(String region, String product) {
        double t = 0;
        for (int i = 0; i < SALES.length; i++) {
            // A null region or product matches every row, so sum(null, null) is the grand total
            // 157 and sum("South", "Pear") is 0.
            t += (region == null || REGION[i].equals(region)) && (product == null || PRODUCT[i].equals(product))
                ? SALES[i] : 0;
        }
        return t;
    }

    @Test
    void buildListAndFindPivots() {
        try (Workbook wb = Workbook.create()) {
            PivotTableView p = pivot(wb);
            Sheet s = wb.sheet(0);
            // The returned index is 1 because P is 0; this source names no sheet.
            assertEquals(1, s.addPivotTable("Second", "K2", "A1:D9"));
            assertEquals(2, s.pivotCount());
            assertEquals("Second", s.pivotName(1));
            assertEquals("F2", s.pivotLocation(0));
            assertEquals("Sheet1!A1:D9", s.pivotSource(0));
            // Lookup by name ignores case: "second" finds the pivot named Second.
            assertEquals(1, s.pivotTable("second").index());
            assertEquals(List.of("Region", "Product", "Date", "Sales"), p.sourceFields());
            p.addRowField("Region");
            // Unknown field names throw here, while setItemFilter on an unknown field returns
            // false instead.
            assertThrows(AxyraException.class, () -> p.addRowField("Nope"));
            assertThrows(AxyraException.class, () -> p.addDataField("Nope", AggregateFunction.SUM));
            // With no column field there is no index 0 to remove, and with one row field there is
            // no index 1 to move to.
            assertThrows(AxyraException.class, () -> p.removeColumnField(0));
            assertThrows(AxyraException.class, () -> p.moveRowField(0, 1));
            assertFalse(p.setItemFilter("Nope", "x"));
            assertThrows(AxyraException.class, () -> s.pivotTable("none"));
            // Index 2 is past the two pivots on the sheet.
            assertThrows(AxyraException.class, () -> s.pivotTable(2));
            // A source on a sheet that does not exist is refused when the pivot is added.
            assertThrows(AxyraException.class, () -> s.addPivotTable("Bad", "F2", "Nowhere!A1:B2"));
        }
    }

    @Test
    void everySettingReadsBackAfterReloadAndReopen() {
        Path file = dir.resolve("pivot.xlsx");
        // The same checks run on the live pivot and on the one read from the saved file, so every
        // setting must survive a save and open.
        Consumer<PivotTableView> check = p -> {
            // Traced from the calls below: rows Region, Date, Product, Sales; adding Date as a
            // column takes it off the rows; removing index 2 drops Sales; moving 1 to 0 gives
            // Product, Region.
            assertEquals(List.of("Product", "Region"), p.rowFields().stream().map(PivotField::name).toList());
            assertEquals("Fruit", p.rowFields().get(0).displayName());
            assertFalse(p.rowFields().get(0).showSubtotals());
            assertEquals(List.of("Date"), p.columnFields().stream().map(PivotField::name).toList());
            assertEquals("Where", p.filterFields().get(0).customName());
            // Data fields go Mean, Count of Sales, Count of Region; removing index 2 and moving 1
            // to 0 leaves Count of Sales then Mean, and sourceIndex 3 is the Sales column.
            PivotField d = p.dataFields().get(1);
            assertEquals(List.of(AggregateFunction.AVERAGE, "Mean", 3), List.of(d.aggregation(), d.displayName(), d.sourceIndex()));
            // Without a caption, the display name is built from the function and the field.
            assertEquals("Count of Sales", p.dataFields().get(0).displayName());
            assertEquals(PivotLayout.TABULAR, p.layout());
            assertEquals(List.of(false, true, "All"), List.of(p.grandTotalRow(), p.grandTotalColumn(), p.grandTotalCaption()));
            assertEquals(PivotStyle.of("PivotStyleMedium9").withRowStripes(), p.style());
            assertEquals(new PivotTopNFilter(1, 50, true, true), p.topNFilter("Region"));
            // Set on "Product" and read with "product", because field lookup ignores case.
            assertEquals(new PivotLabelFilter(PivotLabelFilterType.CONTAINS, "e"), p.labelFilter("product"));
            assertEquals(new PivotValueFilter(0, PivotValueFilterType.BETWEEN, 1, 9), p.valueFilter("Region"));
            assertEquals(new PivotFieldSort(false, 1), p.fieldSort("Region"));
            assertEquals(new PivotShowDataAs(PivotShowDataAsType.DIFFERENCE_FROM, "Region", "East"), p.showDataAs(1));
            assertEquals(List.of(new PivotCalculatedField("Double", "Sales*2")), p.calculatedFields());
            assertEquals(List.of(new PivotCalculatedItem("Region", "EW", "East+West")), p.calculatedItems());
            // Grouping by years then months reads back with months as the date unit and zero
            // numeric bounds.
            assertEquals(new PivotFieldGroup(PivotDateGroupBy.MONTHS, 0, 0, 0), p.fieldGroup("Date"));
            assertArrayEquals(new String[] {"East", "West"}, p.itemFilter("Region"));
            assertEquals("10", p.pageFilter("Sales"));
        };
        try (Workbook wb = Workbook.create()) {
            PivotTableView p = pivot(wb);
            p.addRowField("Region");
            p.addRowField("Date");
            p.addRowField("Product");
            p.addRowField("Sales");
            p.addColumnField("Date"); // a field is on one axis at a time
            p.removeRowField(2);
            p.moveRowField(1, 0);
            p.addFilterField("Sales");
            p.setFilterFieldCaption(0, "Where");
            p.setRowFieldCaption(0, "Fruit");
            p.setRowFieldSubtotals(0, false);
            p.addDataField("Sales", AggregateFunction.AVERAGE, "Mean");
            p.addDataField("Sales", AggregateFunction.COUNT);
            p.addDataField("Region", AggregateFunction.COUNT);
            p.removeDataField(2);
            p.moveDataField(1, 0);
            p.setLayout(PivotLayout.TABULAR);
            p.setGrandTotals(false, true);
            p.setGrandTotalCaption("All");
            assertTrue(p.setStyle(PivotStyle.of("PivotStyleMedium9").withRowStripes()));
            assertTrue(p.setTopPercentFilter("Region", 1, 50, true));
            assertTrue(p.setLabelFilter("Product", PivotLabelFilterType.CONTAINS, "e"));
            assertTrue(p.setValueFilterBetween("Region", 0, 1, 9));
            assertTrue(p.sortFieldByValue("Region", false, 1));
            assertTrue(p.setShowDataAs(1, PivotShowDataAsType.DIFFERENCE_FROM, "Region", "East"));
            p.addCalculatedField("Double", "Sales*2");
            p.addCalculatedItem("Region", "EW", "East+West");
            assertTrue(p.groupFieldByDate("Date", PivotDateGroupBy.YEARS, PivotDateGroupBy.MONTHS));
            assertTrue(p.setItemFilter("Region", "East", "West"));
            // Region is on the rows, not in the filter area, so a page filter on it is refused;
            // Sales is the filter field.
            assertFalse(p.setPageFilter("Region", "East"));
            assertTrue(p.setPageFilter("Sales", "10"));
            check.accept(p);
            // Saving inside the try, before close, writes every setting made above.
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            check.accept(wb.sheet(0).pivotTable("P"));
        }
    }

    @Test
    void refreshWritesSumsFromTheCurrentSource() {
        try (Workbook wb = Workbook.create()) {
            PivotTableView p = byRegion(wb);
            Sheet s = wb.sheet(0);
            // With Product on the columns, the output has a header row at F2, column labels on row
            // 2 (Apple, Pear, Grand Total in G, H, I) and regions from row 3.
            p.addColumnField("Product");
            assertEquals(25, p.refresh());
            assertEquals(CellValue.text("Pear"), s.cell(2, 7).value());
            String[] regions = {"East", "North", "South", "West"};
            // Columns c = 0, 1 and 2 hold Apple, Pear and the row total; a null product makes sum
            // cover both products.
            for (int c = 0; c < 3; c++) {
                String product = c == 2 ? null : c == 0 ? "Apple" : "Pear";
                Map<String, Object> expect = new LinkedHashMap<>();
                for (String r : regions) {
                    // A zero sum means no source rows, here only South with Pear, and that cell is
                    // left blank, so null is expected.
                    expect.put(r, sum(r, product) == 0 ? null : sum(r, product));
                }
                expect.put("Grand Total", sum(null, product));
                assertEquals(expect, out(s, 3, 5, 6 + c));
            }
            // D2 is East/Apple's first source row, 10; writing 110 adds 100, which the next
            // refresh must pick up.
            s.cell(1, 3).setValue(CellValue.number(110));
            p.refresh();
            assertEquals(sum("East", "Apple") + 100, out(s, 3, 5, 6).get("East"));
            // A smaller output clears what the bigger one left behind.
            p.removeColumnField(0);
            p.addRowField("Product");
            // Region then Product on the rows with no columns: 26 fits 13 filled rows of two
            // cells, namely the header, four region rows, seven product rows and Grand Total.
            assertEquals(26, p.refresh());
            // Row 2 is East's subtotal, 42 + 100 = 142, and row 3 its Apple row, 22 + 100 = 122.
            assertEquals(CellValue.number(sum("East", null) + 100), s.cell(2, 6).value());
            assertEquals(CellValue.number(sum("East", "Apple") + 100), s.cell(3, 6).value());
            assertEquals(CellValue.blank(), s.cell(2, 8).value());
            // Region is row field 0; without its subtotals, East's row keeps its label but loses
            // its value.
            p.setRowFieldSubtotals(0, false);
            p.refresh();
            assertEquals(CellValue.blank(), s.cell(2, 6).value());
        }
    }

    @Test
    void topBottomAndValueFilters() {
        try (Workbook wb = Workbook.create()) {
            PivotTableView p = byRegion(wb);
            Sheet s = wb.sheet(0);
            // Top 2 by data field 0 keeps West 70 and East 42, listed in label order; with the
            // last flag false the largest sums are kept.
            assertTrue(p.setTopNFilter("Region", 0, 2, false));
            assertEquals(List.of("East", "West", "Grand Total"), items(p, s));
            // Filtered-out items leave the grand total too: 42 + 70 = 112, not 157.
            assertEquals(sum("East", null) + sum("West", null), out(s, 2, 5, 6).get("Grand Total"));
            // With the flag true the smallest are taken until half of 157 (78.5) is reached: North
            // 20 + South 25 = 45 falls short, adding East 42 gives 87, so only West drops.
            assertTrue(p.setTopPercentFilter("Region", 0, 50, true));
            assertEquals(List.of("East", "North", "South"), items(p, s).subList(0, 3));
            assertTrue(p.clearTopNFilter("Region"));
            assertNull(p.topNFilter("Region"));
            // Greater than 30 keeps East 42 and West 70; between 20 and 30 then keeps North 20 and
            // South 25, so the 20 bound is inclusive.
            assertTrue(p.setValueFilter("Region", 0, PivotValueFilterType.GREATER_THAN, 30));
            assertEquals(List.of("East", "West", "Grand Total"), items(p, s));
            assertTrue(p.setValueFilterBetween("Region", 0, 20, 30));
            assertEquals(List.of("North", "South", "Grand Total"), items(p, s));
            assertTrue(p.clearValueFilter("Region"));
            // Product is not on the pivot and data field 3 does not exist, so both calls return
            // false.
            assertFalse(p.setTopNFilter("Product", 0, 2, false));
            assertFalse(p.setValueFilter("Region", 3, PivotValueFilterType.EQUAL, 1));
        }
    }

    @Test
    void labelItemAndPageFiltersAndSorts() {
        try (Workbook wb = Workbook.create()) {
            PivotTableView p = byRegion(wb);
            Sheet s = wb.sheet(0);
            // The label match ignores case: "no" matches North.
            assertTrue(p.setLabelFilter("Region", PivotLabelFilterType.BEGINS_WITH, "no"));
            assertEquals(List.of("North", "Grand Total"), items(p, s));
            assertTrue(p.clearLabelFilter("Region"));
            // Item names also match without case, and items show in pivot order rather than the
            // order given.
            assertTrue(p.setItemFilter("Region", "south", "East"));
            assertEquals(List.of("East", "South", "Grand Total"), items(p, s));
            // An item filter with no items lists every item again.
            assertTrue(p.setItemFilter("Region"));
            assertArrayEquals(new String[] {"East", "North", "South", "West"}, p.itemFilter("Region"));
            // Descending by data field 0 gives West 70, East 42, South 25, North 20.
            assertTrue(p.sortFieldByValue("Region", false, 0));
            assertEquals(List.of("West", "East", "South", "North"), items(p, s).subList(0, 4));
            // Sorting by label, descending, replaces the value sort.
            assertTrue(p.sortField("Region", false));
            assertEquals(List.of("West", "South", "North", "East"), items(p, s).subList(0, 4));
            // A filter field adds a page area above, which moves the header down: the chosen item
            // shows in G2 and the items start at row 4.
            p.addFilterField("Product");
            assertTrue(p.setPageFilter("Product", "Pear"));
            p.refresh();
            assertEquals(CellValue.text("Pear"), s.cell(1, 6).value());
            Map<String, Object> pear = out(s, 4, 5, 6);
            // South sold no Pear and drops out; the rest keep the descending label order, with
            // West 40, North 15, East 20 and total 75.
            assertEquals(List.of(sum("West", "Pear"), sum("North", "Pear"), sum("East", "Pear"), sum(null, "Pear")),
                List.copyOf(pear.values()));
        }
    }

    @Test
    void showValuesAsEveryKind() {
        try (Workbook wb = Workbook.create()) {
            PivotTableView p = byRegion(wb);
            Sheet s = wb.sheet(0);
            p.addColumnField("Product");
            // For the West/Apple cell: v = 30, row = 70, col = 82, all = 157, and east = 22 is the
            // East/Apple base item.
            double v = sum("West", "Apple");
            double row = sum("West", null);
            double col = sum(null, "Apple");
            double all = sum(null, null);
            double east = sum("East", "Apple");
            // Worked values: 30/157, 30/70, 30/82; difference 30 - 22 = 8 and 8/22; the running
            // total over East, North, South, West reaches all of Apple, 82, at West; Apple ranked
            // ascending is North 5, East 22, South 25, West 30, so West is 4th, and 1st
            // descending; index is 30 * 157 / (70 * 82), about 0.82.
            Object[][] cases = {{PivotShowDataAsType.PERCENT_OF_TOTAL, v / all}, {PivotShowDataAsType.PERCENT_OF_ROW, v / row},
                {PivotShowDataAsType.PERCENT_OF_COLUMN, v / col}, {PivotShowDataAsType.PERCENT_OF_PARENT, v / col},
                {PivotShowDataAsType.DIFFERENCE_FROM, v - east}, {PivotShowDataAsType.PERCENT_DIFFERENCE_FROM, (v - east) / east},
                {PivotShowDataAsType.RUNNING_TOTAL, col}, {PivotShowDataAsType.RANK_ASCENDING, 4.0},
                {PivotShowDataAsType.RANK_DESCENDING, 1.0}, {PivotShowDataAsType.INDEX, v * all / (row * col)},
                {PivotShowDataAsType.NORMAL, v}};
            // Percent of parent depends on the base field: with Product, a column field,
            // West/Apple is divided by the West row total.
            assertTrue(p.setShowDataAs(0, PivotShowDataAsType.PERCENT_OF_PARENT, "Product", null));
            p.refresh();
            assertEquals(v / row, (double) out(s, 3, 5, 6).get("West"), 1e-12, "parent on the base field's axis");
            for (Object[] c : cases) {
                // Each kind uses Region and East as its base; the loop reads West under Apple in
                // column G.
                assertTrue(p.setShowDataAs(0, (PivotShowDataAsType) c[0], "Region", "East"));
                p.refresh();
                assertEquals((double) c[1], (double) out(s, 3, 5, 6).get("West"), 1e-12, c[0].toString());
            }
            // NORMAL, the last case, reads back with no base field.
            assertNull(p.showDataAs(0).baseField());
            // There is only data field 0, so index 1 is refused.
            assertFalse(p.setShowDataAs(1, PivotShowDataAsType.INDEX));
        }
    }

    @Test
    void calculatedFieldsAndItems() {
        try (Workbook wb = Workbook.create()) {
            PivotTableView p = byRegion(wb);
            Sheet s = wb.sheet(0);
            // Half adds a value column in H beside Sum of Sales in G.
            p.addCalculatedField("Half", "Sales / 2");
            // Item names in a calculated item's formula may be quoted, as 'West' is.
            p.addCalculatedItem("Region", "Coast", "East + 'West'");
            p.refresh();
            assertEquals(CellValue.text("Half"), s.cell(1, 7).value());
            // North 20 / 2 = 10.
            assertEquals(sum("North", null) / 2, out(s, 2, 5, 7).get("North"));
            // Coast sums East and West: 42 + 70 = 112.
            assertEquals(sum("East", null) + sum("West", null), out(s, 2, 5, 6).get("Coast"));
            // Cost is not a source field and Mars is not a Region item, so both formulas throw.
            assertThrows(AxyraException.class, () -> p.addCalculatedField("Bad", "Cost * 2"));
            assertThrows(AxyraException.class, () -> p.addCalculatedItem("Region", "Bad", "East + Mars"));
            // Removal matches the name without case.
            p.removeCalculatedField("half");
            p.removeCalculatedItem("Region", "Coast");
            assertTrue(p.calculatedFields().isEmpty() && p.calculatedItems().isEmpty());
            // Removing a name that is already gone throws.
            assertThrows(AxyraException.class, () -> p.removeCalculatedField("Half"));
            assertEquals(List.of("East", "North", "South", "West", "Grand Total"), items(p, s));
            // Refresh clears the header cell that the removed Half column wrote.
            assertEquals(CellValue.blank(), s.cell(1, 7).value());
        }
    }

    @Test
    void groupByDatesAndNumericRanges() {
        try (Workbook wb = Workbook.create()) {
            PivotTableView p = pivot(wb);
            Sheet s = wb.sheet(0);
            p.addRowField("Date");
            p.addDataField("Sales", AggregateFunction.SUM);
            // Date holds day counts, so it can be grouped; with years and quarters, the unit read
            // back is quarters.
            assertTrue(p.groupFieldByDate("Date", PivotDateGroupBy.YEARS, PivotDateGroupBy.QUARTERS));
            assertEquals(PivotDateGroupBy.QUARTERS, p.fieldGroup("Date").dateBy());
            p.refresh();
            // The earlier year's last quarter has the single 5; the first quarter sums 10 + 20 +
            // 30 + 15 + 25 = 100 and the second 40 + 12 = 52.
            assertEquals(Map.of("2023 Qtr4", 5.0, "2024 Qtr1", 100.0, "2024 Qtr2", 52.0, "Grand Total", 157.0),
                out(s, 2, 5, 6));
            // Date leaves the rows so that Sales is the only row field.
            p.removeRowField(0);
            p.addRowField("Sales");
            // Start 0, end 50, step 20 gives bins 0-19, 20-39 and 40-59, the last running past 50
            // to complete its step.
            assertTrue(p.groupFieldNumeric("Sales", 0, 50, 20));
            assertEquals(new PivotFieldGroup(null, 0, 50, 20), p.fieldGroup("Sales"));
            assertEquals(List.of("0-19", "20-39", "40-59", "Grand Total"), items(p, s));
            // Sales of 10, 5, 15 and 12 fall in 0-19, making 42.
            assertEquals(42.0, out(s, 2, 5, 6).get("0-19"));
            // A fractional step gives fractional labels: 5 + 17.5 = 22.5, and 22.5 + 17.5 = 40
            // lands exactly on the end.
            assertTrue(p.groupFieldNumeric("Sales", 5, 40, 17.5));
            assertEquals(List.of("5-22.5", "22.5-40", "Grand Total"), items(p, s), "the end closes the last interval");
            // An end below the start is refused.
            assertFalse(p.groupFieldNumeric("Sales", 5, 1, 2));
            assertTrue(p.ungroupField("Sales"));
            assertNull(p.fieldGroup("Sales"));
            // A second ungroup has nothing to remove.
            assertFalse(p.ungroupField("Sales"));
        }
    }

    @Test
    void pivotSourceFollowsInsertedAndDeletedRows() {
        try (Workbook wb = Workbook.create()) {
            wb.renameSheet(0, "Data");
            // Data!A1:B3 holds the header K/V and two rows, a 3 and a 4.
            wb.sheet(0).range(0, 0, 2, 1).setValues(new CellValue[][]{{CellValue.text("K"), CellValue.text("V")},
                {CellValue.text("a"), CellValue.number(3)}, {CellValue.text("a"), CellValue.number(4)}});
            Sheet report = wb.createSheet("Report");
            PivotTableView p = report.pivotTable(report.addPivotTable("P", "A1", "Data!A1:B3"));
            p.addRowField("K");
            p.addDataField("V", AggregateFunction.SUM);
            // Inserting two rows at index 2, inside the source, grows it to A1:B5; the new rows
            // get a 10 and b 1.
            wb.sheet(0).insertRows(2, 2);
            wb.sheet(0).range(2, 0, 3, 1).setValues(new CellValue[][]{{CellValue.text("a"), CellValue.number(10)},
                {CellValue.text("b"), CellValue.number(1)}});
            // Deleting row 1 (a 3) shrinks the source to A1:B4 with a 10, b 1, a 4, so a sums to
            // 14 and the total is 15.
            wb.sheet(0).deleteRows(1, 1);
            try (Workbook back = DataToolTest.reopen(wb)) {
                // The live report and the reopened copy must both carry the adjusted source.
                for (Sheet r : List.of(report, back.sheet(1))) {
                    r.pivotTable("P").refresh();
                    assertEquals("Data!A1:B4", r.pivotSource(0));
                    // The pivot sits at A1, so items start at row 1 with labels in column 0.
                    assertEquals(Map.of("a", 14.0, "b", 1.0, "Grand Total", 15.0), out(r, 1, 0, 1));
                }
            }
        }
    }

    @Test
    void pivotWhoseSourceSheetWasDeletedFailsToRefresh() {
        try (Workbook wb = Workbook.create()) {
            wb.renameSheet(0, "Data");
            wb.sheet(0).range(0, 0, 1, 1).setValues(new CellValue[][]{
                {CellValue.text("K"), CellValue.text("V")}, {CellValue.text("a"), CellValue.number(3)}});
            Sheet report = wb.createSheet("Report");
            PivotTableView p = report.pivotTable(report.addPivotTable("P", "A1", "Data!A1:B2"));
            p.addRowField("K");
            p.addDataField("V", AggregateFunction.SUM);
            // V is 3, so the bonus is 3 * 10 = 30, written in column C.
            p.addCalculatedField("Bonus", "IF(V > 2, V * 10, 0)");
            // 9 fits three rows of three filled cells: the header, a, and Grand Total.
            assertEquals(9, p.refresh());
            assertEquals(CellValue.number(30), report.cell(1, 2).value());
            wb.deleteSheet(0);
            // The pivot moves with its sheet to index 0; its source is gone.
            PivotTableView moved = wb.sheet(0).pivotTable("P");
            assertThrows(AxyraException.class, moved::refresh);
            // The failed refresh leaves the last output in place, so B2 still holds the sum 3.
            assertEquals(CellValue.number(3), wb.sheet(0).cell(1, 1).value());
        }
    }
}
