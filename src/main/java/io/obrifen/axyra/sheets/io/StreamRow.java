package io.obrifen.axyra.sheets.io;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * One row under construction in a {@link StreamWorkbook}: cell setters buffer the row's
 * cells, and {@link #commit()} hands it to the workbook.
 *
 * <p>The cursor-style methods ({@link #addText(String)}, {@link #addNumber(double)}, ...)
 * write to a left-to-right column cursor starting at column 0; the column-taking overloads
 * ({@link #setText(int, String)}, ...) place a cell at an explicit column and move the
 * cursor past it. The two styles can be mixed within one row.</p>
 */
public final class StreamRow {

    // Cell kinds.
    static final int KIND_BLANK = 0;
    /**
     * The kind fixes which pool slots a cell took: BLANK none; NUMBER and BOOL one number; TEXT
     * and FORMULA one string; FORMULA_CACHED one string, then one number. StreamWorkbook's reader
     * has to walk the pools in this same order.
     */
    static final int KIND_NUMBER = 1;
    static final int KIND_TEXT = 2;
    static final int KIND_BOOL = 3;
    static final int KIND_FORMULA = 4;
    static final int KIND_FORMULA_CACHED = 5;

    private static final LocalDate EXCEL_EPOCH = LocalDate.of(1899, 12, 30);

    private final StreamWorkbook workbook;

    // One buffered cell per three slots: [column, kind, style]. Numeric values and string
    // values live in parallel per-row pools in the order the cells were emitted, so a
    // multi-value cell (formula plus cached value) consumes exactly the pool slots it needs.
    private int[] meta = new int[48];
    /**
     * Starting sizes give room for 16 cells, matching 48 meta slots at three per cell. For
     * example, addText("a"), addNumber(2), then setFormula(3, "=A1", 5, 0) give meta [0,2,0,
     * 1,1,0, 3,5,0], numbers [2,5] and strings ["a","A1"].
     */
    private double[] numbers = new double[16];
    private String[] strings = new String[16];
    private int cellCount;
    private int numberCount;
    private int stringCount;
    private int nextColumn;
    private int row;

    StreamRow(StreamWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Only the counters and the cursor are reset. The arrays keep their capacity and stale entries
     * past the counts, so readers must stop at cellCount, numberCount and stringCount.
     */
    StreamRow reset(int row) {
        this.row = row;
        this.cellCount = 0;
        this.numberCount = 0;
        this.stringCount = 0;
        this.nextColumn = 0;
        return this;
    }

    int row() {
        return row;
    }

    int cellCount() {
        return cellCount;
    }

    /**
     * These return the live internal arrays, not copies. Their contents are meaningful only up to
     * the counts and until the row is reused.
     */
    int[] meta() {
        return meta;
    }

    double[] numbers() {
        return numbers;
    }

    String[] strings() {
        return strings;
    }

    /** Append a number to the cursor column, then advance the cursor one column. */
    public StreamRow addNumber(double value) {
        return setNumber(nextColumn, value);
    }

    /** Append a styled number to the cursor column, then advance the cursor one column. */
    public StreamRow addNumber(double value, int style) {
        return setNumber(nextColumn, value, style);
    }

    /** Append text to the cursor column, then advance the cursor one column. */
    public StreamRow addText(String value) {
        return setText(nextColumn, value);
    }

    /** Append styled text to the cursor column, then advance the cursor one column. */
    public StreamRow addText(String value, int style) {
        return setText(nextColumn, value, style);
    }

    /** Append a boolean to the cursor column, then advance the cursor one column. */
    public StreamRow addBoolean(boolean value) {
        return setBoolean(nextColumn, value);
    }

    /** Append a styled date, stored as its Excel serial number, to the cursor column. */
    public StreamRow addDate(LocalDate value, int style) {
        return setDate(nextColumn, value, style);
    }

    /** Leave the cursor column empty without emitting a cell. */
    public StreamRow skip() {
        // Skipping only moves the cursor: no cell is buffered and no pool slot is used.
        nextColumn++;
        return this;
    }

    public StreamRow setNumber(int column, double value) {
        return setNumber(column, value, 0);
    }

    public StreamRow setNumber(int column, double value, int style) {
        addCell(column, KIND_NUMBER, style);
        pushNumber(value);
        return this;
    }

    public StreamRow setText(int column, String value) {
        return setText(column, value, 0);
    }

    /**
     * Set a text cell. A {@code null} {@code value} blanks the position instead of throwing;
     * the cursor still advances one column (see {@link #setBlank}).
     */
    public StreamRow setText(int column, String value, int style) {
        // A null value yields a styled blank cell, and the cursor still moves past the column.
        if (value == null) {
            return setBlank(column, style);
        }
        addCell(column, KIND_TEXT, style);
        pushString(value);
        return this;
    }

    public StreamRow setBoolean(int column, boolean value) {
        return setBoolean(column, value, 0);
    }

    public StreamRow setBoolean(int column, boolean value, int style) {
        addCell(column, KIND_BOOL, style);
        pushNumber(value ? 1.0 : 0.0);
        return this;
    }

    /**
     * Set a formula cell with no cached result. A leading {@code =} is optional and
     * stripped before storage, so {@code "SUM(A1:A2)"} and {@code "=SUM(A1:A2)"} store the
     * same formula.
     */
    public StreamRow setFormula(int column, String formula) {
        return setFormula(column, formula, 0);
    }

    public StreamRow setFormula(int column, String formula, int style) {
        // Checked before the cell is buffered, so a refused formula leaves the row as it was.
        String text = requireFormula(formula);
        addCell(column, KIND_FORMULA, style);
        pushString(text);
        return this;
    }

    /**
     * Set a formula cell along with its cached result. A leading {@code =} is optional and
     * stripped before storage.
     */
    public StreamRow setFormula(int column, String formula, double cachedValue, int style) {
        String text = requireFormula(formula);
        addCell(column, KIND_FORMULA_CACHED, style);
        pushString(text);
        pushNumber(cachedValue);
        return this;
    }

    /**
     * Leave the column explicitly blank, still applying {@code style} to the empty cell
     * rather than skipping it entirely.
     */
    public StreamRow setBlank(int column, int style) {
        addCell(column, KIND_BLANK, style);
        return this;
    }

    /**
     * Set a date cell, stored as its Excel serial number: the number of days {@code value}
     * is from 1899-12-30. The serial is a normal {@link #setNumber(int, double, int) number}
     * cell, so the caller formats it by applying a date-format {@code style}. A {@code null}
     * {@code value} blanks the position, matching {@link #setText}'s null handling.
     */
    public StreamRow setDate(int column, LocalDate value, int style) {
        if (value == null) {
            return setBlank(column, style);
        }
        // The long day count widens to a double. A date one day after the epoch gives serial 1,
        // and earlier dates give negative serials without any check.
        return setNumber(column, ChronoUnit.DAYS.between(EXCEL_EPOCH, value), style);
    }

    /**
     * Set a combined date-and-time cell, stored as its Excel serial number: the whole-day
     * difference from the epoch plus the fraction of the day elapsed, so midnight exactly
     * equals the corresponding date-only serial and noon adds {@code 0.5}. A
     * {@code null} {@code value} blanks the position.
     */
    public StreamRow setDateTime(int column, LocalDateTime value, int style) {
        if (value == null) {
            return setBlank(column, style);
        }
        double days = ChronoUnit.DAYS.between(EXCEL_EPOCH, value.toLocalDate());
        // 86_400_000_000_000 is the number of nanoseconds in a day (86,400 s × 10^9). For example,
        // 18:00 adds 0.75.
        double fraction = value.toLocalTime().toNanoOfDay() / 86_400_000_000_000.0;
        return setNumber(column, days + fraction, style);
    }

    /** Hand this row to the workbook. */
    public void commit() {
        // The workbook receives this very object, not a snapshot of it.
        workbook.commitRow(this);
    }

    /**
     * Cells are buffered in call order with no sorting or duplicate check. Setting a column twice
     * buffers two cells, and an explicit column can move the cursor backwards.
     */
    private void addCell(int column, int kind, int style) {
        // The column is checked before anything is written, so this rejection leaves the buffers
        // untouched.
        if (column < 0) {
            throw new IllegalArgumentException("column must not be negative: " + column);
        }
        int base = cellCount * 3;
        if (base + 3 > meta.length) {
            // Taking the larger of double the size and the exact need guarantees room for at least
            // the three new slots.
            int[] grown = new int[Math.max(meta.length * 2, base + 3)];
            System.arraycopy(meta, 0, grown, 0, meta.length);
            meta = grown;
        }
        meta[base] = column;
        meta[base + 1] = kind;
        meta[base + 2] = style;
        cellCount++;
        nextColumn = column + 1;
    }

    private void pushNumber(double value) {
        // Doubling always grows the pool because it starts at 16, never 0.
        if (numberCount == numbers.length) {
            double[] grown = new double[numbers.length * 2];
            System.arraycopy(numbers, 0, grown, 0, numbers.length);
            numbers = grown;
        }
        numbers[numberCount++] = value;
    }

    private void pushString(String value) {
        if (stringCount == strings.length) {
            String[] grown = new String[strings.length * 2];
            System.arraycopy(strings, 0, grown, 0, strings.length);
            strings = grown;
        }
        strings[stringCount++] = value;
    }

    private static String requireFormula(String formula) {
        if (formula == null || formula.isEmpty()) {
            throw new IllegalArgumentException("formula must not be null or empty");
        }
        // Only one leading '=' is removed, so "==A1" is stored as "=A1".
        return formula.charAt(0) == '=' ? formula.substring(1) : formula;
    }
}
