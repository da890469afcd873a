package io.obrifen.axyra.sheets;

/**
 * Field grouping descriptor. Two shapes:
 *
 * <ul>
 *   <li><b>Date</b> — {@link #dateBy} non-null: bucket timestamps into year / month / day / etc.</li>
 *   <li><b>Numeric range</b> — {@link #dateBy} null: bucket values by {@code interval}
 *       between {@code start} and {@code end}.</li>
 * </ul>
 *
 * @param dateBy   date-bucket step (or null for numeric range).
 * @param start    lower bound for numeric range grouping.
 * @param end      upper bound for numeric range grouping.
 * @param interval bucket width for numeric range grouping.
 */
public record PivotFieldGroup(PivotDateGroupBy dateBy, double start, double end, double interval) {
  /**
   * Only dateBy decides the shape; start, end and interval still carry values on a date group.
   */
  public boolean isDate() { return dateBy != null; }
}
