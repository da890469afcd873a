package io.obrifen.axyra.sheets.io;

import java.util.Objects;

/**
 * Options for CSV import/export.
 */
public final class CsvOptions {

	/** How values are written to (or read from) CSV. */
	public enum Values {
		/** Formatted text. */
		FORMATTED,
		/** Raw values. */
		RAW
	}

	/**
	 * -1 means no index is selected. sheet(String) also leaves it at -1, so at most one of index
	 * and name is ever set.
	 */
	private int sheetIndex = -1;
	private String sheetName;
	private char delimiter = ',';
	private Values values = Values.FORMATTED;
	private boolean utf8Bom = false;

	public static CsvOptions create() {
		return new CsvOptions();
	}

	/**
	 * Selects the sheet by 0-based index. Mutually exclusive with {@link #sheet(String)}.
	 */
	public CsvOptions sheet(int index) {
		if (index < 0) {
			throw new IllegalArgumentException("sheet index must be >= 0, got " + index);
		}
		this.sheetIndex = index;
		// Clearing the name keeps the two selectors exclusive, and the later call wins.
		this.sheetName = null;
		return this;
	}

	/**
	 * Selects the sheet by name. Mutually exclusive with {@link #sheet(int)}.
	 */
	public CsvOptions sheet(String name) {
		this.sheetName = Objects.requireNonNull(name, "name");
		this.sheetIndex = -1;
		return this;
	}

	/**
	 * Sets the single-char ASCII field delimiter (default {@code ','}); a quote or a line
	 * break is rejected.
	 */
	public CsvOptions delimiter(char delimiter) {
		// char is unsigned, so the > 0x7F test rejects every non-ASCII value. Control characters
		// such as tab still pass.
		if (delimiter > 0x7F || delimiter == '"' || delimiter == '\r' || delimiter == '\n') {
			throw new IllegalArgumentException(
					"delimiter must be one ASCII character other than a quote or a line break, got " + (int) delimiter);
		}
		this.delimiter = delimiter;
		return this;
	}

	/** Sets how values are written/read; default {@link Values#FORMATTED}. */
	public CsvOptions values(Values values) {
		this.values = Objects.requireNonNull(values, "values");
		return this;
	}

	/** Whether export writes a UTF-8 byte-order mark; default {@code false}. */
	public CsvOptions utf8Bom(boolean bom) {
		this.utf8Bom = bom;
		return this;
	}

	public int sheetIndex() {
		return sheetIndex;
	}

	public String sheetName() {
		return sheetName;
	}

	public char delimiter() {
		return delimiter;
	}

	public Values values() {
		return values;
	}

	public boolean utf8Bom() {
		return utf8Bom;
	}
}
