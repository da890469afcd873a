/*
 * Exercises the core cell workflow on fresh or reopened workbooks. It covers value tags and number
 * arrays surviving a save, formula results under automatic and manual calculation, and
 * array-formula anchors. It also checks style enum round trips through CellStyle and the
 * exceptions for a missing file and a malformed formula.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.calc.CalcMode;
import io.obrifen.axyra.sheets.style.BorderStyle;
import io.obrifen.axyra.sheets.style.CellStyle;
import io.obrifen.axyra.sheets.style.Color;
import io.obrifen.axyra.sheets.style.Side;
import io.obrifen.axyra.sheets.style.Underline;
import io.obrifen.axyra.sheets.style.VAlign;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Core jobs: values round trip, formulas and calculation, array formulas, the style enums. */
class CoreTest {

    @TempDir
    Path dir;

    @Test
    void valuesOfEveryTagSurviveSaveAndOpen() {
        Path file = dir.resolve("values.xlsx");
        // The fifth value, error 9, is read back below as the text #SPILL!.
        CellValue[][] row = {{CellValue.number(2.5), CellValue.text("abc"), CellValue.bool(true),
            CellValue.error(7), CellValue.error(9), CellValue.blank()}};
        try (Workbook wb = Workbook.create()) {
            wb.sheet(0).range(0, 0, 0, 5).setValues(row);
            // The formula goes in before its inputs exist; A2 and B2 become 1.5 and -2 on the next
            // line, so the saved result must be -3.
            wb.sheet(0).cell(2, 0).setFormula("A2*B2");
            wb.sheet(0).range(1, 0, 1, 1).setNumbers(new double[]{1.5, -2});
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            assertEquals("Sheet1", wb.sheet(0).name());
            assertArrayEquals(row[0], wb.sheet(0).range(0, 0, 0, 5).values()[0]);
            // Reading three cells where only two hold numbers gives NaN for the blank third.
            assertArrayEquals(new double[]{1.5, -2, Double.NaN}, wb.sheet(0).range(1, 0, 1, 2).numbers());
            assertEquals("#SPILL!", wb.sheet(0).cell(0, 4).formattedText());
            // In manual mode the value read is the stored result, as the assertion message says.
            wb.setCalcMode(CalcMode.MANUAL);
            assertEquals(CellValue.number(-3), wb.sheet(0).cell(2, 0).value(), "the save wrote the current result");
        }
    }

    @Test
    void formulasEvaluateAndRecalculate() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            assertEquals(CellValue.number(7), wb.evaluate("=IF(1>0,7,8)"), "no cell at A1 yet");
            s.cell(1, 0).setFormula("NoSuchSheet!A1");
            // A reference to a sheet that does not exist gives the same result through evaluate as
            // through a cell formula.
            assertEquals(s.cell(1, 0).value(), wb.evaluate("NoSuchSheet!A1"));
            s.cell(0, 0).setValue(CellValue.number(4));
            s.cell(0, 1).setFormula("=A1*3");
            s.cell(0, 2).setFormula("A1/0");
            assertEquals(CellValue.number(12), s.cell(0, 1).value());
            // Division by zero yields error code 2.
            assertEquals(CellValue.error(2), s.cell(0, 2).value());
            assertEquals("A1*3", s.cell(0, 1).formula());
            // In manual mode a formula keeps its last result until the workbook is recalculated; an
            // unknown function does not stop the recalculation.
            wb.setCalcMode(CalcMode.MANUAL);
            s.cell(0, 3).setFormula("NOSUCHFN(A1)");
            s.cell(0, 0).setValue(CellValue.number(5));
            assertEquals(CellValue.number(12), s.cell(0, 1).value());
            wb.recalculate();
            // After recalculation B1 is 5*3=15, and the unknown function in D1 gives error 5
            // rather than stopping the run.
            assertEquals(CellValue.number(15), s.cell(0, 1).value());
            assertEquals(CellValue.error(5), s.cell(0, 3).value());
            // evaluate sees the new A1: 5*4=20.
            assertEquals(CellValue.number(20), wb.evaluate("A1*4"));
        }
    }

    @Test
    void arrayFormulaRefsMarkTheBlockAnchor() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            s.range(0, 0, 0, 2).setValues(new CellValue[][]{{CellValue.number(1), CellValue.number(2),
                CellValue.number(3)}});
            // One array formula fills B2:D2 with the doubled row 2, 4, 6.
            s.range(1, 1, 1, 3).setArrayFormula("A1:C1*2");
            s.cell(2, 0).setFormula("A1+1");
            String[][] refs = s.range(0, 0, 2, 3).arrayFormulaRefs();
            // Only the anchor cell B2 reports the block's ref; C2 inside the block and the plain
            // formula in A3 both give null.
            assertEquals("B2:D2", refs[1][1]);
            assertNull(refs[1][2]);
            assertNull(refs[2][0]);
            assertEquals(CellValue.number(4), s.cell(1, 2).value());
        }
    }

    @Test
    void styleEnumsRoundTripThroughCellStyle() {
        try (Workbook wb = Workbook.create()) {
            Cell cell = wb.sheet(0).cell(0, 0);
            cell.setStyle(CellStyle.builder().border(Side.LEFT, BorderStyle.MEDIUM_DASHED, Color.parse("#FF0000FF"))
                    .underline(Underline.DOUBLE).verticalAlign(VAlign.CENTER).build());
            CellStyle back = cell.style();
            assertEquals(BorderStyle.MEDIUM_DASHED, back.border(Side.LEFT).style());
            assertEquals(Underline.DOUBLE, back.underline());
            assertEquals(VAlign.CENTER, back.verticalAlign());
        }
    }

    @Test
    void errorPaths() {
        // Opening a path with no file throws the I/O exception type.
        assertThrows(AxyraIoException.class, () -> Workbook.open(dir.resolve("missing.xlsx")));
        try (Workbook wb = Workbook.create()) {
            // The unbalanced parenthesis makes setFormula itself throw.
            assertThrows(AxyraFormulaException.class, () -> wb.sheet(0).cell(0, 0).setFormula("=SUM(A1"));
        }
    }
}
