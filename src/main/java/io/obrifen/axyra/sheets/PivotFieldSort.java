package io.obrifen.axyra.sheets;

/**
 * Field sort descriptor. Two modes:
 *
 * <ul>
 *   <li><b>Label sort</b> — {@code byValueDataField < 0}: sort axis items by their labels.</li>
 *   <li><b>Value sort</b> — {@code byValueDataField >= 0}: sort axis items by the values of
 *       that data-field index.</li>
 * </ul>
 *
 * @param ascending        {@code true} = ascending; {@code false} = descending.
 * @param byValueDataField data-field index this sort targets, or a negative value for label sort.
 */
public record PivotFieldSort(boolean ascending, int byValueDataField) {
  /**
   * Index 0 already selects a value sort; only negative values mean a label sort.
   */
  public boolean byValue() { return byValueDataField >= 0; }
}
