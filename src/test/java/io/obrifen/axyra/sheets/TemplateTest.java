/*
 * Tests feed one nested data map to TemplateMarkers.process and SmartMarkers.process and compare
 * the filled sheet. Cells are written and read through the put and get helpers, whose strings use
 * commas between cells and semicolons between rows. Markers take the form ${path}, where a suffix
 * after a colon selects an aggregate, a group or a subtotal.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.template.SmartMarkers;
import io.obrifen.axyra.sheets.template.TemplateMarkers;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import static io.obrifen.axyra.sheets.DataToolTest.get;
import static io.obrifen.axyra.sheets.DataToolTest.put;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Template markers on the natives of the data tools and the core: scalars and paths, whole-list
 * aggregates, a group with its subtotal row, an empty list, a row repeated per list element.
 */
class TemplateTest {

    /**
     * The path cust.name reaches this record's name() accessor.
     */
    record Cust(String name) {}

    private static Map<String, Object> data() {
        // The four qty values 5, 1, 2 and 7 give count 4, sum 15, avg 3.75, min 1 and max 7; "one"
        // is a single group "E" with q 4, and "none" is empty.
        return Map.of("title", "Q1", "total", 12.5, "flag", true, "cust", new Cust("Ada"), "day", LocalDate.of(2024, 1, 5),
                "items", List.of(Map.of("qty", 5), Map.of("qty", 1), Map.of("qty", 2), Map.of("qty", 7)),
                "one", List.of(Map.of("g", "E", "q", 4)), "none", List.of());
    }

    @Test
    void templateMarkersFillScalarsAggregatesAndGroups() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // Text around a marker is kept, so the count 4 is spliced into the sentence.
            s.cell(0, 0).setValue(CellValue.text("Report ${title} (${items.qty:count} rows)"));
            // ${missing} leaves an empty cell and true is written as TRUE; the second row holds
            // avg 3.75, min 1 and sum 15.
            put(s, 1, 0, "${total},${cust.name},${missing},${flag};${items.qty:avg},${items.qty:min},${items.qty:sum}");
            // The group row yields E and 4, and its formula =B5*2 evaluates to 8; the subtotal row
            // yields "E total" with sum 4.
            put(s, 4, 0, "${one.g:group},${one.q},=B5*2;${one.g:groupname} total,${one.q:subtotal-sum}");
            // A marker over an empty list blanks only its own cell, while "keep" stays.
            put(s, 7, 0, "${none.x},keep");
            TemplateMarkers.process(s, data());
            assertEquals("Report Q1 (4 rows)", get(s, "A1"));
            assertEquals("12.5,Ada,,TRUE;3.75,1,15,", get(s, "A2:D3"));
            assertEquals("E,4,8;E total,4,", get(s, "A5:C6"));
            assertEquals(",keep", get(s, "A8:B8"));
        }
    }

    @Test
    void templateRowRepeatsPerElementWithItsFormulasShifted() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // The one template row repeats four times, pushing "end" down to row 5; each copy's
            // formula refers to its own row, for example row 4 holds 7 and A4*2 = 14.
            put(s, 0, 0, "${items.qty},=A1*2;end,");
            TemplateMarkers.process(s, data());
            assertEquals("5,10;1,2;2,4;7,14;end,", get(s, "A1:B5"));
            assertEquals("A4*2", s.cell(3, 1).formula());
        }
    }

    @Test
    void aListAboveMovesTheArrayBlocksOfARepeatedRow() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "${items.qty};_;${items.qty}");
            // After the first list adds three rows, this row moves from 3 to 6 and then repeats
            // for rows 6..9; each copy gets its own array block, and the last is B9:C9 with
            // A9*{1,2} = 7,14.
            s.range("B3:C3").setArrayFormula("A3*{1,2}");
            TemplateMarkers.process(s, data());
            // The checks run on both the live sheet and a saved-and-reopened copy.
            try (Workbook back = DataToolTest.reopen(wb)) {
                for (Sheet x : List.of(s, back.sheet(0))) {
                    assertEquals("5,,;1,,;2,,;7,,;,,;5,5,10;1,1,2;2,2,4;7,7,14", get(x, "A1:C9"));
                    assertEquals(List.of("B6:C6", "B9:C9", "A9*{1,2}"), List.of(x.range("B6").spillRange(),
                        x.range("B9").spillRange(), x.cell(8, 1).formula()));
                }
            }
        }
    }

    @Test
    void smartMarkersWriteDatesAsText() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            put(s, 0, 0, "${day},${items.qty:max},On ${day} ${title};${none.x},keep,");
            // SmartMarkers writes the LocalDate as the text 2024-01-05, both alone and inside a
            // longer string.
            SmartMarkers.process(s, data());
            assertEquals("2024-01-05,7,On 2024-01-05 Q1;,keep,", get(s, "A1:C2"));
        }
    }
}
