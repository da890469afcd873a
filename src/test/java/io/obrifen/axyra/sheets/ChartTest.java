/*
 * Checks charts, pivot charts, chart sheets, chart PNG rendering, sparklines, slicers and
 * timelines. Each test builds on withData, edits through builders or live views, then saves and
 * reopens with reopen and asserts what reads back. reopen closes the workbook it is given, so
 * afterwards only the returned workbook is used. Some tests also inspect the saved package
 * directly through ZipFile or POI.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.Chart;
import io.obrifen.axyra.sheets.content.DataLabels;
import io.obrifen.axyra.sheets.content.ErrorBars;
import io.obrifen.axyra.sheets.content.LegendPosition;
import io.obrifen.axyra.sheets.content.Slicer;
import io.obrifen.axyra.sheets.content.Sparkline;
import io.obrifen.axyra.sheets.content.SparklineGroup;
import io.obrifen.axyra.sheets.content.SparklineStyle;
import io.obrifen.axyra.sheets.content.Timeline;
import io.obrifen.axyra.sheets.content.Trendline;
import io.obrifen.axyra.sheets.style.Color;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Charts, pivot charts, chart sheets, chart rendering, sparklines, slicers and timelines. */
class ChartTest {

    /**
     * JUnit supplies a fresh temporary directory per test; reopen saves into it, and one test
     * lists it to find its only saved file.
     */
    @TempDir
    Path dir;

    /** A workbook whose first sheet holds Region / North / South in A1:C4. */
    private static Workbook withData() {
        // Rows 0 to 3 by columns 0 to 2: the header row is Region, North, South, then East 10/4,
        // West 20/5 and Mid 30/6, so B2:B4 holds 10, 20, 30 and C2:C4 holds 4, 5, 6.
        Workbook wb = Workbook.create();
        wb.sheet(0).range(0, 0, 3, 2).setValues(new CellValue[][]{
            {CellValue.text("Region"), CellValue.text("North"), CellValue.text("South")},
            {CellValue.text("East"), CellValue.number(10), CellValue.number(4)},
            {CellValue.text("West"), CellValue.number(20), CellValue.number(5)},
            {CellValue.text("Mid"), CellValue.number(30), CellValue.number(6)}});
        return wb;
    }

    /**
     * The nanoTime suffix keeps repeated reopens in one test from overwriting each other; the
     * caller must close the returned workbook.
     */
    private Workbook reopen(Workbook wb) {
        Path file = dir.resolve("book" + System.nanoTime() + ".xlsx");
        wb.save(file);
        wb.close();
        return Workbook.open(file);
    }

    // ---- Charts ----

