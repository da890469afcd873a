package io.obrifen.axyra.sheets;

/**
 * Rolling / comparative date predicates. Mirrors Excel's {@code <dynamicFilter>} element
 * vocabulary ({@code ST_DynamicFilterType}); {@link #code()} is the matching token.
 */
public enum DynamicFilterType {
  /**
   * Only the code strings are emitted, so renaming a constant is harmless, but changing a code
   * string changes the output.
   */
  TODAY("today"),
  YESTERDAY("yesterday"),
  TOMORROW("tomorrow"),
  THIS_WEEK("thisWeek"),
  LAST_WEEK("lastWeek"),
  NEXT_WEEK("nextWeek"),
  THIS_MONTH("thisMonth"),
  LAST_MONTH("lastMonth"),
  NEXT_MONTH("nextMonth"),
  THIS_QUARTER("thisQuarter"),
  LAST_QUARTER("lastQuarter"),
  NEXT_QUARTER("nextQuarter"),
  THIS_YEAR("thisYear"),
  LAST_YEAR("lastYear"),
  NEXT_YEAR("nextYear"),
  YEAR_TO_DATE("yearToDate"),
  /**
   * These two compare against an average instead of a calendar period.
   */
  ABOVE_AVERAGE("aboveAverage"),
  BELOW_AVERAGE("belowAverage");

  private final String code;
  DynamicFilterType(String code) { this.code = code; }
  public String code() { return code; }
}
