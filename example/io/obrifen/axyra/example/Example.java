/*
 * Walks the basic lifecycle of a workbook. It fills two labelled inputs, puts a formula in B3 that
 * multiplies them, recalculates and prints the result, and saves to a fresh temporary directory.
 * It then reopens the file and prints B3 again to show that the saved value came back.
 */
package io.obrifen.axyra.example;

import io.obrifen.axyra.sheets.Cell;
import io.obrifen.axyra.sheets.CellValue;
import io.obrifen.axyra.sheets.Sheet;
import io.obrifen.axyra.sheets.Workbook;

import java.nio.file.Files;
import java.nio.file.Path;

/** A library user's first program: write, calculate, save, reopen. */
public final class Example {

    private Example() {}

    public static void main(String[] args) throws Exception {
        Path file = Files.createTempDirectory("axyra-example").resolve("example.xlsx");
        try (Workbook wb = Workbook.create()) {
            Sheet sheet = wb.sheet(0);
            sheet.cell(0, 0).setValue(CellValue.text("Price"));
            sheet.cell(0, 1).setValue(CellValue.number(19.5));
            sheet.cell(1, 0).setValue(CellValue.text("Quantity"));
            sheet.cell(1, 1).setValue(CellValue.number(4));
            Cell total = sheet.cell(2, 1);
            total.setFormula("=B1*B2");
            // Recalculating before the read makes the total current: 19.5 times 4 gives 78.
            wb.recalculate();
            System.out.println("Total: " + total.value());
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            System.out.println("Reopened " + file.getFileName() + ", B3 = " + wb.sheet(0).cell(2, 1).value());
        }
    }
}
