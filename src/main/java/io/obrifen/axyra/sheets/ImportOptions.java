package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.style.CellStyle;

/**
 * Options for {@link Sheet#importData(int, int, java.util.List, ImportOptions)}.
 *
 * @param columns      explicit list of column (property) names, in column order; {@code null}
 *                     means "write every discovered column".
 * @param headers      {@code true} (the default) writes a header row above the data rows.
 * @param columnLabels explicit header labels; {@code null} derives them from the column names.
 *                     When set its length must equal the number of written columns.
 * @param headerStyle  optional style applied to the header row when {@code headers} is on.
 */
public record ImportOptions(String[] columns, boolean headers, String[] columnLabels,
                            CellStyle headerStyle) {

  /** The default option set — headers on, every column, no extra labels, no style. */
  public static ImportOptions defaults() {
    // This must match the Builder field defaults, where headers is true and everything else is
    // null.
    return new ImportOptions(null, true, null, null);
  }

  /** A fluent builder starting from the defaults. */
  public static Builder builder() {
    return new Builder();
  }

  /** Returns a builder pre-populated with this instance's fields. */
  public Builder toBuilder() {
    // The arrays are shared with this instance, not copied.
    Builder b = new Builder();
    b.columns = columns;
    b.headers = headers;
    b.columnLabels = columnLabels;
    b.headerStyle = headerStyle;
    return b;
  }

  /** Fluent builder for {@link ImportOptions}. */
  public static final class Builder {
    private String[] columns;
    private boolean headers = true;
    private String[] columnLabels;
    private CellStyle headerStyle;

    private Builder() {}

    /** Explicit column names; {@code null} (default) means every discovered column. */
    public Builder columns(String... columns) {
      // Calling columns() with no arguments gives an empty array, not null, which selects zero
      // columns.
      this.columns = columns;
      return this;
    }

    /** Toggle the header row. Defaults to {@code true}. */
    public Builder headers(boolean headers) {
      this.headers = headers;
      return this;
    }

    /** Explicit header labels; length must match the written column count. */
    public Builder columnLabels(String... columnLabels) {
      // Stored by reference, so later changes to the caller's array show through.
      this.columnLabels = columnLabels;
      return this;
    }

    /** Style applied to the header row. Ignored when {@link #headers(boolean)} is false. */
    public Builder headerStyle(CellStyle headerStyle) {
      this.headerStyle = headerStyle;
      return this;
    }

    public ImportOptions build() {
      return new ImportOptions(columns, headers, columnLabels, headerStyle);
    }
  }
}
