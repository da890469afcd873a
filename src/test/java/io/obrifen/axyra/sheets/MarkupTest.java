/*
 * Tests for a spreadsheet library's markup features: notes, threaded comments, hyperlinks, defined
 * names, data validation, conditional formats, and sheet, workbook and write protection. Most
 * tests pass a build lambda and a check lambda to roundTrip. It runs the check on the live
 * workbook, saves it, reopens the file and runs the same check again, so one set of assertions
 * covers both the in-memory model and the saved file. Where the library offers no getter, a test
 * reopens the saved file with Apache POI through poi and reads its XML beans directly. The map
 * helper reduces a rule's JSON to its content so that built and read-back rules can be compared.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.Comment;
import io.obrifen.axyra.sheets.content.CommentRun;
import io.obrifen.axyra.sheets.content.ConditionalFormat;
import io.obrifen.axyra.sheets.content.Hyperlink;
import io.obrifen.axyra.sheets.content.ProtectedRange;
import io.obrifen.axyra.sheets.content.ThreadedComment;
import io.obrifen.axyra.sheets.content.TimePeriod;
import io.obrifen.axyra.sheets.content.Validation;
import io.obrifen.axyra.sheets.content.WriteProtection;
import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.style.BorderStyle;
import io.obrifen.axyra.sheets.style.Color;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCfRule;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Markup jobs: notes, threaded comments, hyperlinks, names, validation, conditional formats, protection. */
class MarkupTest {

    /**
     * JUnit injects a fresh temporary directory for each test, and roundTrip writes every saved
     * workbook into it.
     */
    @TempDir
    Path dir;

    /** Builds on a new two-sheet workbook, checks it, saves, reopens and checks again; returns the saved file. */
    private Path roundTrip(Consumer<Workbook> build, Consumer<Workbook> check) {
        // The nanoTime suffix gives each call its own file name, so a test that calls roundTrip
        // more than once does not overwrite an earlier file.
        Path file = dir.resolve("book" + System.nanoTime() + ".xlsx");
        // The first workbook is closed by try-with-resources before the saved file is reopened.
        try (Workbook wb = Workbook.create()) {
            // A new workbook starts with one sheet, which the tests' formulas refer to as Sheet1.
            // Adding a second sheet lets tests use sheet(1) for scoped names and cross-sheet
            // comments.
            wb.createSheet("Sheet2");
            build.accept(wb);
            // The check also runs after reopening, so it must leave the workbook unchanged. This
            // is why the checks only call things like a failing unprotect("wrong") and then assert
            // that the state held.
            check.accept(wb);
            // Saving happens only after the in-memory check, so a failure there is reported before
            // any file is written.
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            check.accept(wb);
        }
        return file;
    }

