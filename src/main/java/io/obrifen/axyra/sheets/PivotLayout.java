package io.obrifen.axyra.sheets;

/**
 * The report layout of a pivot table's row fields.
 *
 * <ul>
 *   <li>{@link #COMPACT} — compact form.</li>
 *   <li>{@link #OUTLINE} — outline form.</li>
 *   <li>{@link #TABULAR} — tabular form.</li>
 * </ul>
 */
public enum PivotLayout {
  COMPACT("compact"),
  OUTLINE("outline"),
  TABULAR("tabular");

  /**
   * This differs from name(): for example, COMPACT.name() is "COMPACT" but engineName() is
   * "compact".
   */
  private final String engineName;
  PivotLayout(String engineName) { this.engineName = engineName; }

  /** Wire-form name the engine uses for this layout. */
  public String engineName() { return engineName; }

  /** Reverse lookup by wire-form name, ignoring case. */
  static PivotLayout fromEngine(String s) {
    for (PivotLayout l : values()) {
      // Matching ignores case, unlike the pivot fromWire parsers, and failures throw
      // AxyraException. A null input matches nothing.
      if (l.engineName.equalsIgnoreCase(s)) return l;
    }
    throw new AxyraException("unknown pivot layout: " + s);
  }
}
