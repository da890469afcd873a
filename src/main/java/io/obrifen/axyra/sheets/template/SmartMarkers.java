package io.obrifen.axyra.sheets.template;

import io.obrifen.axyra.sheets.CellValue;
import io.obrifen.axyra.sheets.Range;
import io.obrifen.axyra.sheets.Sheet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flat-row engine for {@code ${...}} markers: single-row cell filling, correlated
 * lists that repeat template rows (plain / group / subtotal / groupname),
 * aggregates binding to those lists, and cell-anchored images.
 *
 * <p>Callers supply a plain {@code Map<String, Object>} (scalars, {@code Map},
 * Java records, beans, or {@code List} datasets).
 *
 * <p>Public entry point: {@link #process(Sheet, Map)}.
 */
public final class SmartMarkers {
    private SmartMarkers() {}
    /**
     * The content excludes '}', so a marker cannot contain braces or nest.
     */
    private static final Pattern MARKER = Pattern.compile("\\$\\{([^}]*)\\}");
    private static final Pattern SINGLE = Pattern.compile("^\\s*\\$\\{[^}]*\\}\\s*$");
    // Image anchoring: roughly 1 inch box anchored at the marker cell.
    private static final int IMAGE_WIDTH_EMU = 914_400;
    private static final int IMAGE_HEIGHT_EMU = 685_800;

    // ---------------------------------------------------------------- templates

    /**
     * Fills the template sheet: repeats template rows per data-bound list, then
     * writes the remaining {@code ${...}} markers as values. Mutates {@code sheet} in place.
     */
    public static void process(Sheet sheet, Map<String, Object> data) {
        // 1) Row repetition (template rows bound to a List). Pre-scan the used
        //    range once (values + formulas) to keep discovery cheap.
        Range used = sheet.usedRange();
        if (used == null) return;
        int r1 = used.firstRow(), c1 = used.firstColumn();
        int r2 = used.lastRow(), c2 = used.lastColumn();
        CellValue[][] vals = used.values();
        String[][] fmls = used.formulas();
        // Only non-formula text cells are kept, so a formula cell never binds a row or renders a
        // marker.
        String[][] texts = new String[r2 - r1 + 1][c2 - c1 + 1];
        for (int r = 0; r < texts.length; r++) {
            for (int c = 0; c < texts[r].length; c++) {
                texts[r][c] = (fmls[r][c] == null && vals[r][c] instanceof CellValue.Text t) ? t.value() : null;
            }
        }
        // Bottom-up, so a row insert never shifts a not-yet-processed block. The rows each block
        // filled, {first, last}, are kept where they now are, and step 2 leaves them alone: what
        // they hold is resolved data, even where it reads like a marker.
        List<int[]> filled = new ArrayList<>();
        for (int r = r2; r >= r1; r--) {
            Binding b = bindRow(texts[r - r1], data);
            if (b != null) {
                // For a grouped list, the row directly below may be its subtotal row,
                // which is then repeated after each group.
                Marker gm = b.groupMarker();
                // The subtotal row's contents come from the pre-scan. It was not expanded on its
                // own because none of its markers binds a row.
                boolean hasSub = (gm != null) && (r + 1 <= r2)
                        && isSubtotalRowFor(texts[r + 1 - r1], b.listName(), data);
                int added = expandTemplateRow(sheet, r, c1, vals[r - r1], fmls[r - r1], texts[r - r1],
                        hasSub ? vals[r + 1 - r1] : null, hasSub ? fmls[r + 1 - r1] : null,
                        hasSub ? texts[r + 1 - r1] : null, b, data);
                // The blocks filled so far lie below this one and move down with the inserted rows.
                for (int[] f : filled) { f[0] += added; f[1] += added; }
                filled.add(new int[]{r, r + (hasSub ? 1 : 0) + added});
            }
        }

        // 2) Individual + aggregate + image markers on the (shifted) sheet.
        //    Re-scan the used range — step 1 inserted rows, invalidating the
        //    earlier coordinates. Formula cells are skipped.
        Range used2 = sheet.usedRange();
        if (used2 == null) return;
        CellValue[][] vals2 = used2.values();
        String[][] fmls2 = used2.formulas();
        Ctx global = Ctx.global(data);
        for (int r = 0; r < vals2.length; r++) {
            int row = used2.firstRow() + r;
            if (filled.stream().anyMatch(f -> row >= f[0] && row <= f[1])) continue;
            for (int c = 0; c < vals2[r].length; c++) {
                if (fmls2[r][c] == null && vals2[r][c] instanceof CellValue.Text t) {
                    String s = t.value();
                    if (s.contains("${")) {
                        writeMarkerCell(sheet, used2.firstRow() + r, used2.firstColumn() + c, s, global);
                    }
                }
            }
        }
    }

    private record Binding(String listName, List<?> records, Marker groupMarker) {}

    /**
     * A marker that can repeat the block rows: a plain, group or image marker with a
     * dotted path and a known directive. Aggregates ({@code ${list.f:sum}}) are
     * positional — they stay in their template cell and never trigger block repetition.
     */
    private static boolean isRowBinding(Marker m) {
        // A dotted path is required, so ${orders} alone never repeats a row while ${orders.qty}
        // does.
        return (m.kind == Marker.Kind.PLAIN || m.kind == Marker.Kind.GROUP
                || m.kind == Marker.Kind.IMAGE)
                && m.path.length >= 2 && !m.unknownDirective;
    }

    /**
     * Finds the list that a row binds to (first dotted marker over a List) and, if
     * that list is grouped, the group marker (one bound to the same list).
     */
    private static Binding bindRow(String[] rowTexts, Map<String, Object> data) {
        String listName = null;
        List<?> records = null;
        for (String cell : rowTexts) {
            if (cell == null || !cell.contains("${")) continue;
            Matcher m = MARKER.matcher(cell);
            while (m.find()) {
                Marker mk = Marker.parse(m.group(1));
                // The first marker over a List wins. Markers over other lists in the same row do
                // not repeat it.
                if (isRowBinding(mk) && data.get(mk.path[0]) instanceof List<?> l) {
                    listName = mk.path[0]; records = l; break;
                }
            }
            if (listName != null) break;
        }
        if (listName == null) return null;

        Marker group = null;
        for (String cell : rowTexts) {
            if (cell == null || !cell.contains("${")) continue;
            Matcher m = MARKER.matcher(cell);
            while (m.find()) {
                Marker mk = Marker.parse(m.group(1));
                // A group marker over a different list is ignored.
                if (mk.kind == Marker.Kind.GROUP && mk.path.length >= 2
                        && mk.path[0].equals(listName)) { group = mk; break; }
            }
            if (group != null) break;
        }
        return new Binding(listName, records, group);
    }

    /**
     * Whether the row under a group/detail row is a subtotal row or a freestanding
     * next block. Any marker tied to the group's list as a subtotal or group name
     * ({@code ${list.f:subtotal-sum}}, {@code ${list.g:groupname}}) marks it as a
     * subtotal row; a marker that binds a repeated row ({@code ${other.x}}) marks a
     * freestanding next block.
     */
    private static boolean isSubtotalRowFor(String[] rowTexts, String listName, Map<String, Object> data) {
        boolean found = false;
        for (String cell : rowTexts) {
            if (cell == null || !cell.contains("${")) continue;
            Matcher m = MARKER.matcher(cell);
            while (m.find()) {
                Marker mk = Marker.parse(m.group(1));
                // A row-binding marker settles it even when subtotal markers share the row.
                if (isRowBinding(mk) && data.get(mk.path[0]) instanceof List) return false; // next block
                if ((mk.kind == Marker.Kind.SUBTOTAL || mk.kind == Marker.Kind.GROUP_NAME)
                        && mk.path.length >= 2 && mk.path[0].equals(listName)) found = true;
            }
        }
        return found;
    }

    /**
     * One output row of the block: a detail row for {@code record}, or a subtotal
     * row for {@code group} (then {@code record} is null).
     */
    private record OutRow(Object record, List<?> group) {}

    /**
     * Repeats the template block and writes the record values.
     *
     * <p>Grouped lists use an order-preserving grouping, so each group is emitted
     * as its records plus a subtotal row (when there is one). Ungrouped lists emit
     * detail rows only. Returns the number of rows inserted.
     */
    private static int expandTemplateRow(Sheet sheet, int row, int c1,
                                          CellValue[] tplVals, String[] tplFmls, String[] tplTexts,
                                          CellValue[] subVals, String[] subFmls, String[] subTexts,
                                          Binding b, Map<String, Object> data) {
        List<?> records = b.records();
        int n = records.size();
        boolean hasSub = (subVals != null);
        // With a subtotal row the template spans two rows, and both are reused as output rows
        // before anything is inserted.
        int blockRows = hasSub ? 2 : 1;

        // No rows are removed for an empty list.
        if (n == 0) {
            // No records: keep a single empty line, leaving any subtotal line's
            // literal text and its formulas intact.
            blankMarkerCells(sheet, row, c1, tplTexts);
            if (hasSub) blankMarkerCells(sheet, row + 1, c1, subTexts);
            return 0;
        }

        List<OutRow> outs = new ArrayList<>(n + 4);
        if (b.groupMarker() == null) {
            for (Object rec : records) outs.add(new OutRow(rec, null));
        } else {
            // LinkedHashMap keeps first-appearance order. Records with equal group values merge
            // even when not adjacent, and all null values form one group.
            Map<Object, List<Object>> groups = new LinkedHashMap<>();
            for (Object rec : records) {
                groups.computeIfAbsent(recordValue(rec, b.groupMarker()), k -> new ArrayList<>()).add(rec);
            }
            for (List<Object> g : groups.values()) {
                for (Object rec : g) outs.add(new OutRow(rec, null));
                if (hasSub) outs.add(new OutRow(null, g));
            }
        }

        // Grow the block to fit all output rows (shifts the rows below).
        if (outs.size() > blockRows) {
            sheet.insertRows(row + blockRows, outs.size() - blockRows);
        }

        // Fill each output row from its source template row plus its record's context.
        for (int outIdx = 0; outIdx < outs.size(); outIdx++) {
            OutRow o = outs.get(outIdx);
            boolean isSub = (o.record() == null);
            int srcRow = isSub ? row + 1 : row;
            int rr = row + outIdx;
            CellValue[] srcVals = isSub ? subVals : tplVals;
            String[] srcFmls = isSub ? subFmls : tplFmls;
            String[] srcTexts = isSub ? subTexts : tplTexts;
            Ctx ctx = isSub ? Ctx.subtotal(data, b.listName(), o.group())
                    : Ctx.record(data, b.listName(), o.record());
            // Formulas shift by the row offset so each output row refers to its own
            // rows. A source row written in place keeps its formulas untouched.
            int offset = rr - srcRow;
            // With a subtotal row, outIdx 1 may be a detail row written over the subtotal template
            // row. That row's contents were captured in the sub arrays first, so overwriting it
            // loses nothing.
            boolean inBlock = (outIdx < blockRows);
            for (int ci = 0; ci < srcVals.length; ci++) {
                int c = c1 + ci;
                String fml = srcFmls[ci];
                if (fml != null) {
                    // At rr == srcRow the formula is already in place.
                    if (rr != srcRow) {
                        sheet.cell(rr, c).setFormula(FormulaRowShift.shiftRows(fml, offset));
                    }
                    continue;
                }
                String text = srcTexts[ci];
                if (text != null) {
                    if (text.contains("${")) {
                        writeMarkerCell(sheet, rr, c, text, ctx);
                    } else if (rr != srcRow) {
                        // Literal text cell: replicate it on every copied row.
                        sheet.cell(rr, c).setValue(srcVals[ci]);
                    }
                    continue;
                }
                if (srcVals[ci] instanceof CellValue.Blank) {
                    // Blank source: re-stamp Blank only for in-block sources on output
                    // rows that moved (rr != srcRow).
                    if (inBlock && rr != srcRow) sheet.cell(rr, c).setValue(CellValue.blank());
                    continue;
                }
                if (rr != srcRow) {
                    // Non-text literal in the repeated block: copy it.
                    sheet.cell(rr, c).setValue(srcVals[ci]);
                }
            }
        }
        return Math.max(outs.size() - blockRows, 0);
    }

    /** Clears marker cells on the empty line of a zero-record block, leaving other literal text intact. */
    private static void blankMarkerCells(Sheet sheet, int row, int c1, String[] texts) {
        for (int ci = 0; ci < texts.length; ci++) {
            if (texts[ci] != null && texts[ci].contains("${")) {
                sheet.cell(row, c1 + ci).setValue(CellValue.blank());
            }
        }
    }

    // ---------------------------------------------------------------- resolution

    /**
     * Resolution context: global data plus the active list scope for a repeated row.
     * {@code record} is non-null on a detail row, {@code group} on a subtotal row,
     * both null for global (non-list) markers.
     */
    private static final class Ctx {
        private final Map<String, Object> data;
        private final String listName;
        private final Object record;
        private final List<?> group;

        private Ctx(Map<String, Object> data, String listName, Object record, List<?> group) {
            this.data = data; this.listName = listName; this.record = record; this.group = group;
        }

        static Ctx global(Map<String, Object> data) {
            return new Ctx(data, null, null, null);
        }

        static Ctx record(Map<String, Object> data, String listName, Object record) {
            return new Ctx(data, listName, record, null);
        }

        static Ctx subtotal(Map<String, Object> data, String listName, List<?> group) {
            return new Ctx(data, listName, null, group);
        }

        /** Resolves a marker's inner content; rendering never lives here. */
        Object resolve(String content) {
            Marker m = Marker.parse(content);
            return switch (m.kind) {
                // A plain value binds the current row's record (detail), the subtotal's
                // group's first record (subtotal), or the dataset (or a bare/global
                // marker). A List-valued PLAIN is a row binding, not a scalar — treat
                // it as unresolved rather than leaking its toString.
                case PLAIN, GROUP -> {
                    Object v = pathValue(m);
                    // A List here would render its toString, so it yields null.
                    yield (v instanceof List) ? null : v;
                }
                // An aggregate always spans the whole global list, even inside a repeated row.
                case AGGREGATE -> aggregate(listOf(m), m);
                // A subtotal/groupname belongs to its list's block: unresolved outside it.
                case SUBTOTAL -> (group != null && inScope(m)) ? aggregate(group, m) : null;
                case GROUP_NAME -> (group != null && inScope(m) && !group.isEmpty())
                        ? recordValue(group.get(0), m) : null;
                case IMAGE -> null; // images are handled by writeMarkerCell, not rendered as text
            };
        }

        /**
         * Resolves a marker's value without coercing to text: the current record/group
         * for an in-scope marker, else the dataset. Null when it can't be resolved. Used
         * to fetch a raw {@code byte[]} for an image marker before {@link #resolve}'s
         * text rendering would stringify it.
         */
        Object pathValue(Marker m) {
            if (inScope(m)) {
                Object base = (record != null) ? record
                        : (group != null && !group.isEmpty()) ? group.get(0) : null;
                return (base == null) ? null : recordValue(base, m);
            }
            // Global marker. A user key may itself contain '.' (e.g. Map.of("a.b", 1)):
            // prefer the full-path literal key, then fall back to root-key traversal.
            if (m.pathText.isEmpty()) return null;
            // Example: with Map.of("a.b", 1), ${a.b} gives 1 before any traversal.
            if (data.containsKey(m.pathText)) return data.get(m.pathText);
            Object root = data.get(m.path[0]);
            return (m.path.length == 1) ? root : PropertyPath.resolve(root, m.path, 1);
        }

        private List<?> listOf(Marker m) {
            return (data.get(m.path[0]) instanceof List<?> l) ? l : null;
        }

        /** True when the marker's path belongs to the active list. */
        private boolean inScope(Marker m) {
            return listName != null && m.path.length >= 2 && m.path[0].equals(listName);
        }
    }

    // ---------------------------------------------------------------- records

    /**
     * Resolves a marker path against a record: a {@code Map} key (prefers the
     * whole remainder as a flat key), then a record component / bean accessor, else null.
     */
    private static Object recordValue(Object rec, Marker m) {
        String remainder = m.remainder();

        // The remainder may itself contain '.' (e.g. Map.of("a.b", 1)): try the
        // whole remainder as a single flat key first, then fall back to traversal.
        if (rec instanceof Map<?, ?> map && map.containsKey(remainder)) return map.get(remainder);
        // Nested path through maps/records/beans; resolve() stops as soon as the chain is broken.
        return PropertyPath.resolve(rec, m.path, 1);
    }

    /** Aggregates one field over a list. COUNT counts non-null values; SUM/AVG/MIN/MAX only numeric values. */
    private static Object aggregate(List<?> records, Marker m) {
        if (records == null || m.path.length < 2) return null;
        int count = 0, numCount = 0;
        // min and max start at infinities but are returned only when numCount > 0.
        double sum = 0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (Object rec : records) {
            Object v = recordValue(rec, m);
            // Example: values 2, "x", null, 4 give COUNT 3.0, SUM 6.0, AVG 3.0, MIN 2.0 and MAX
            // 4.0.
            if (v == null) continue;
            count++;
            if (v instanceof Number num) {
                double d = num.doubleValue();
                numCount++; sum += d; min = Math.min(min, d); max = Math.max(max, d);
            }
        }
        return switch (m.agg) {
            case COUNT -> (double) count;
            case SUM -> (numCount == 0) ? null : sum;
            case AVG -> (numCount == 0) ? null : sum / numCount;
            case MIN -> (numCount == 0) ? null : min;
            case MAX -> (numCount == 0) ? null : max;
        };
    }

    // ---------------------------------------------------------------- writing

    /** Writes one cell: embeds a picture for a sole {@code ${image:path}} cell, else writes (possibly inline-substituted) text. */
    private static void writeMarkerCell(Sheet sheet, int row, int col, String text, Ctx ctx) {
        Marker sole = soleMarker(text);
        if (sole != null && sole.kind == Marker.Kind.IMAGE) {
            placeImage(sheet, row, col, ctx.pathValue(sole));
            return;
        }
        setCell(sheet, row, col, render(text, ctx::resolve));
    }

    /**
     * The single parsed marker when the whole cell is exactly one {@code ${...}},
     * otherwise null.
     */
    private static Marker soleMarker(String text) {
        if (!SINGLE.matcher(text).matches()) return null;
        Matcher one = MARKER.matcher(text);
        // find() always succeeds once SINGLE has matched.
        one.find();
        return Marker.parse(one.group(1));
    }

    /**
     * Places a {@code byte[]} picture at the marker cell when one resolved; a missing
     * image is silent (the marker is consumed, no placeholder). The cell is cleared so
     * the marker template never persists; a non-byte[] value is treated as a missing image.
     */
    private static void placeImage(Sheet sheet, int row, int col, Object value) {
        if (value instanceof byte[] bytes && bytes.length > 0) {
            sheet.addPicture(bytes, sniffImageFormat(bytes), row, col, 0, 0, row, col,
                    IMAGE_HEIGHT_EMU, IMAGE_WIDTH_EMU);
        }
        // The cell is cleared whether or not a picture was placed, empty arrays included.
        sheet.cell(row, col).setValue(CellValue.blank());
    }

    private static String sniffImageFormat(byte[] b) {
        // Checks the standard leading signature bytes of PNG, JPEG, GIF and BMP.
        if (b.length >= 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "jpeg";
        if (b.length >= 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length >= 2 && b[0] == 'B' && b[1] == 'M') return "bmp";
        return "png"; // unknown signature: default to png
    }

    // ---------------------------------------------------------------- rendering

    /**
     * The shared marker protocol: a cell that is exactly one marker yields the
     * resolved value's native type; a cell mixing text yields substituted text with
     * unresolved markers contributing {@code ""}. The resolver receives the trimmed
     * marker content.
     */
    static Object render(String text, Function<String, Object> resolver) {
        // A lone marker keeps the resolved type, so a number stays numeric. Null becomes a blank
        // cell.
        if (SINGLE.matcher(text).matches()) {
            Matcher one = MARKER.matcher(text);
            one.find();
            return resolver.apply(one.group(1).trim());
        }
        Matcher m = MARKER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = resolver.apply(m.group(1).trim());
            // quoteReplacement keeps '$' and '\' in values literal. appendReplacement would
            // otherwise read them as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : stringify(v)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Text-mode stringification: whole doubles in a text cell drop trailing ".0". */
    private static String stringify(Object v) {
        // 3.0 renders as "3" and 2.5 stays "2.5". NaN fails the floor comparison and prints "NaN".
        if (v instanceof Double d && d == Math.floor(d) && !Double.isInfinite(d)) {
            return new BigDecimal(d).toPlainString();
        }
        return String.valueOf(v);
    }

    // ---------------------------------------------------------------- writing

    private static void setCell(Sheet sheet, int row, int col, Object v) {
        sheet.cell(row, col).setValue(toCellValue(v));
    }

    /** Maps a resolved Java value to a {@link CellValue}: numbers typed, booleans as booleans, all else text, null as blank. */
    private static CellValue toCellValue(Object v) {
        if (v == null) return CellValue.blank();
        if (v instanceof Number n) return CellValue.number(n.doubleValue());
        if (v instanceof Boolean b) return CellValue.bool(b);
        return CellValue.text(String.valueOf(v));
    }

}