    /**
     * The caller owns the returned POI workbook and must close it. Closing the stream right after
     * construction works because XSSFWorkbook reads the whole stream while it is being
     * constructed.
     */
    private static XSSFWorkbook poi(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return new XSSFWorkbook(in);
        }
    }

    // ---- Notes ----

    @Test
    void notesPlainRichAndLaidOut() throws Exception {
        Path file = roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            // The second setComment on the same cell replaces the first, so the check expects
            // Bob's "second" and not Ann's "first".
            s.cell(0, 0).setComment("Ann", "first");
            s.cell(0, 0).setComment(new Comment("Bob", "second"));
            s.cell(0, 1).setComment("Ann", "neighbour");
            // The rich note's plain text is the runs joined in order: "Bold " plus "plain" reads
            // back as "Bold plain".
            s.cell(2, 2).setRichComment("Cy", CommentRun.of("Bold ").withBold().withColor("#FFFF0000"),
                    CommentRun.of("plain").withFont("Arial", 12.0).withItalic().withUnderline().withStrikethrough());
            // setCommentLayout reports true when the cell has a note to resize and show. On F6,
            // which has no note, it returns false and creates nothing.
            assertTrue(s.cell(0, 0).setCommentLayout(300, 150, true));
            assertFalse(s.cell(5, 5).setCommentLayout(100, 100, true));
            // A note that is set and then removed leaves no trace; the check asserts a null
            // comment for A5.
            s.cell(4, 0).setComment("X", "gone");
            s.cell(4, 0).removeComment();
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals(new Comment("Bob", "second"), s.cell(0, 0).comment());
            assertEquals(new Comment("Ann", "neighbour"), s.cell(0, 1).comment());
            // Plain notes report null runs, just like a cell with no note at all (J10 below).
            assertNull(s.cell(0, 0).commentRuns());
            assertNull(s.cell(4, 0).comment());
            assertNull(s.cell(9, 9).commentRuns());
            assertEquals(new Comment("Cy", "Bold plain"), s.cell(2, 2).comment());
            // Unset run properties read back as null font and size and false flags. The colour
            // string is kept exactly as given.
            assertEquals(List.of(new CommentRun("Bold ", null, null, true, false, false, false, "#FFFF0000"),
                    new CommentRun("plain", "Arial", 12.0, false, true, true, true, null)), s.cell(2, 2).commentRuns());
        });
        // POI: a note's box size and shown state have no getter
        try (XSSFWorkbook wb = poi(file)) {
            // CellAddress takes (row, column), so these are the notes on A1 and B1.
            XSSFComment big = wb.getSheetAt(0).getCellComment(new CellAddress(0, 0));
            XSSFComment small = wb.getSheetAt(0).getCellComment(new CellAddress(0, 1));
            // Only A1's note was laid out with the shown flag set to true. B1 keeps the default
            // hidden state.
            assertTrue(big.isVisible());
            assertFalse(small.isVisible());
            // The 300 by 150 box on A1 ends in a later column and row than B1's default-sized
            // note.
            assertTrue(big.getClientAnchor().getCol2() > small.getClientAnchor().getCol2());
            assertTrue(big.getClientAnchor().getRow2() > small.getClientAnchor().getRow2());
        }
    }

    @Test
    void richNoteWithoutTextIsRejected() {
        try (Workbook wb = Workbook.create()) {
            Cell c = wb.sheet(0).cell(0, 0);
            // Both an empty run and no runs at all are rejected. The null comment afterwards shows
            // that a rejected call leaves the cell without a note.
            assertThrows(AxyraException.class, () -> c.setRichComment("A", CommentRun.of("")));
            assertThrows(AxyraException.class, () -> c.setRichComment("A"));
            assertNull(c.comment());
        }
    }

    // ---- Threaded comments ----

    @Test
    void threadedCommentsNestResolveAndRemove() {
        // An array is used because the lambdas cannot assign captured locals. The build lambda
        // fills the ids and the check lambda reads them back, both before and after reopening.
        String[] ids = new String[4];
        roundTrip(wb -> {
            Cell c = wb.sheet(0).cell(1, 1);
            ids[0] = c.addThreadedComment("Ann", "Is this right?");
            // Each reply names its parent by id. Replying to the reply (ids[1]) nests "Thanks" one
            // level deeper than "Yes".
            ids[1] = c.addThreadedReply(ids[0], "Bob", "Yes");
            ids[2] = c.addThreadedReply(ids[1], "Ann", "Thanks");
            ids[3] = c.addThreadedComment("Cy", "Second thread");
            String other = wb.sheet(0).cell(3, 3).addThreadedComment("Dee", "elsewhere");
            wb.sheet(1).cell(1, 1).addThreadedComment("Eve", "other sheet");
            // Replying to an id that does not exist returns null instead of an id.
            assertNull(c.addThreadedReply("{missing}", "X", "y"));
            assertTrue(c.setThreadedCommentResolved(ids[0], true));
            assertFalse(c.setThreadedCommentResolved("{missing}", true));
            // The id belongs to a comment on D4, yet removal through B2's cell handle succeeds, so
            // the lookup is not limited to that cell. The repeated call finds nothing and returns
            // false.
            assertTrue(c.removeThreadedComment(other));
            assertFalse(c.removeThreadedComment(other));
        }, wb -> {
            List<ThreadedComment> threads = wb.sheet(0).cell(1, 1).threadedComments();
            assertEquals(4, List.of(ids).stream().distinct().count());
            // Only the two top-level comments form threads; the replies sit under their parents
            // instead of being listed separately.
            assertEquals(2, threads.size());
            ThreadedComment root = threads.get(0);
            assertEquals(ids[0], root.id());
            assertEquals("Ann", root.author());
            assertTrue(root.resolved());
            // The timestamp is never supplied by the test, so a non-empty value shows it is filled
            // in automatically.
            assertFalse(root.timestamp().isEmpty());
            assertEquals("Yes", root.replies().get(0).text());
            assertEquals(ids[2], root.replies().get(0).replies().get(0).id());
            assertEquals(List.of(), threads.get(1).replies());
            assertEquals(List.of(), wb.sheet(0).cell(3, 3).threadedComments());
            // Threaded comments are kept per sheet: B2 on the second sheet holds its own thread,
            // apart from B2 on the first.
            assertEquals("other sheet", wb.sheet(1).cell(1, 1).threadedComments().get(0).text());
        });
        try (Workbook wb = Workbook.create()) {
            Cell c = wb.sheet(0).cell(0, 0);
            String root = c.addThreadedComment("A", "root");
            // The inner call's returned id is the parent of "r2", which builds a three-level chain
            // under root.
            c.addThreadedReply(c.addThreadedReply(root, "B", "r1"), "C", "r2");
            // Removing the root also drops its whole chain of replies, leaving the cell with an
            // empty list.
            assertTrue(c.removeThreadedComment(root));
            assertEquals(List.of(), c.threadedComments());
        }
    }

    // ---- Hyperlinks ----

    @Test
    void hyperlinksOfEveryKindRoundTrip() {
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            // A bare string is stored as a URL link and reads back equal to Hyperlink.url with the
            // same address.
            s.cell(0, 0).setHyperlink("https://example.org/a");
            s.cell(1, 0).setHyperlink(new Hyperlink("https://example.org/b", "Example", "Go there"));
            // The internal target is given as "Sheet2!C5" but reads back as "#Sheet2!C5", and
            // isInternal holds for it.
            s.cell(2, 0).setHyperlink(Hyperlink.internal("Sheet2!C5", "Jump"));
            s.cell(3, 0).setHyperlink(Hyperlink.email("a@example.org", "Hello", null));
            s.cell(4, 0).setHyperlink("https://example.org/old");
            // Setting a second link replaces the first rather than adding another.
            s.cell(4, 0).setHyperlink("https://example.org/new");
            s.cell(5, 0).setHyperlink("https://example.org/x");
            s.cell(5, 0).removeHyperlink();
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals(Hyperlink.url("https://example.org/a"), s.cell(0, 0).hyperlink());
            assertEquals(new Hyperlink("https://example.org/b", "Example", "Go there"), s.cell(1, 0).hyperlink());
            assertEquals(new Hyperlink("#Sheet2!C5", "Jump", null), s.cell(2, 0).hyperlink());
            assertTrue(s.cell(2, 0).hyperlink().isInternal());
            assertEquals("mailto:a@example.org?subject=Hello", s.cell(3, 0).hyperlink().address());
            assertEquals("https://example.org/new", s.cell(4, 0).hyperlink().address());
            assertNull(s.cell(5, 0).hyperlink());
        });
    }

    @Test
    void clearHyperlinksCountsOnlyThoseInTheRange() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            for (int r = 0; r < 4; r++) {
                s.cell(r, 0).setHyperlink("https://example.org/" + r);
            }
            // Links sit in A1 through A4. A2:B3 covers rows 2 and 3, so exactly two are cleared;
            // column B had no links to count.
            assertEquals(2, s.range("A2:B3").clearHyperlinks());
            assertNull(s.cell(1, 0).hyperlink());
            assertEquals("https://example.org/3", s.cell(3, 0).hyperlink().address());
            // Nothing is left in the range, so a second clear returns 0.
            assertEquals(0, s.range("A2:B3").clearHyperlinks());
        }
    }

    // ---- Defined names ----

    @Test
    void namesOfBothScopesEvaluateAndRemove() {
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            s.cell(0, 0).setValue(CellValue.number(2));
            s.cell(1, 0).setValue(CellValue.number(3));
            // The leading "=" is dropped; the check reads back the formula "Sheet1!$A$1:$A$2".
            wb.addName("Items", "=Sheet1!$A$1:$A$2");
            wb.addName("Rate", "Sheet1!$B$1");
            // The same name may exist once at workbook scope and once scoped to a sheet.
            wb.addName("Rate", "Sheet1!$A$2", wb.sheet(1));
            // Within one scope names clash regardless of case, so "rate" on the second sheet is
            // rejected.
            assertThrows(AxyraException.class, () -> wb.addName("rate", "Sheet1!$B$2", wb.sheet(1)));
            // Removing "Rate" without a sheet removes the workbook-scoped name and keeps the
            // second sheet's own "Rate".
            assertTrue(wb.removeName("Rate"));
            assertFalse(wb.removeName("Gone"));
            // On the second sheet, Rate resolves to its sheet-scoped definition, Sheet1!$A$2 = 3.
            // SUM(Items) = 2 + 3 = 5, so the formula gives 5 * 3 = 15.
            wb.sheet(1).cell(0, 2).setFormula("SUM(Items)*Rate");
        }, wb -> {
            assertEquals(2, wb.names().size());
            // A scope index of -1 marks a workbook-wide name; the sheet-scoped Rate carries index
            // 1.
            assertEquals(new NamedRange("Items", "Sheet1!$A$1:$A$2", -1), wb.findName("Items"));
            assertEquals(new NamedRange("Rate", "Sheet1!$A$2", 1), wb.findName("Rate"));
            assertEquals(CellValue.number(15), wb.sheet(1).cell(0, 2).value());
        });
        try (Workbook wb = Workbook.create()) {
            // A formula that does not parse raises the formula-specific exception, and a name that
            // starts with a digit is rejected. Neither failure leaves a name behind.
            assertThrows(AxyraFormulaException.class, () -> wb.addName("Bad", "SUM(("));
            assertThrows(AxyraException.class, () -> wb.addName("1bad", "Sheet1!$A$1"));
            assertEquals(List.of(), wb.names());
        }
    }

    // ---- Data validation ----

    private static final Validation[] VALIDATIONS = {
        Validation.list("Yes", "No", "Say \"maybe\""),
        Validation.builder().type("list").formula1("$D$1:$D$3").showDropdown(false).build(),
        Validation.wholeNumber("between", "1", "10"),
        Validation.builder().type("decimal").operator("greaterThanOrEqual").formula1("0.5").allowBlank(false)
                .errorStyle("warning").errorMessage("Too small", "At least 0.5").build(),
        Validation.date("lessThan", "DATE(2030,1,1)", null),
        Validation.builder().type("time").operator("notBetween").formula1("0.25").formula2("0.5")
                .inputMessage("Time", "Outside office hours").errorStyle("information").build(),
        Validation.textLength("lessThanOrEqual", "20", null),
        Validation.custom("ISNUMBER(A1)"),
    };

    /**
     * Drops the position keys and all null-valued entries. A field missing on one side and null on
     * the other then compares equal, and two rules match on content alone, wherever they were
     * placed.
     */
    private static Map<String, Object> map(String json) {
        Map<String, Object> m = Json.decode(json, "test");
        for (String k : new String[]{"r1", "c1", "r2", "c2"}) {
            m.remove(k);
        }
        // removeIf on the values view removes the matching entries from the map itself.
        m.values().removeIf(java.util.Objects::isNull);
        return m;
    }

    @Test
    void validationsOfEveryKindReadBackAsBuilt() throws Exception {
        Path file = roundTrip(wb -> {
            for (int i = 0; i < VALIDATIONS.length; i++) {
                // Each validation covers rows i to i+1 and columns A and B, so neighbouring ranges
                // overlap by one row. Read-back order still follows insertion.
                wb.sheet(0).range(i, 0, i + 1, 1).setValidation(VALIDATIONS[i]);
            }
        }, wb -> {
            List<Validation> back = wb.sheet(0).validations();
            assertEquals(VALIDATIONS.length, back.size());
            for (int i = 0; i < VALIDATIONS.length; i++) {
                assertEquals(map(VALIDATIONS[i].toJson()), map(back.get(i).toJson()));
                assertEquals(i, back.get(i).firstRow());
                assertEquals(1, back.get(i).lastColumn());
            }
            // In the model the list items are joined by commas with their quotes kept as typed;
            // the escaping applies only in the file.
            assertEquals("Yes,No,Say \"maybe\"", back.get(0).formula1());
            // The custom formula (index 7) has no operator and reads back as an empty string
            // instead of null.
            assertEquals("", back.get(7).operator());
        });
        // POI: the saved list formula's quoting and the file's inverted showDropDown flag have no getter
        try (XSSFWorkbook wb = poi(file)) {
            var dvs = wb.getSheetAt(0).getCTWorksheet().getDataValidations();
            // In the file the list is wrapped in quotes and each inner quote is doubled.
            assertEquals("\"Yes,No,Say \"\"maybe\"\"\"", dvs.getDataValidationArray(0).getFormula1());
            // The default dropdown (index 0) is saved with the flag false, while
            // showDropdown(false) (index 1) is saved with it true.
            assertFalse(dvs.getDataValidationArray(0).getShowDropDown());
            assertTrue(dvs.getDataValidationArray(1).getShowDropDown());
        }
    }

    @Test
    void validationsRemoveByIndexAndClear() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            for (int i = 0; i < 3; i++) {
                // One single-cell validation per row, on A1, A2 and A3, whose formulas "0", "1"
                // and "2" identify them.
                s.range(i, 0, i, 0).setValidation(Validation.wholeNumber("equal", String.valueOf(i), null));
            }
            // Removing index 1 drops "1" and shifts "2" down, so index 2 no longer exists and the
            // next removal returns false.
            assertTrue(s.removeValidation(1));
            assertFalse(s.removeValidation(2));
            assertEquals(List.of("0", "2"), s.validations().stream().map(Validation::formula1).toList());
            s.clearValidations();
            assertEquals(List.of(), s.validations());
            // An unknown type fails and adds nothing; the list stays empty.
            assertThrows(AxyraException.class,
                    () -> s.range("A1").setValidation(Validation.builder().type("colour").build()));
            assertEquals(List.of(), s.validations());
        }
    }

    // ---- Conditional formats ----

    private static final ConditionalFormat[] RULES = {
        ConditionalFormat.builder().cellIs("greaterThan", "10").fillColor(Color.YELLOW).fontColor(Color.RED).bold().build(),
        ConditionalFormat.builder().between("1", "5").italic().strikethrough().underline().numberFormat("0.00%").build(),
        ConditionalFormat.builder().expression("$A1>TODAY()").border(BorderStyle.THIN, Color.RED)
                .borderSide("top", BorderStyle.DOUBLE, null).stopIfTrue().priority(7).build(),
        ConditionalFormat.builder().top10(3, true, false).build(),
        ConditionalFormat.builder().aboveAverage(true, true, 2).build(),
        ConditionalFormat.builder().aboveAverage(false, false).build(),
        ConditionalFormat.builder().duplicateValues().build(),
        ConditionalFormat.builder().uniqueValues().build(),
        ConditionalFormat.builder().containsText("a\"b").fillColor(Color.GREEN).build(),
        ConditionalFormat.builder().beginsWith("pre").build(),
        ConditionalFormat.builder().endsWith("post").build(),
        ConditionalFormat.builder().notContainsText("none").build(),
        ConditionalFormat.builder().containsBlanks().build(),
        ConditionalFormat.builder().notContainsBlanks().build(),
        ConditionalFormat.builder().containsErrors().build(),
        ConditionalFormat.builder().notContainsErrors().build(),
        ConditionalFormat.builder().dateOccurring(TimePeriod.LAST_7_DAYS).build(),
        ConditionalFormat.builder().colorScale(Color.RED, Color.YELLOW, Color.GREEN).valueObject("min")
                .valueObject("percentile", "50").valueObject("max").build(),
        ConditionalFormat.builder().dataBar(Color.BLUE).showValue(false).gradient(false).barBorderColor(Color.BLACK)
                .negativeFillColor(Color.RED).axisColor(Color.BLACK).axisPosition("middle")
                .barDirection("leftToRight").build(),
        ConditionalFormat.builder().iconSet("3Arrows").reverse(true).showValue(false).valueObject("percent", "0")
                .valueObject("percent", "33").valueObject(new ConditionalFormat.ValueObject("percent", "67", false))
                .build(),
    };

    @Test
    void conditionalFormatsOfEveryKindReadBackAsBuilt() throws Exception {
        Path file = roundTrip(wb -> {
            for (int i = 0; i < RULES.length; i++) {
                // Rule i covers row i+1 across columns A to C, so rule 8 lands on A9:C9.
                wb.sheet(0).range(i, 0, i, 2).addConditionalFormat(RULES[i]);
            }
        }, wb -> {
            List<ConditionalFormat> back = wb.sheet(0).conditionalFormats();
            assertEquals(RULES.length, back.size());
            for (int i = 0; i < RULES.length; i++) {
                Map<String, Object> got = map(back.get(i).toJson());
                // Only the keys of the rule as built are compared. The read-back rule may carry
                // extra keys, such as a priority assigned on save.
                map(RULES[i].toJson()).forEach((k, v) -> assertEquals(v, got.get(k), k));
                assertEquals(i, back.get(i).firstRow());
                assertEquals(2, back.get(i).lastColumn());
            }
            ConditionalFormat contains = back.get(8);
            assertEquals("containsText", contains.type());
            assertEquals("a\"b", contains.text());
            assertEquals("none", back.get(11).text());
            assertEquals(TimePeriod.LAST_7_DAYS, back.get(16).timePeriod());
            assertEquals(7, back.get(2).priority());
            // Rules built without a priority still read back with distinct priorities.
            assertNotEquals(back.get(0).priority(), back.get(1).priority());
            assertEquals(List.of("min", "max"), back.get(18).valueObjects().stream()
                    .map(ConditionalFormat.ValueObject::type).toList());
            // The third icon threshold was built with gte false, and that flag survives the round
            // trip.
            assertFalse(back.get(19).valueObjects().get(2).gte());
            assertEquals(Boolean.FALSE, back.get(18).gradient());
        });
        // POI: the saved rule's own type, text and formula
        try (XSSFWorkbook wb = poi(file)) {
            // Formatting block 8 holds the containsText rule, placed on row 9.
            CTCfRule rule = wb.getSheetAt(0).getCTWorksheet().getConditionalFormattingArray(8).getCfRuleArray(0);
            assertEquals("containsText", rule.getType().toString());
            assertEquals("a\"b", rule.getText());
            // The saved formula tests the top-left cell of its range, A9, and doubles the quote
            // inside the search text.
            assertEquals("NOT(ISERROR(SEARCH(\"a\"\"b\",A9)))", rule.getFormulaArray(0));
        }
    }

    @Test
    void rulesBuiltOrCopiedKeepTheirBordersWhenTheBuilderChanges() {
        ConditionalFormat.Builder builder = ConditionalFormat.builder().expression("A1>1").border(BorderStyle.THIN, Color.RED);
        ConditionalFormat rule = builder.build();
        // Records the rule's border style before the builder and a copy of the rule are changed.
        Object border = map(rule.toJson()).get("style");
        // Changing the builder after build() must not reach the rule already built.
        builder.borderSide("left", BorderStyle.DOUBLE, null);
        // Changing a toBuilder copy must not alter the rule it came from.
        rule.toBuilder().border(BorderStyle.THICK, Color.BLUE).build();
        try (Workbook wb = Workbook.create()) {
            wb.sheet(0).range("A1:A3").addConditionalFormat(rule);
            // After the rule is added and read back, its style still equals the value recorded
            // before those changes.
            assertEquals(border, map(wb.sheet(0).conditionalFormats().get(0).toJson()).get("style"));
        }
    }

    @Test
    void conditionalFormatsRemoveByRuleIndexAndClear() {
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            for (String f : new String[]{"1", "2", "3"}) {
                // All three rules share A1:A5, so the indexes below count rules, not ranges.
                s.range("A1:A5").addConditionalFormat(ConditionalFormat.builder().cellIs("equal", f).build());
            }
            // Removing index 1 drops the "2" rule and leaves two rules, so index 2 is then out of
            // range.
            assertTrue(s.removeConditionalFormat(1));
            assertFalse(s.removeConditionalFormat(2));
            assertEquals(List.of("1", "3"), s.conditionalFormats().stream().map(ConditionalFormat::formula1).toList());
            s.clearConditionalFormats();
            assertEquals(0, s.conditionalFormats().size());
            // An unknown operator is rejected and no rule is added.
            assertThrows(AxyraException.class, () -> s.range("A1").addConditionalFormat(
                    ConditionalFormat.builder().cellIs("roughly", "1").build()));
            assertEquals(0, s.conditionalFormats().size());
        }
    }

    // ---- Sheet protection ----

    @Test
    void sheetProtectionFlagsAndPasswords() {
        SheetProtection opts = SheetProtection.builder().selectLockedCells(false).formatCells(true).insertRows(true)
                .sort(true).objects(true).scenarios(true).build();
        roundTrip(wb -> {
            wb.sheet(0).protect("secret", opts);
            // A wrong password returns false and leaves the sheet protected with the same options.
            assertFalse(wb.sheet(0).unprotect("wrong"));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertTrue(s.isProtected());
            assertEquals(opts, s.protection());
            assertFalse(s.unprotect("wrong"));
            assertEquals(opts, s.protection());
        });
        try (Workbook wb = Workbook.create()) {
            Sheet s = wb.sheet(0);
            // protection() is null while the sheet is unprotected.
            assertNull(s.protection());
            s.protect();
            assertEquals(SheetProtection.defaults(), s.protection());
            // A sheet protected without a password unprotects with any string.
            assertTrue(s.unprotect("anything"));
            assertFalse(s.isProtected());
            // protect with only a password applies the default options.
            s.protect("pw");
            assertEquals(SheetProtection.defaults(), s.protection());
            assertTrue(s.unprotect("pw"));
            assertFalse(s.isProtected());
            s.protect("pw", null);
            // After protect("pw", null), the no-argument unprotect clears protection without the
            // password.
            s.unprotect();
            assertFalse(s.isProtected());
        }
    }

    // ---- Allow-edit ranges ----

    @Test
    void protectedRangesWithAndWithoutPassword() {
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            assertEquals(List.of(), s.protectedRanges());
            // The area may list several ranges separated by a space. Giving a password reads back
            // as the range's boolean flag set to true.
            s.addProtectedRange("Inputs", "A1:B2 D1", "open");
            s.addProtectedRange("Free", "C3");
            s.addProtectedRange("Temp", "E1:E9");
            assertTrue(s.removeProtectedRange("Temp"));
            assertFalse(s.removeProtectedRange("Temp"));
            // A second range named "Inputs" is rejected, as are an unparsable area and an empty
            // name.
            assertThrows(AxyraException.class, () -> s.addProtectedRange("Inputs", "F1"));
            assertThrows(AxyraException.class, () -> s.addProtectedRange("Bad", "not a range"));
            assertThrows(AxyraException.class, () -> s.addProtectedRange("", "A1"));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals(List.of(new ProtectedRange("Inputs", "A1:B2 D1", true), new ProtectedRange("Free", "C3", false)),
                    s.protectedRanges());
            assertTrue(s.verifyProtectedRangePassword("Inputs", "open"));
            assertFalse(s.verifyProtectedRangePassword("Inputs", "wrong"));
            // Checking a password for a range name that does not exist returns false.
            assertFalse(s.verifyProtectedRangePassword("Nope", "open"));
            // Failed password checks leave both ranges in place.
            assertEquals(2, s.protectedRanges().size());
        });
    }

    // ---- Workbook protection ----

    @Test
    void workbookStructureAndWindowProtection() {
        roundTrip(wb -> {
            // The second argument also locks the windows, which the check confirms after
            // reopening.
            wb.protectStructure("lock", true);
            assertFalse(wb.unprotectStructure("wrong"));
        }, wb -> {
            assertTrue(wb.isStructureProtected());
            assertTrue(wb.isWindowsLocked());
            assertFalse(wb.unprotectStructure("wrong"));
            // A wrong password leaves the structure locked.
            assertTrue(wb.isStructureLocked());
        });
        try (Workbook wb = Workbook.create()) {
            assertFalse(wb.isStructureLocked());
            // protect(true) locks the structure only.
            wb.protect(true);
            assertTrue(wb.isStructureLocked());
            assertFalse(wb.isWindowsLocked());
            // The two-flag form sets both states: the structure is unlocked again and the windows
            // are locked.
            wb.protect(false, true);
            assertFalse(wb.isStructureLocked());
            assertTrue(wb.isWindowsLocked());
            // unprotect clears the window lock as well.
            wb.unprotect();
            assertFalse(wb.isWindowsLocked());
            wb.protectStructure("lock");
            // A structure password set without a window flag unlocks with that password.
            assertTrue(wb.unprotectStructure("lock"));
            assertFalse(wb.isStructureLocked());
        }
    }

    // ---- Write protection ----

    @Test
    void writeProtectionPasswordUserAndReadOnly() {
        roundTrip(wb -> wb.setWriteProtection("modify", "Ann", true), wb -> {
            // Reading the workbook's write protection back twice gives the same record, so
            // verifying passwords does not change it.
            assertEquals(new WriteProtection(true, "Ann", true), wb.writeProtection());
            assertTrue(wb.isWriteProtected());
            assertTrue(wb.verifyWritePassword("modify"));
            assertFalse(wb.verifyWritePassword("wrong"));
            assertEquals(new WriteProtection(true, "Ann", true), wb.writeProtection());
        });
        try (Workbook wb = Workbook.create()) {
            assertNull(wb.writeProtection());
            // With no write protection set, any password check fails.
            assertFalse(wb.verifyWritePassword("x"));
            // With no password, the third argument alone gives a record whose first component is
            // true and third is false, and isWriteProtected stays false.
            wb.setWriteProtection(null, null, true);
            assertEquals(new WriteProtection(true, null, false), wb.writeProtection());
            assertFalse(wb.isWriteProtected());
            // With only a password, the first component is false and the third is true.
            wb.setWriteProtection("pw");
            assertEquals(new WriteProtection(false, null, true), wb.writeProtection());
            // Removing write protection returns writeProtection() to null.
            wb.removeWriteProtection();
            assertNull(wb.writeProtection());
        }
    }
}