    @Test
    void chartsOfEveryTypeReadBackAfterSaveAndReopen() throws IOException {
        // Sets many builder options at once; because its whole JSON spec is compared after the
        // round trip, any option that fails to save or read back breaks this test.
        Chart full = Chart.column().title("Sales").legend(LegendPosition.BOTTOM).categoryAxisVisible(false)
                .showDataLabels(true).grouping("stacked").gapWidth(80).overlap(100).holeSize(40)
                .anchor(5, 1, 20, 8).anchorOffsets(10, 20, 30, 40).chartAreaFill(Color.rgb(255, 255, 204))
                .chartAreaBorder(Color.rgb(0, 0, 128)).plotAreaNoFill().plotAreaNoBorder().view3D(15, 20, 120)
                .plotAreaLayout(0.1, 0.2, 0.7, 0.6).legendLayout(0.8, 0.1, 0.15, 0.3).titleLayout(0.3, 0, 0.4, 0.1)
                .categoryAxisTitle("Region").valueAxisTitle("EUR").valueAxisScale(0, 500)
                .series("North", "B2:B4", "A2:A4", Color.rgb(255, 0, 0)).pointFill(1, Color.rgb(0, 255, 0))
                .pointExplosion(1, 25).trendline(Trendline.polynomial(3)).errorBars(ErrorBars.percentage(5))
                .dataLabels(DataLabels.value().withRotation(-45).withTextColor(Color.rgb(0x12, 0x34, 0x56))
                        .withBold(true).withFontSize(10.5))
                .series("South", "C2:C4").extendedApparatus("Y3g=", "Y28=", null).build();
        // Twenty more builders, one per factory plus a custom type name; they become charts 1 to
        // 20 after the full chart at 0.
        List<Chart.Builder> others = List.of(Chart.bar(), Chart.line(), Chart.pie(), Chart.area(), Chart.scatter(),
                Chart.doughnut(), Chart.radar(), Chart.bubble(), Chart.combo(), Chart.surface(), Chart.stock(),
                Chart.waterfall(), Chart.histogram(), Chart.funnel(), Chart.treemap(), Chart.sunburst(),
                Chart.boxWhisker(), Chart.pareto(), Chart.map(), Chart.of("custom"));
        Workbook wb = withData();
        assertEquals(0, wb.sheet(0).addChart(full));
        for (int i = 0; i < others.size(); i++) {
            // addChart returns the new chart's index, so the i-th extra chart lands at i + 1; each
            // gets an automatic title and one unnamed series over B2:B4.
            assertEquals(i + 1, wb.sheet(0).addChart(others.get(i).autoTitle(true).series(null, "B2:B4").build()));
        }
        try (Workbook back = reopen(wb)) {
            Sheet s = back.sheet(0);
            List<Chart> charts = s.charts();
            // Types must read back in insertion order; each builder is built a second time just to
            // read its type.
            assertEquals(Stream.concat(Stream.of("column"), others.stream().map(b -> b.build().type())).toList(),
                    charts.stream().map(Chart::type).toList());
            assertEquals(full.toJson(), charts.get(0).toJson());
            ChartView v = s.chart(0);
            DataLabels dl = v.seriesDataLabels(0);
            assertEquals(-45, dl.rotation());
            assertEquals(Color.rgb(0x12, 0x34, 0x56), dl.textColor());
            assertEquals(10.5, dl.fontSize());
            // The 3D view reads back as the three numbers given to the builder, and the offsets as
            // the four given to anchorOffsets.
            assertArrayEquals(new int[]{15, 20, 120}, v.view3D());
            assertArrayEquals(new int[]{10, 20, 30, 40}, v.anchorOffsets());
            assertEquals(3, v.trendlines(0).get(0).order());
            // Chart 3 is the pie from others index 2: its auto-title flag survives and its unnamed
            // series reads back as null.
            assertTrue(s.chart(3).titleAuto());
            assertNull(s.chart(3).seriesName(0));
        }
        // Only one file has been saved in this test, so the first entry in the directory is that
        // book; all its chart XML parts are joined into one string.
        try (Stream<Path> files = Files.list(dir); ZipFile zip = new ZipFile(files.findFirst().orElseThrow().toFile())) {
            StringBuilder xml = new StringBuilder();
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Entries outside xl/charts/chart append nothing.
                xml.append(e.getName().startsWith("xl/charts/chart") ? new String(zip.getInputStream(e).readAllBytes()) : "");
            }
            // The line, scatter and radar charts were built without these settings, yet each must
            // be written with the grouping or style element listed here.
            for (String need : List.of("lineChart><c:grouping val=\"standard\"", "scatterChart><c:scatterStyle val=\"lineMarker\"",
                    "radarChart><c:radarStyle val=\"marker\"")) {
                assertTrue(xml.indexOf(need) >= 0, need);
            }
        }
    }

    @Test
    void builtChartsKeepTheirSeriesWhenTheBuilderChanges() {
        // Builds once and snapshots the JSON spec, then changes both the original builder and a
        // builder from toBuilder; the chart added afterwards must still match the snapshot.
        Chart.Builder builder = Chart.pie().series("North", "B2:B4", "A2:A4").pointFill(0, Color.rgb(255, 0, 0))
                .trendline(Trendline.linear());
        Chart chart = builder.build();
        String spec = chart.toJson();
        builder.pointFill(0, Color.rgb(0, 0, 255)).pointExplosion(1, 10).dataLabels(DataLabels.value());
        chart.toBuilder().pointFill(0, Color.rgb(0, 255, 0)).trendline(Trendline.polynomial(2)).build();
        try (Workbook wb = withData()) {
            wb.sheet(0).addChart(chart);
            assertEquals(spec, wb.sheet(0).charts().get(0).toJson());
        }
    }

    @Test
    void editingThroughTheViewReadsBackAndRemovesCharts() {
        Workbook wb = withData();
        Sheet s = wb.sheet(0);
        s.addChart(Chart.line().title("T").categoryAxisTitle("X").valueAxisTitle("Y")
                .series("A", "B2:B4", "A2:A4").trendline(Trendline.linear()).errorBars(ErrorBars.fixed(1))
                .dataLabels(DataLabels.value().withBold(true)).build());
        ChartView v = s.chart(0);
        // Chained edits through the live view; an empty category axis title reads back as null,
        // and passing null categories to setSeries keeps A2:A4.
        v.setTitle(null).setCategoryAxisTitle("").setValueAxisTitle("Units").setLegend(LegendPosition.LEFT)
                .setLegendVisible(false).setCategoryAxisVisible(false).setValueAxisVisible(false)
                .setSeries(0, "B", "C2:C4", null).setSeriesFill(0, Color.rgb(1, 2, 3)).clearTrendlines(0)
                .addTrendline(0, Trendline.movingAverage(3)).setErrorBars(0, null)
                .setSeriesDataLabels(0, DataLabels.categoryName().withRotation(90)
                        .withTextColor(Color.rgb(0x11, 0x22, 0x33)).withBold(false).withFontSize(9.0))
                .setAnchor(1, 2, 10, 12).setThreeD(true).setGapWidth(50).setOverlap(-20).setHoleSize(60)
                .setValueAxisScale(-5, 5);
        // Setting a null title removes it at once, without a save.
        assertNull(v.title());
        // After clearTrendlines and the null title, the stored spec JSON must not contain the text
        // clear.
        assertFalse(s.charts().get(0).toJson().contains("clear"));
        try (Workbook back = reopen(wb)) {
            Sheet bs = back.sheet(0);
            ChartView b = bs.chart(0);
            assertNull(b.title());
            assertNull(b.categoryAxisTitle());
            assertEquals("Units", b.valueAxisTitle());
            assertEquals(LegendPosition.LEFT, b.legendPosition());
            assertFalse(b.legendVisible() || b.categoryAxisVisible() || b.valueAxisVisible());
            assertEquals("B", b.seriesName(0));
            assertEquals("C2:C4", b.seriesValues(0));
            assertEquals("A2:A4", b.seriesCategories(0));
            assertEquals(Color.rgb(1, 2, 3), b.seriesFill(0));
            assertEquals(List.of(Trendline.movingAverage(3)), b.trendlines(0));
            // setErrorBars with null removed the fixed error bars.
            assertNull(b.errorBars(0));
            assertEquals(DataLabels.categoryName().withRotation(90).withTextColor(Color.rgb(0x11, 0x22, 0x33))
                    .withBold(false).withFontSize(9.0), b.seriesDataLabels(0));
            assertArrayEquals(new int[]{1, 2, 10, 12}, b.anchor());
            assertTrue(b.is3d());
            assertEquals(List.of(50, -20, 60), List.of(b.gapWidth(), b.overlap(), b.holeSize()));
            assertEquals(-5.0, b.valueAxisMin());

            // The second chart goes in at index 1; removing index 0 shifts it to 0, an
            // out-of-range removal returns false, and clearCharts empties the sheet.
            bs.addChart(Chart.pie().title("Second").series("P", "B2:B4").build());
            assertTrue(bs.removeChart(0));
            assertFalse(bs.removeChart(5));
            assertEquals("Second", bs.chart(0).title());
            bs.clearCharts();
            assertTrue(bs.charts().isEmpty());
        }
    }

    @Test
    void chartIndexOutOfRangeFailsInsteadOfReadingAnotherChart() {
        try (Workbook wb = withData()) {
            Sheet s = wb.sheet(0);
            s.addChart(Chart.bar().title("Only").series("A", "B2:B4").build());
            // With one chart, indexes 1 and -1 both throw instead of resolving to some chart.
            assertThrows(AxyraException.class, () -> s.chart(1));
            assertThrows(AxyraException.class, () -> s.chart(-1));
            // A view taken before its chart is removed throws on its next edit, and rendering the
            // removed index fails too.
            ChartView v = s.chart(0);
            s.removeChart(0);
            assertThrows(AxyraException.class, () -> v.setTitle("Gone"));
            assertThrows(AxyraException.class, () -> s.renderChartToPng(0, 100, 100));
        }
    }

    @Test
    void pivotChartReadsBackItsPivotSource() {
        Workbook wb = withData();
        Sheet s = wb.sheet(0);
        // The pivot is placed at F2 over the whole data block; its returned index feeds both
        // pivotTable and addPivotChart.
        int p = s.addPivotTable("Regions", "F2", "Sheet1!A1:C4");
        PivotTableView pivot = s.pivotTable(p);
        pivot.addRowField("Region");
        pivot.addDataField("North", AggregateFunction.SUM);
        pivot.addFilterField("South"); // a page-field block and a blank row above the row labels
        pivot.refresh();
        // The four numbers are the chart anchor, read back unchanged below; a pivot index that
        // does not exist gives -1 instead of an exception.
        int c = s.addPivotChart(p, "bar", 2, 9, 16, 15);
        assertEquals(-1, s.addPivotChart(p + 5, "bar", 0, 0, 5, 5));
        s.chart(c).setTitle("By region");
        try (Workbook back = reopen(wb)) {
            ChartView v = back.sheet(0).chart(c);
            // The pivot source reads back as the sheet name and the pivot table name joined by an
            // exclamation mark.
            assertEquals("Sheet1!Regions", back.sheet(0).charts().get(c).pivotSource());
            assertEquals("bar", v.type());
            assertEquals("By region", v.title());
            assertArrayEquals(new int[]{2, 9, 16, 15}, v.anchor());
            assertEquals(1, v.seriesCount());
            // One data field gives one series; its values sit at G5:G7 rather than directly under
            // F2 because the filter field's block pushes the row labels down.
            assertEquals("G5:G7", v.seriesValues(0));
        }
    }

    @Test
    void copiedSheetHasTheChartsAndSparklinesAsItsOwn() throws IOException {
        Workbook wb = withData();
        wb.sheet(0).addChart(Chart.column().title("Sales").series("North", "B2:B4", "A2:A4").build());
        wb.sheet(0).addSparkline("line", "B2:C4", "E2:E4");
        try (Workbook back = reopen(wb)) { // the chart is now a chart part in the file, which POI copies
            // Only the copy's chart gets the new title while the original keeps Sales, so the copy
            // owns its chart part rather than sharing it.
            back.copySheet(back.sheet(0), "Copy").chart(0).setTitle("Copied");
            assertEquals("Sales", back.sheet(0).chart(0).title());
            Path file = dir.resolve("copy.xlsx");
            back.save(file);
            try (Workbook again = Workbook.open(file);
                    XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(Files.readAllBytes(file)))) {
                assertEquals(List.of("Copied"), again.sheet("Copy").charts().stream().map(Chart::title).toList());
                assertEquals(1, again.sheet("Copy").sparklines().size());
                assertEquals(1, poi.getSheet("Copy").getDrawingPatriarch().getCharts().size());
            }
        }
    }

    // ---- Chart sheets ----

    @Test
    void chartSheetsAreKeptApartFromWorksheets() {
        Workbook wb = withData();
        // Chart sheets have their own index space starting at 0 and do not count toward
        // sheetCount.
        assertEquals(0, wb.addChartSheet("Overview", Chart.pie().title("Share").series("S", "Sheet1!B2:B4").build()));
        assertEquals(1, wb.addChartSheet("Trend", Chart.line().series("T", "Sheet1!C2:C4").build()));
        // Names clash case-insensitively with both worksheets and existing chart sheets, so sheet1
        // and trend are rejected.
        assertThrows(AxyraException.class, () -> wb.addChartSheet("sheet1", Chart.line().build()));
        assertThrows(AxyraException.class, () -> wb.addChartSheet("trend", Chart.line().build()));
        wb.chartSheetChart(0).setTitle("Share 2024").setHoleSize(30);
        assertEquals(1, wb.sheetCount());
        try (Workbook back = reopen(wb)) {
            assertEquals(2, back.chartSheetCount());
            assertEquals(1, back.sheetCount());
            assertEquals("Trend", back.chartSheetName(1));
            ChartView v = back.chartSheetChart(0);
            assertEquals("pie", v.type());
            assertEquals("Share 2024", v.title());
            assertEquals(30, v.holeSize());
            // Removing chart sheet 0 shifts Trend down to 0; index 3 gives false, and reading a
            // name past the end throws IndexOutOfBoundsException rather than AxyraException.
            assertTrue(back.removeChartSheet(0));
            assertFalse(back.removeChartSheet(3));
            assertEquals("Trend", back.chartSheetName(0));
            assertEquals("T", back.chartSheetChart(0).seriesName(0));
            assertThrows(IndexOutOfBoundsException.class, () -> back.chartSheetName(1));
        }
    }

    // ---- Rendering ----

    @Test
    void renderedPngDrawsTitleAndSeriesFromTheCells() throws IOException {
        try (Workbook wb = withData()) {
            Sheet s = wb.sheet(0);
            // A red column series with the legend hidden, rendered at 320 by 200 pixels.
            int i = s.addChart(Chart.column().title("Sales").legendVisible(false)
                    .series("N", "B2:B4", "A2:A4", Color.rgb(255, 0, 0)).build());
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(s.renderChartToPng(i, 320, 200)));
            assertEquals(320, img.getWidth());
            assertEquals(200, img.getHeight());
            // Counts pixels whose blue channel is below 100 in the top 20 rows, where the title
            // should be drawn.
            int dark = 0;
            for (int x = 0; x < 320; x++) {
                for (int y = 0; y < 20; y++) {
                    dark += (img.getRGB(x, y) & 0xFF) < 100 ? 1 : 0;
                }
            }
            assertTrue(dark > 0, "title drawn");
            int red = red(img);
            assertTrue(red > 0);
            // Zeroing B2 and B3 leaves only 30 of the 60 plotted, so a render that rereads the
            // cells must show under two thirds of the earlier red count.
            s.cell(1, 1).setValue(CellValue.number(0));
            s.cell(2, 1).setValue(CellValue.number(0));
            assertTrue(red(ImageIO.read(new ByteArrayInputStream(s.renderChartToPng(i, 320, 200)))) < red * 2 / 3);
        }
    }

    /**
     * Counts pixels that are exactly pure red once alpha is masked off with 0xFFFFFF.
     */
    private static int red(BufferedImage img) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                n += (img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
            }
        }
        return n;
    }

    // ---- Sparklines ----

    @Test
    void sparklineGroupsSplitTheirDataAndKeepTheirStyle() {
        Workbook wb = withData();
        Sheet s = wb.sheet(0);
        // The data B2:C4 is three rows by two columns and the location E2:E4 is a column of three,
        // so the data splits by rows, one sparkline per row.
        assertEquals(0, s.addSparkline("line", "B2:C4", "E2:E4"));
        // A row of two locations splits the same data by columns instead; a single location takes
        // the whole range, sheet prefix included.
        assertEquals(1, s.addSparkline("column", "B2:C4", "B6:C6"));
        assertEquals(2, s.addSparkline("winLoss", "Sheet1!B2:B4", "F2"));
        // setSparklineStyle returns true for an existing group index and false for an unknown one
        // such as 7.
        assertTrue(s.setSparklineStyle(0, SparklineStyle.defaults().withSeriesColor("#FF0000")
                .withHighColor("#00FF00").withCustomAxis(0, 40)));
        assertFalse(s.setSparklineStyle(7, SparklineStyle.defaults()));
        // An unknown type, four locations for three data rows, and a two-dimensional location
        // block all throw.
        assertThrows(AxyraException.class, () -> s.addSparkline("pie", "B2:B4", "G2"));
        assertThrows(AxyraException.class, () -> s.addSparkline("line", "B2:C4", "E2:E5"));
        assertThrows(AxyraException.class, () -> s.addSparkline("line", "B2:C4", "E2:F4"));
        try (Workbook back = reopen(wb)) {
            List<SparklineGroup> groups = back.sheet(0).sparklines();
            assertEquals(3, groups.size());
            SparklineGroup line = groups.get(0);
            assertEquals("line", line.type());
            assertEquals(List.of(new Sparkline("B2:C2", "E2"), new Sparkline("B3:C3", "E3"),
                    new Sparkline("B4:C4", "E4")), line.sparklines());
            assertEquals("#FF0000", line.seriesColor());
            assertTrue(line.showHigh());
            // The custom axis of 0 to 40 reads back as a manual maximum of 40.
            assertEquals(40.0, line.manualMax());
            assertEquals(List.of(new Sparkline("B2:B4", "B6"), new Sparkline("C2:C4", "C6")),
                    groups.get(1).sparklines());
            assertEquals("winLoss", groups.get(2).type());
            assertEquals(List.of(new Sparkline("Sheet1!B2:B4", "F2")), groups.get(2).sparklines());
            assertNull(groups.get(2).seriesColor());
        }
    }

    // ---- Slicers and timelines ----

    @Test
    void slicersKeepStyleSelectionAndAnchor() {
        Workbook wb = withData();
        // Slicer names are matched without regard to case: region clashes with Region, and product
        // finds Product.
        wb.addSlicer("Region", "Sales[Region]");
        wb.addSlicer("Product", "Product", "Pivot1", 0, 2, 5, 10, 8);
        wb.addSlicer("Year", "Year", null, "Slicer_Years", 0, 12, 5, 20, 8);
        assertThrows(AxyraException.class, () -> wb.addSlicer("region", "Sales[Year]"));
        assertTrue(wb.setSlicerStyle("product", "SlicerStyleDark2"));
        assertTrue(wb.setSlicerSelection("Region", "East", "West"));
        assertFalse(wb.setSlicerSelection("Nope", "East"));
        assertFalse(wb.setSlicerStyle("Nope", "SlicerStyleDark2"));
        // Unknown names give false from the setters and an empty array from slicerSelection.
        assertEquals(0, wb.slicerSelection("Nope").length);
        try (Workbook back = reopen(wb)) {
            assertEquals(3, back.slicerCount());
            List<Slicer> slicers = back.slicers();
            // The short form fills defaults: caption equal to the name, cache Slicer_ plus the
            // name, SlicerStyleLight1, an empty string for no pivot table, and sheetIndex -1 with
            // a zero anchor.
            assertEquals(new Slicer("Region", "Region", "Slicer_Region", "Sales[Region]", "", "SlicerStyleLight1",
                    List.of("East", "West"), -1, 0, 0, 0, 0), slicers.get(0));
            assertEquals(new Slicer("Product", "Product", "Slicer_Product", "Product", "Pivot1", "SlicerStyleDark2",
                    List.of(), 0, 2, 5, 10, 8), slicers.get(1));
            // An explicit cache name given to addSlicer is kept instead of the default.
            assertEquals("Slicer_Years", slicers.get(2).cacheName());
            assertArrayEquals(new String[]{"East", "West"}, back.slicerSelection("region"));
        }
    }

    @Test
    void timelinesKeepTheirDateRange() {
        Workbook wb = withData();
        // Timelines start with no range, so timelineRange returns null until one is set.
        wb.addTimeline("Orders", "Pivot1", "OrderDate");
        wb.addTimeline("Shipping", "Pivot1", "ShipDate", 0, 3, 6, 9, 12);
        assertNull(wb.timelineRange("Orders"));
        // A null end date leaves the range open; a range ending before it starts is rejected with
        // false.
        assertTrue(wb.setTimelineRange("Orders", LocalDate.of(2024, 1, 1), null));
        assertTrue(wb.setTimelineRange("Shipping", LocalDate.of(2024, 3, 1), LocalDate.of(2024, 3, 31)));
        assertFalse(wb.setTimelineRange("Shipping", LocalDate.of(2024, 5, 1), LocalDate.of(2024, 4, 1)));
        assertFalse(wb.setTimelineRange("Nope", LocalDate.of(2024, 1, 1), null));
        assertNull(wb.timelineRange("Nope"));
        try (Workbook back = reopen(wb)) {
            assertEquals(2, back.timelineCount());
            List<Timeline> timelines = back.timelines();
            // Defaults for the short form: cache NativeTimeline_ plus the field name, level
            // months, no range, and sheetIndex -1 with a zero anchor.
            assertEquals(new Timeline("Orders", "OrderDate", "NativeTimeline_OrderDate", "Pivot1", "OrderDate",
                    "months", null, -1, 0, 0, 0, 0), timelines.get(0));
            assertEquals(List.of(0, 3, 6, 9, 12), List.of(timelines.get(1).sheetIndex(), timelines.get(1).row(),
                    timelines.get(1).col(), timelines.get(1).endRow(), timelines.get(1).endCol()));
            assertArrayEquals(new LocalDate[]{LocalDate.of(2024, 1, 1), null}, back.timelineRange("Orders"));
            assertArrayEquals(new LocalDate[]{LocalDate.of(2024, 3, 1), LocalDate.of(2024, 3, 31)},
                    back.timelineRange("shipping"));
            // Setting both ends to null clears the range, so it reads as null again.
            assertTrue(back.setTimelineRange("Orders", null, null));
            assertNull(back.timelineRange("Orders"));
        }
    }
}
