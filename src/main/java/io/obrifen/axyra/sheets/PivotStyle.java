package io.obrifen.axyra.sheets;

/**
 * Visual styling for a rendered pivot table.
 *
 * <p>Banded rows / columns are off by default — switch on via {@link #withRowStripes()} /
 * {@link #withColStripes()}. The toggle set:
 * <ul>
 *   <li>{@code showRowHeaders} — row header styling.</li>
 *   <li>{@code showColHeaders} — column header styling.</li>
 *   <li>{@code showRowStripes} — alternate-row shading.</li>
 *   <li>{@code showColStripes} — alternate-column shading.</li>
 *   <li>{@code showLastColumn} — last-column styling.</li>
 * </ul>
 *
 * Immutable; "with" methods return a fresh record with one toggle switched on.
 */
public record PivotStyle(String name, boolean showRowHeaders, boolean showColHeaders,
                         boolean showRowStripes, boolean showColStripes, boolean showLastColumn) {

  /** Build a {@code PivotStyle} with the supplied style name. The default toggle
   *  set leaves row/col headers ON, banded rows/cols OFF, last-column ON. */
  public static PivotStyle of(String name) {
    // Header and last-column styling are on and stripes are off.
    return new PivotStyle(name, true, true, false, false, true);
  }

  /**
   * The withers only switch a stripe on. Turning any toggle off, or changing the header toggles,
   * needs the constructor.
   */
  public PivotStyle withRowStripes() {
    return new PivotStyle(name, showRowHeaders, showColHeaders, true, showColStripes, showLastColumn);
  }

  public PivotStyle withColStripes() {
    return new PivotStyle(name, showRowHeaders, showColHeaders, showRowStripes, true, showLastColumn);
  }
}
