package io.obrifen.axyra.sheets.template;

import io.obrifen.axyra.sheets.Cell;
import io.obrifen.axyra.sheets.CellValue;
import io.obrifen.axyra.sheets.Range;
import io.obrifen.axyra.sheets.Sheet;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code ${...}} template markers in a sheet.
 *
 * <p>Processing runs in two passes (see {@link #process}): first every template row bound to a
 * list in the data is expanded into one row per record (optionally grouped, with a subtotal row
 * after each group); then every remaining marker cell is substituted against the global data.
 * A cell that is exactly one marker keeps the resolved value's type ({@code null} leaves the cell
 * blank); a marker embedded in larger text is stringified in place ({@code null} substitutes empty).
 */
public final class TemplateMarkers {

	/** {@code ${...}} marker tokens. No brace nesting/escape. */
	private static final Pattern MARKER = Pattern.compile("\\$\\{([^}]*)\\}");

	/** a cell whose entire (trimmed) text is exactly one marker — scalar-value / image case. */
	private static final Pattern SINGLE = Pattern.compile("^\\s*\\$\\{[^}]*\\}\\s*$");

	/** placed image size in EMU: 1in × 0.75in. */
	private static final int IMAGE_WIDTH_EMU = 914400;
	/**
	 * 685800 is 0.75 × 914400, the EMU count of one inch.
	 */
	private static final int IMAGE_HEIGHT_EMU = 685800;

	private TemplateMarkers() {
	}

	/**
	 * Expands repeating blocks, then interpolates scalar markers, across the sheet's used range.
	 */
	public static void process(Sheet sheet, Map<String, Object> data) {
		// A sheet with no used range has no markers, so neither pass runs.
		Range used = sheet.usedRange();
		if (used == null) {
			return;
		}
		int r1 = used.firstRow();
		int c1 = used.firstColumn();
		int r2 = used.lastRow();
		int c2 = used.lastColumn();
		CellValue[][] vals = used.values();
		String[][] fmls = used.formulas();
		String[][] arrs = used.arrayFormulaRefs();

		// ---- capture literal marker text: only non-formula text cells can carry markers.
		String[][] texts = new String[r2 - r1 + 1][c2 - c1 + 1];
		for (int r = 0; r < texts.length; r++) {
			for (int c = 0; c < texts[r].length; c++) {
				// Formula cells are skipped even when their cached value is text. Indices are
				// relative to r1/c1.
				texts[r][c] = fmls[r][c] == null && vals[r][c] instanceof CellValue.Text t ? t.value() : null;
			}
		}

		// ---- pass 1: expand repeating blocks BOTTOM-UP, so rows inserted for a block never
		// shift the template rows still to be processed above it. The rows each block filled,
		// {first, last}, are kept where they now are, and pass 2 leaves them alone: what they hold
		// is resolved data, even where it reads like a marker.
		List<int[]> filled = new ArrayList<>();
		for (int r = r2; r >= r1; r--) {
			Binding b = bindRow(texts[r - r1], data);
			if (b == null) {
				continue;
			}
			// The subtotal candidate is the next row, so the last used row cannot have one. A row
			// below that binds a list is a record row, not a subtotal row.
			boolean hasSub = b.groupMarker() != null && r < r2 && isSubtotalRowFor(texts[r - r1 + 1], b.listName(), data);
			int i = r - r1;
			// The snapshot arrays are passed, not fresh reads. Bottom-up order keeps the rows at r
			// and r+1 where the snapshot saw them.
			int added = expandTemplateRow(sheet, r, c1, vals[i], fmls[i], arrs[i], texts[i], hasSub ? vals[i + 1] : null, hasSub ? fmls[i + 1] : null,
					hasSub ? arrs[i + 1] : null, hasSub ? texts[i + 1] : null, b, data);
			// The blocks filled so far lie below this one and move down with the inserted rows.
			for (int[] f : filled) {
				f[0] += added;
				f[1] += added;
			}
			filled.add(new int[] {r, r + (hasSub ? 1 : 0) + added});
		}

		// ---- pass 2: scalar and image substitution over the (now grown) used range.
		Range used2 = sheet.usedRange();
		if (used2 == null) {
			return;
		}
		CellValue[][] vals2 = used2.values();
		String[][] fmls2 = used2.formulas();
		Ctx global = Ctx.global(data);
		for (int r = 0; r < vals2.length; r++) {
			int row = used2.firstRow() + r;
			if (filled.stream().anyMatch(f -> row >= f[0] && row <= f[1])) {
				continue;
			}
			for (int c = 0; c < vals2[r].length; c++) {
				// Formula cells are never interpolated, even when their value holds "${".
				if (fmls2[r][c] == null && vals2[r][c] instanceof CellValue.Text t) {
					String text = t.value();
					if (text.contains("${")) {

						writeMarkerCell(sheet, used2.firstRow() + r, used2.firstColumn() + c, text, global);
					}
				}
			}
		}
	}

	/**
	 * A repeating block binding for one template row: the driving list, its records, and the row's grouping marker, if any.
	 */
	private record Binding(String listName, List<?> records, Marker groupMarker) {
	}

	/**
	 * Whether a marker can bind a row: a plain, group or image marker with a path of at least two
	 * segments and no unknown directive.
	 */
	private static boolean isRowBinding(Marker m) {
		// A single-segment marker never binds, so "${items}" alone does not open a block.
		return (m.kind == Marker.Kind.PLAIN || m.kind == Marker.Kind.GROUP ||
				m.kind == Marker.Kind.IMAGE)
			&& m.path.length >= 2 && !m.unknownDirective;
	}

	/**
	 * Finds the repeating block bound by {@code rowTexts}, or {@code null}. A plain / group / image marker whose root resolves to a List in the data opens the block; a group marker on the same row pinned to that list supplies the grouping.
	 */
	private static Binding bindRow(String[] rowTexts, Map<String, Object> data) {
		String listName = null;
		List<?> records = null;
		for (String cell : rowTexts) {
			if (cell == null || !cell.contains("${")) {
				continue;
			}
			Matcher m = MARKER.matcher(cell);
			while (m.find()) {
				Marker mk = Marker.parse(m.group(1));
				// The first binding marker in cell order wins. Markers for other lists on the same
				// row do not drive expansion.
				if (isRowBinding(mk) && data.get(mk.path[0]) instanceof List<?> list) {
					listName = mk.path[0];
					records = list;
					break;
				}
			}
			if (listName != null) {
				break;
			}
		}
		if (listName == null) {
			return null;
		}
		Marker group = null;
		for (String cell : rowTexts) {
			if (cell == null || !cell.contains("${")) {
				continue;
			}
			Matcher m = MARKER.matcher(cell);
			while (m.find()) {
				Marker mk = Marker.parse(m.group(1));
				// The group marker must name the same list that opened the block. A group marker
				// for another list is ignored here.
				if (mk.kind == Marker.Kind.GROUP && mk.path.length >= 2 && mk.path[0].equals(listName)) {
					group = mk;
					break;
				}
			}
			if (group != null) {
				break;
			}
		}
		return new Binding(listName, records, group);
	}

	/**
	 * Whether {@code rowTexts} is a subtotal row bound to {@code listName}: it carries a subtotal or group-name marker pinned to that list, and no row binding (which would make it a record row instead).
	 */
	private static boolean isSubtotalRowFor(String[] rowTexts, String listName, Map<String, Object> data) {
		boolean found = false;
		for (String cell : rowTexts) {
			if (cell == null || !cell.contains("${")) {
				continue;
			}
			Matcher m = MARKER.matcher(cell);
			while (m.find()) {
				Marker mk = Marker.parse(m.group(1));
				// A row binding for any list, not just listName, disqualifies the row.
				if (isRowBinding(mk) && data.get(mk.path[0]) instanceof List) {
					return false;
				}
				if ((mk.kind == Marker.Kind.SUBTOTAL || mk.kind == Marker.Kind.GROUP_NAME)
						&& mk.path.length >= 2 && mk.path[0].equals(listName)) {
					found = true;
				}
			}
		}
		return found;
	}

	/** one output row of an expanded block: a record row ({@code record} set) or a subtotal row ({@code group} set). */
	private record OutRow(Object record, List<?> group) {
	}

	/**
	 * Expands the template row at {@code row} into one row per output, copying formatting + formulas per row and substituting each output's markers against its record/group context. With no records, the template row (and its subtotal row) keeps its content except that its markers are blanked.
	 * Returns the number of rows inserted.
	 */
	private static int expandTemplateRow(Sheet sheet, int row, int c1, CellValue[] tplVals, String[] tplFmls, String[] tplArrs,
			String[] tplTexts, CellValue[] subVals, String[] subFmls, String[] subArrs, String[] subTexts,
			Binding b, Map<String, Object> data) {
		List<?> records = b.records();
		int n = records.size();
		boolean hasSub = subVals != null;
		int blockRows = hasSub ? 2 : 1;

		// No rows are inserted, so the sheet layout is unchanged.
		if (n == 0) {
			// no records: keep the template row with every marker blanked.
			blankMarkerCells(sheet, row, c1, tplTexts);
			if (hasSub) {
				blankMarkerCells(sheet, row + 1, c1, subTexts);
			}
			return 0;
		}

		// build the output sequence: records, and (grouped) a subtotal row after each group.
		List<OutRow> outs = new ArrayList<>(n + 4);
		if (b.groupMarker() == null) {
			for (Object rec : records) {
				outs.add(new OutRow(rec, null));
			}
		} else {
			// LinkedHashMap keeps groups in first-seen order and merges non-adjacent equal keys.
			// Group keys A, B, A give A, A, subtotal, B, subtotal.
			Map<Object, List<Object>> groups = new LinkedHashMap<>();
			for (Object rec : records) {
				groups.computeIfAbsent(recordValue(rec, b.groupMarker()), k -> new ArrayList<>()).add(rec);
			}
			for (List<Object> group : groups.values()) {
				for (Object rec : group) {
					outs.add(new OutRow(rec, null));
				}
				if (hasSub) {
					outs.add(new OutRow(null, group));
				}
			}
		}

		// The template rows are reused for the first outputs. For example, 3 records in 2 groups
		// with a subtotal give 5 outputs, so 3 rows are inserted below row+1.
		if (outs.size() > blockRows) {
			sheet.insertRows(row + blockRows, outs.size() - blockRows);
		}
		// Formats are copied after insertion, so the target rows exist.
		copyRowFormats(sheet, row, c1, tplVals.length, outs, hasSub);

		for (int outIdx = 0; outIdx < outs.size(); outIdx++) {
			OutRow o = outs.get(outIdx);
			boolean isSub = o.record() == null;
			// A subtotal output takes its content from the subtotal template at row+1, even when
			// it lands elsewhere.
			int srcRow = isSub ? row + 1 : row;
			int rr = row + outIdx;
			CellValue[] srcVals = isSub ? subVals : tplVals;
			String[] srcFmls = isSub ? subFmls : tplFmls;
			String[] srcArrs = isSub ? subArrs : tplArrs;
			String[] srcTexts = isSub ? subTexts : tplTexts;
			Ctx ctx = isSub ? Ctx.subtotal(data, b.listName(), o.group()) : Ctx.record(data, b.listName(), o.record());
			// formula references shift by the row delta.
			int offset = rr - srcRow;
			boolean inBlock = outIdx < blockRows;
			// an array block's non-anchor cells are covered by the anchor's setArrayFormula
			int coveredTo = -1;
			for (int ci = 0; ci < srcVals.length; ci++) {
				int c = c1 + ci;
				// These columns were already written by the anchor's setArrayFormula.
				if (c <= coveredTo) {
					continue;
				}
				String fml = srcFmls[ci];
				if (fml != null) {
					// On its own source row the formula is left as written.
					if (rr == srcRow) {
						continue;
					}
					String shifted = FormulaRowShift.shiftRows(fml, offset);
					// Only a single-row array block is replicated per output. Otherwise the cell
					// gets a plain shifted formula.
					Range block = arrayBlockInRow(sheet, srcArrs, ci, srcRow);
					if (block != null) {
						sheet.range(rr, block.firstColumn(), rr, block.lastColumn()).setArrayFormula(shifted);
						coveredTo = block.lastColumn();

					} else {
						sheet.cell(rr, c).setFormula(shifted);
					}
					continue;
				}
				String text = srcTexts[ci];
				if (text != null) {
					if (text.contains("${")) {
						writeMarkerCell(sheet, rr, c, text, ctx);

					} else if (rr != srcRow) {
						// copy the literal text (e.g. a "Total" label)
						sheet.cell(rr, c).setValue(srcVals[ci]);
					}
					continue;
				}
				if (!(srcVals[ci] instanceof CellValue.Blank)) {
					if (rr != srcRow) {

						sheet.cell(rr, c).setValue(srcVals[ci]);
					}
					continue;
				}
				// clear blank cells of the original block rows that now hold other output
				if (inBlock && rr != srcRow) {
					sheet.cell(rr, c).setValue(CellValue.blank());
				}
			}
		}
		return Math.max(outs.size() - blockRows, 0);
	}

	/**
	 * Returns the array-formula block anchored at the template cell if it lies entirely in row {@code srcRow}, else null.
	 */
	private static Range arrayBlockInRow(Sheet sheet, String[] arrs, int ci, int srcRow) {
		String ref = arrs == null ? null : arrs[ci];
		if (ref == null) {
			return null;
		}
		Range block = sheet.range(ref);
		// A block spanning several rows is not treated as an array block here.
		return block.firstRow() == srcRow && block.lastRow() == srcRow ? block : null;
	}

	/**
	 * Copies the subtotal template row's formats to every other subtotal output row and the record template row's formats to every further record output row.
	 */
	private static void copyRowFormats(Sheet sheet, int row, int c1, int width, List<OutRow> outs, boolean hasSub) {
		if (width == 0) {
			return;
		}
		Range record = sheet.range(row, c1, row, c1 + width - 1);
		if (hasSub) {
			Range sub = sheet.range(row + 1, c1, row + 1, c1 + width - 1);
			for (int i = 0; i < outs.size(); i++) {
				// A subtotal output on row+1 already has the subtotal template's formats.
				if (outs.get(i).record() == null && row + i != row + 1) {
					sub.copyTo(sheet, row + i, c1, "formats");
				}
			}
		}
		// Output 0 is the record template row itself.
		for (int i = 1; i < outs.size(); i++) {
			if (outs.get(i).record() != null) {
				record.copyTo(sheet, row + i, c1, "formats");
			}
		}
	}

	private static void blankMarkerCells(Sheet sheet, int row, int c1, String[] texts) {
		for (int ci = 0; ci < texts.length; ci++) {
			if (texts[ci] != null && texts[ci].contains("${")) {
				sheet.cell(row, c1 + ci).setValue(CellValue.blank());
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// row-expansion marker resolution
	// ---------------------------------------------------------------------------------------

	/**
	 * Resolution context for one output row. A record row carries its {@code (list, record)} scope; a subtotal row carries the group so its aggregate / group-name markers resolve against the group's records.
	 */
	private static final class Ctx {
		private final Map<String, Object> data;
		private final String listName;
		private final Object record;
		private final List<?> group;

		private Ctx(Map<String, Object> data, String listName, Object record, List<?> group) {
			this.data = data;
			this.listName = listName;
			this.record = record;
			this.group = group;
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

		/** resolves a marker's content: scalar or in-scope field, in-scope aggregate / group-name, else null. */
		Object resolve(String content) {
			Marker m = Marker.parse(content);
			return switch (m.kind) {
			// Group markers also render their field value.
			case PLAIN, GROUP -> {
				Object v = pathValue(m);
				// a list never renders as a scalar value
				yield v instanceof List<?> ? null : v;
			}
			// Aggregates run over the whole list from the data, whatever the row scope.
			case AGGREGATE -> aggregate(listOf(m), m);
			// Only a subtotal row resolves these. On a record or global row they give null.
			case SUBTOTAL -> group != null && inScope(m) ? aggregate(group, m) : null;
			case GROUP_NAME -> group != null && inScope(m) && !group.isEmpty()
				? recordValue(group.get(0), m) : null;
			case IMAGE -> null;
			};
		}

		/**
		 * Resolves a marker's path: in scope, against the current record (or the group's first record);
		 * otherwise against the data, by the full path text as a key first, then by walking the path.
		 */
		Object pathValue(Marker m) {
			if (inScope(m)) {
				// On a subtotal row a field marker reads the group's first record.
				Object base = record != null ? record : (group != null && !group.isEmpty() ? group.get(0) : null);
				return base == null ? null : recordValue(base, m);
			}
			if (m.pathText.isEmpty()) {
				return null;
			}
			// A data key equal to the whole path text takes precedence over walking the path.
			if (data.containsKey(m.pathText)) {
				return data.get(m.pathText);
			}
			Object root = data.get(m.path[0]);
			return m.path.length == 1 ? root : PropertyPath.resolve(root, m.path, 1);
		}

		private List<?> listOf(Marker m) {
			return data.get(m.path[0]) instanceof List<?> l ? l : null;
		}

		private boolean inScope(Marker m) {
			return listName != null && m.path.length >= 2 && m.path[0].equals(listName);
		}
	}

	/**
	 * Resolves {@code m}'s path below the list root against one record: a map record holding the
	 * remainder as a literal key answers directly, otherwise the path is walked.
	 */
	private static Object recordValue(Object rec, Marker m) {
		String remainder = m.remainder();
		// A literal key wins over a nested walk for map records.
		if (rec instanceof Map<?, ?> map && map.containsKey(remainder)) {
			return map.get(remainder);
		}
		return PropertyPath.resolve(rec, m.path, 1);
	}

	/**
	 * Folds {@code m}'s aggregate over the records' field values: {@code COUNT} counts non-null values;
	 * {@code SUM}, {@code AVG}, {@code MIN} and {@code MAX} fold the numeric values and are {@code null}
	 * when there are none.
	 */
	private static Object aggregate(List<?> records, Marker m) {
		// records is null when the root is not a List.
		if (records == null || m.path.length < 2) {
			return null;
		}
		int count = 0;
		int numCount = 0;
		double sum = 0;
		// The infinities are never returned, because numCount == 0 yields null first.
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (Object rec : records) {
			Object v = recordValue(rec, m);
			if (v == null) {
				continue;
			}
			count++;
			if (v instanceof Number num) {
				double d = num.doubleValue();
				numCount++;
				sum += d;
				min = Math.min(min, d);
				max = Math.max(max, d);
			}
		}
		return switch (m.agg) {
		// COUNT is a double so it renders like the other numbers. 3.0 stringifies as "3".
		case COUNT -> (double) count;
		case SUM -> numCount == 0 ? null : sum;
		case AVG -> numCount == 0 ? null : sum / numCount;
		case MIN -> numCount == 0 ? null : min;
		case MAX -> numCount == 0 ? null : max;
		};
	}

	// ---------------------------------------------------------------------------------------
	// shared cell writers
	// ---------------------------------------------------------------------------------------

	private static void writeMarkerCell(Sheet sheet, int row, int col, String text, Ctx ctx) {
		// (a) an image anchor — the whole cell is one image marker.
		Marker sole = soleMarker(text);
		if (sole != null && sole.kind == Marker.Kind.IMAGE) {
			placeImage(sheet, row, col, ctx.pathValue(sole));
			return;
		}
		// (b) scalar: a single-marker cell keeps the resolved value's type; anything else
		// renders the template string (literal text + each embedded marker stringified).
		setCell(sheet, row, col, render(text, ctx::resolve));
	}

	/** The lone marker when {@code text} is exactly one {@code ${…}}, otherwise {@code null}. */
	private static Marker soleMarker(String text) {
		if (!SINGLE.matcher(text).matches()) {
			return null;
		}
		Matcher one = MARKER.matcher(text);
		// find() succeeds because SINGLE has just matched.
		one.find();
		return Marker.parse(one.group(1));
	}

	private static void placeImage(Sheet sheet, int row, int col, Object value) {
		if (value instanceof byte[] bytes && bytes.length > 0) {
			sheet.addPicture(bytes, sniffImageFormat(bytes), row, col, 0, 0, row, col, IMAGE_HEIGHT_EMU, IMAGE_WIDTH_EMU);
		}
		// either way the placeholder marker must not survive as text in the cell.
		sheet.cell(row, col).setValue(CellValue.blank());
	}

	/** Sniffs a file-type token from the image's magic bytes; defaults to {@code "png"} for unknown heads. */
	private static String sniffImageFormat(byte[] head) {
		// Bytes are signed in Java, so values above 0x7F are masked before comparing.
		if (head.length >= 4 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G')
			return "png";
		if (head.length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8)
			return "jpeg";
		if (head.length >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F')
			return "gif";
		if (head.length >= 2 && head[0] == 'B' && head[1] == 'M')
			return "bmp";
		return "png";
	}

	// ---------------------------------------------------------------------------------------
	// shared template rendering (top-level scalar substitution + per-row repeat substitution)
	// ---------------------------------------------------------------------------------------

	/**
	 * Renders a template string against a marker resolver.
	 *
	 * <ul>
	 *   <li>A cell whose entire trimmed text is exactly one {@code ${…}} returns the resolved
	 *       value's typed value (number / boolean / date preserved); null renders as null.</li>
	 *   <li>Otherwise the text is literal and each marker is replaced by its resolved value's
	 *       string form (an integral double drops its {@code .0}); a null value substitutes an
	 *       empty string.</li>
	 * </ul>
	 *
	 * The resolver decides what a marker means.
	 */
	static Object render(String text, Function<String, Object> resolver) {
		if (SINGLE.matcher(text).matches()) {
			Matcher one = MARKER.matcher(text);
			one.find();
			// Trimming makes "${ a }" resolve the same as "${a}".
			return resolver.apply(one.group(1).trim());
		}
		Matcher m = MARKER.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Object v = resolver.apply(m.group(1).trim());
			// quoteReplacement keeps '$' and '\' in resolved values literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : stringify(v)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String stringify(Object v) {
		// Only Double drops ".0". An integral Float still prints as "3.0". NaN fails the floor
		// test and prints as "NaN".
		if (v instanceof Double d && d == Math.floor(d) && !Double.isInfinite(d)) {
			return new BigDecimal(d).toPlainString();
		}
		return String.valueOf(v);
	}

	/** Writes a resolved value to {@code row/col} with a native cell type. */
	private static void setCell(Sheet sheet, int row, int col, Object v) {
		Cell cell = sheet.cell(row, col);
		if (v instanceof LocalDate d) {
			cell.setDate(d);
		} else if (v instanceof LocalDateTime dt) {
			cell.setDateTime(dt);
		} else if (v instanceof Date date) {
			// A Date is read in the JVM's default time zone. The same instant can produce a
			// different wall-clock time on another host.
			cell.setDateTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()));
		} else {
			cell.setValue(toCellValue(v));
		}
	}

	/** Converts a resolved Java value to a typed CellValue. */
	private static CellValue toCellValue(Object v) {
		// A single-marker cell that resolves to null ends up blank.
		if (v == null) {
			return CellValue.blank();
		}
		if (v instanceof Number n) {
			return CellValue.number(n.doubleValue());
		}
		if (v instanceof Boolean b) {
			return CellValue.bool(b);
		}
		// Any other type is stored as its String.valueOf text.
		return CellValue.text(String.valueOf(v));
	}
}
