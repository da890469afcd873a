/*
 * Tests cover the Workbook-level API: sheet order and visibility, copying sheets within and
 * between workbooks, combining and splitting into files, formula policies on save, calculation
 * settings, user functions and licence status. Most tests save into the temporary directory and
 * reopen with Workbook.open. One test reads the file with Apache POI's XSSFWorkbook to check which
 * tab is selected.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.calc.CalcMode;
import io.obrifen.axyra.sheets.io.FormulaPolicy;
import io.obrifen.axyra.sheets.io.SaveOptions;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Workbook jobs: sheets, copies, split, save options, calculation settings, UDFs, licence. */
class WorkbookTest {

    @TempDir
    Path dir;

    /**
     * Sheet names in tab order, so that order changes can be compared as lists.
     */
    private static List<String> names(Workbook wb) {
        return wb.sheets().stream().map(Sheet::name).toList();
    }

    @Test
    void manageSheetsAndTheirVisibility() throws Exception {
        Path file = dir.resolve("sheets.xlsx");
        try (Workbook wb = Workbook.create()) {
            // Trace: [Sheet1] → [Sheet1, Data] → [Cover, Sheet1, Data] → [Cover, Sheet1, Data,
            // Old] → Old renamed Archive → Archive moved to 1 → Sheet1 deleted, leaving [Cover,
            // Archive, Data].
            wb.createSheet("Data");
            wb.insertSheet(0, "Cover");
            wb.createSheet("Old");
            wb.renameSheet(3, "Archive");
            wb.moveSheet(3, 1);
            wb.deleteSheet(wb.sheet("Sheet1").index());
            // Index 9 lies past the end of the sheet list, so the insert throws AxyraException.
            assertThrows(AxyraException.class, () -> wb.insertSheet(9, "Far"));
            assertEquals(List.of("Cover", "Archive", "Data"), names(wb));
            // Index 2 is Data, which the reopened workbook reports as active.
            wb.setActiveSheet(2);
            wb.sheet(1).setVisibility(Visibility.VERY_HIDDEN);
            wb.sheet(0).setVisibility(Visibility.HIDDEN);
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            assertEquals(3, wb.sheetCount());
            assertEquals("Data", wb.activeSheet().name());
            assertEquals(Visibility.HIDDEN, wb.sheet("Cover").visibility());
            assertEquals(Visibility.VERY_HIDDEN, wb.sheet("Archive").visibility());
            assertEquals(Visibility.VISIBLE, wb.sheet(2).visibility());
            // Looking up an unknown name throws IllegalArgumentException, while renaming to an
            // existing name throws AxyraException.
            assertThrows(IllegalArgumentException.class, () -> wb.sheet("Nope"));
            assertThrows(AxyraException.class, () -> wb.renameSheet(0, "Data"));
        }
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook poi = new XSSFWorkbook(in)) {
            assertEquals(List.of(false, false, true), List.of(poi.getSheetAt(0).isSelected(), poi.getSheetAt(1).isSelected(),
                    poi.getSheetAt(2).isSelected()), "only the active sheet's tab is selected");
        }
    }

    @Test
    void copyCombineAndSplit() throws Exception {
        try (Workbook a = Workbook.create(); Workbook b = Workbook.create()) {
            Sheet src = a.sheet(0);
            src.cell(0, 0).setValue(CellValue.number(3));
            src.cell(0, 1).setFormula("A1*2");
            // Together with the lines below, this gives the source a value, a formula, a merge, a
            // width, a bold style and an array formula to check on the copies.
            src.range(2, 0, 2, 1).merge();
            src.setColumnWidth(0, 20);
            src.cell(0, 0).setStyle(io.obrifen.axyra.sheets.style.CellStyle.builder().bold(true).build());
            // The array formula covers A2:B2; B2 = B1*2 = 6*2 = 12.
            src.range(1, 0, 1, 1).setArrayFormula("A1:B1*2");
            assertEquals("Copy", a.copySheet(src, "Copy").name());
            assertEquals(CellValue.number(6), a.sheet("Copy").cell(0, 1).value());

            // copySheetFrom takes sheet 0 of workbook a into b, carrying over the formula, merge,
            // width, style and array formula checked below.
            Sheet imported = b.copySheetFrom(a, 0, "Imported");
            assertEquals("A1*2", imported.cell(0, 1).formula());
            assertEquals(CellValue.number(6), imported.cell(0, 1).value());
            Range merged = imported.mergedRegions().get(0);
            assertEquals(List.of(2, 0, 2, 1), List.of(merged.firstRow(), merged.firstColumn(), merged.lastRow(), merged.lastColumn()));
            assertEquals(20, imported.columnWidth(0), 0.01);
            assertTrue(imported.cell(0, 0).style().bold());
            assertEquals("A2:B2", imported.range(1, 0, 1, 1).arrayFormulaRefs()[0][0]);
            assertEquals(CellValue.number(12), imported.cell(1, 1).value());

            // b holds [Sheet1, Imported] and a holds [Sheet1, Copy]; the clashing name is appended
            // as "Sheet1 (2)".
            b.combine(a);
            assertEquals(List.of("Sheet1", "Imported", "Sheet1 (2)", "Copy"), names(b));

            // Each sheet of a goes to its own file, with {name} replaced by the sheet name, so two
            // sheets give two files.
            List<Path> files = a.splitToFiles(dir, "{name}.xlsx");
            assertEquals(2, files.size());
            try (Workbook part = Workbook.open(dir.resolve("Sheet1.xlsx"))) {
                assertEquals(List.of("Sheet1"), names(part));
                assertEquals(CellValue.number(6), part.sheet(0).cell(0, 1).value());
            }
        }
        try (Workbook fresh = Workbook.create()) {
            assertEquals(List.of("Sheet1"), names(fresh));
        }
    }

    @Test
    void saveOptionsFormulaPolicies() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            s.cell(0, 0).setValue(CellValue.number(2));
            s.cell(0, 1).setFormula("A1+1");
            s.range(0, 2, 0, 3).setArrayFormula("A1:B1*2");
            // With the comment and hyperlink both kept, A1's contentFlags value is 3; with both
            // skipped it is 0.
            s.cell(0, 0).setComment("me", "note");
            s.cell(0, 0).setHyperlink("https://example.org");
            wb.setCalcMode(CalcMode.MANUAL);
            for (FormulaPolicy policy : FormulaPolicy.values()) {
                // Each policy saves to its own file, named after the policy.
                Path file = dir.resolve(policy + ".xlsx");
                boolean skip = policy == FormulaPolicy.VALUES_ONLY;
                wb.save(file, SaveOptions.create().formulaPolicy(policy).skipComments(skip).skipHyperlinks(skip));
                try (Workbook back = Workbook.open(file)) {
                    Cell b1 = back.sheet(0).cell(0, 1);
                    assertEquals(skip ? 0 : 3, back.sheet(0).range(0, 0, 0, 0).contentFlags()[0]);
                    switch (policy) {
                        case KEEP -> {
                            assertEquals("A1+1", b1.formula());
                            assertEquals(CellValue.number(3), b1.value());
                        }
                        // BLANK keeps the formula text, but the reopened cell has a blank value.
                        case BLANK -> {
                            assertEquals("A1+1", b1.formula());
                            assertEquals(CellValue.blank(), b1.value());
                        }
                        // VALUES_ONLY drops formulas, including the array formula, whose D1 keeps
                        // its value B1*2 = 3*2 = 6.
                        case VALUES_ONLY -> {
                            assertNull(b1.formula());
                            assertEquals(CellValue.number(3), b1.value());
                            assertNull(back.sheet(0).cell(0, 3).formula());
                            assertEquals(CellValue.number(6), back.sheet(0).cell(0, 3).value());
                        }
                    }
                }
            }
            // Saving under any policy leaves the in-memory formula untouched.
            assertEquals("A1+1", s.cell(0, 1).formula());
        }
    }

    @Test
    void calculationSettingsRoundTrip() {
        Path file = dir.resolve("calc.xlsx");
        LocalDate day = LocalDate.of(2024, 3, 5);
        try (Workbook wb = Workbook.create()) {
            wb.setCalcMode(CalcMode.AUTOMATIC_EXCEPT_TABLES);
            wb.setIterativeCalc(true, 50, 0.001);
            // Under the 1904 date system the written date reads back as the same LocalDate after
            // reopening.
            wb.setDate1904(true);
            wb.sheet(0).cell(0, 0).setDate(day);
            wb.setLocale("de-DE");
            assertEquals("de-DE", wb.locale());
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            assertEquals(CalcMode.AUTOMATIC_EXCEPT_TABLES, wb.calcMode());
            assertTrue(wb.date1904());
            assertEquals(day, wb.sheet(0).cell(0, 0).dateValue());
        }
    }

    @Test
    void userDefinedFunctionsAndEvaluateOnASheet() {
        Path file = dir.resolve("udf.xlsx");
        try (Workbook wb = Workbook.create()) {
            Sheet data = wb.createSheet("Data");
            data.range(0, 0, 1, 1).setValues(new CellValue[][]{
                {CellValue.number(1), CellValue.text("x")}, {CellValue.number(2), CellValue.bool(true)}});
            // A numeric function receives plain numbers; the lowercase name "twice" is found from
            // TWICE in the formula, giving 21*2 = 42.
            wb.registerFunction("twice", args -> args[0] * 2);
            // A typed function receives CellValue arguments, and a range arrives as a
            // CellValue.Array of rows; here 2x2, with element [1][1] being the boolean true.
            wb.registerTypedFunction("describe", args -> {
                CellValue.Array range = (CellValue.Array) args[0];
                return CellValue.text(range.rows().length + "x" + range.rows()[0].length + ":" + range.rows()[1][1]);
            });
            Sheet s = wb.sheet(0);
            s.cell(0, 0).setFormula("TWICE(21)");
            s.cell(0, 1).setFormula("describe(Data!A1:B2)");
            s.cell(0, 2).setFormula("NOSUCHFN(1)");
            assertEquals(CellValue.number(42), s.cell(0, 0).value());
            assertEquals(CellValue.text("2x2:Bool[value=true]"), s.cell(0, 1).value());
            // An unregistered function name evaluates to CellValue.error(5).
            assertEquals(CellValue.error(5), s.cell(0, 2).value());
            // The formula is evaluated against the Data sheet, so A1:A2 sums 1+2 = 3.
            assertEquals(CellValue.number(3), wb.evaluate("SUM(A1:A2)", data));
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            // The reopened workbook has no function registered, and A1 reads as error(5), the same
            // result as the unknown function above.
            assertEquals(CellValue.error(5), wb.sheet(0).cell(0, 0).value());
        }
    }

    @Test
    void licenceRefusesEveryToken() {
        // Any token yields EVALUATION with no features; License.status() then reports the same
        // state, and "pdf" is disabled.
        LicenseInfo info = Workbook.setLicense("any-token");
        assertEquals(LicenseStatus.EVALUATION, info.state());
        assertTrue(info.features().isEmpty());
        assertEquals(LicenseStatus.EVALUATION, License.status().state());
        assertFalse(License.isFeatureEnabled("pdf"));
    }
}
