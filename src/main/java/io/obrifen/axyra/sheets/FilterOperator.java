package io.obrifen.axyra.sheets;

/**
 * Comparison operator for per-column value filter criteria; {@link #code()} is its numeric code.
 */
public enum FilterOperator {
  /**
   * The numeric codes 0–5 are what gets sent, so reordering constants is harmless but renumbering
   * is not.
   */
  EQUAL(0),
  NOT_EQUAL(1),
  GREATER_THAN(2),
  GREATER_THAN_OR_EQUAL(3),
  LESS_THAN(4),
  LESS_THAN_OR_EQUAL(5);

  private final int code;
  FilterOperator(int code) { this.code = code; }
  public int code() { return code; }
}
