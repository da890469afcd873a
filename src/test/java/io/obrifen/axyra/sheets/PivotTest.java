package io.obrifen.axyra.sheets;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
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

    private static final String[] REGION = {"East", "East", "West", "West", "North", "North", "South", "East"};
    private static final String[] PRODUCT = {"Apple", "Pear", "Apple", "Pear", "Apple", "Pear", "Apple", "Apple"};
    private static final LocalDate[] DATE = {LocalDate.of(2024, 1, 15), LocalDate.of(2024, 2, 10),
        LocalDate.of(2024, 1, 20), LocalDate.of(2024, 4, 5), LocalDate.of(2023, 12, 1), LocalDate.of(2024, 3, 3),
        LocalDate.of(2024, 2, 28), LocalDate.of(2024, 5, 5)};
    private static final double[] SALES = {10, 20, 30, 40, 5, 15, 25, 12};

    /** Region / Product / Date / Sales in A1:D9 of the first sheet, pivot "P" at F2 over it. */
    private static PivotTableView pivot(Workbook wb) {
        Sheet s = wb.sheet(0);
        CellValue[][] rows = new CellValue[SALES.length + 1][];
        rows[0] = new CellValue[] {CellValue.text("Region"), CellValue.text("Product"), CellValue.text("Date"),
            CellValue.text("Sales")};
        for (int i = 0; i < SALES.length; i++) {
            rows[i + 1] = new CellValue[] {CellValue.text(REGION[i]), CellValue.text(PRODUCT[i]),
                CellValue.number(ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), DATE[i])),
                CellValue.number(SALES[i])};
        }
        s.range(0, 0, SALES.length, 3).setValues(rows);
        return s.pivotTable(s.addPivotTable("P", "F2", "Sheet1!A1:D9"));
    }

    /** Label (column F, or {@code labelCol}) to number (column {@code valueCol}) for rows from {@code row} down. */
    private static Map<String, Object> out(Sheet s, int row, int labelCol, int valueCol) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int r = row; s.cell(r, labelCol).value() instanceof CellValue.Text t; r++) {
            CellValue v = s.cell(r, valueCol).value();
            m.put(t.value(), v instanceof CellValue.Number n ? (Object) n.value() : null);
        }
        return m;
    }

    private static double sum(String region, String product) {
        double t = 0;
        for (int i = 0; i < SALES.length; i++) {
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
            assertEquals(1, s.addPivotTable("Second", "K2", "A1:D9"));
            assertEquals(2, s.pivotCount());
            assertEquals("Second", s.pivotName(1));
            assertEquals("F2", s.pivotLocation(0));
            assertEquals("Sheet1!A1:D9", s.pivotSource(0));
            assertEquals(1, s.pivotTable("second").index());
            assertEquals(List.of("Region", "Product", "Date", "Sales"), p.sourceFields());
            assertEquals(PivotLayout.COMPACT, p.layout());
            assertThrows(AxyraException.class, () -> s.pivotTable("none"));
            assertThrows(AxyraException.class, () -> s.pivotTable(2));
            assertThrows(AxyraException.class, () -> s.addPivotTable("Bad", "F2", "Nowhere!A1:B2"));
        }
    }

    @Test
    void everySettingReadsBackAfterReloadAndReopen() {
        Path file = dir.resolve("pivot.xlsx");
        Consumer<PivotTableView> check = p -> {
            assertEquals(List.of("Product", "Region"), p.rowFields().stream().map(PivotField::name).toList());
            assertEquals("Fruit", p.rowFields().get(0).displayName());
            assertFalse(p.rowFields().get(0).showSubtotals());
            assertEquals(List.of("Date"), p.columnFields().stream().map(PivotField::name).toList());
            assertEquals("Where", p.filterFields().get(0).customName());
            PivotField d = p.dataFields().get(1);
            assertEquals(List.of(AggregateFunction.AVERAGE, "Mean", 3), List.of(d.aggregation(), d.displayName(), d.sourceIndex()));
            assertEquals("Count of Sales", p.dataFields().get(0).displayName());
            assertEquals(PivotLayout.TABULAR, p.layout());
            assertEquals(List.of(false, true, "All"), List.of(p.grandTotalRow(), p.grandTotalColumn(), p.grandTotalCaption()));
            assertEquals(PivotStyle.of("PivotStyleMedium9").withRowStripes(), p.style());
            assertEquals(new PivotTopNFilter(1, 50, true, true), p.topNFilter("Region"));
            assertEquals(new PivotLabelFilter(PivotLabelFilterType.CONTAINS, "e"), p.labelFilter("product"));
            assertEquals(new PivotValueFilter(0, PivotValueFilterType.BETWEEN, 1, 9), p.valueFilter("Region"));
            assertEquals(new PivotFieldSort(false, 1), p.fieldSort("Region"));
            assertEquals(new PivotShowDataAs(PivotShowDataAsType.DIFFERENCE_FROM, "Region", "East"), p.showDataAs(1));
            assertEquals(List.of(new PivotCalculatedField("Double", "Sales*2")), p.calculatedFields());
            assertEquals(List.of(new PivotCalculatedItem("Region", "EW", "East+West")), p.calculatedItems());
            assertEquals(new PivotFieldGroup(PivotDateGroupBy.MONTHS, 0, 0, 0), p.fieldGroup("Date"));
            assertArrayEquals(new String[] {"East", "West"}, p.itemFilter("Region"));
            assertEquals("10", p.pageFilter("Sales"));
        };
        try (Workbook wb = Workbook.create()) {
            PivotTableView p = pivot(wb);
            p.addRowField("Region");
            p.addRowField("Sales");
            p.addRowField("Product");
            p.addColumnField("Date");
            p.removeRowField(1);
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
            assertFalse(p.setPageFilter("Region", "East"));
            assertTrue(p.setPageFilter("Sales", "10"));
            check.accept(p);
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            check.accept(wb.sheet(0).pivotTable("P"));
        }
    }
}
