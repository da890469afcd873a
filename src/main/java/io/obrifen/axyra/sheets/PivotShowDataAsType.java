package io.obrifen.axyra.sheets;

/**
 * The "Show Values As" transformation kinds; {@link #wire()} is each kind's wire token.
 */
public enum PivotShowDataAsType {
  NORMAL("normal"),
  PERCENT_OF_TOTAL("percentOfTotal"),
  PERCENT_OF_ROW("percentOfRow"),
  /**
   * The wire token is abbreviated ("percentOfCol"), so it does not follow the constant name.
   */
  PERCENT_OF_COLUMN("percentOfCol"),
  PERCENT_OF_PARENT("percentOfParent"),
  DIFFERENCE_FROM("difference"),
  PERCENT_DIFFERENCE_FROM("percentDiff"),
  RUNNING_TOTAL("runTotal"),
  RANK_ASCENDING("rankAscending"),
  RANK_DESCENDING("rankDescending"),
  INDEX("index");

  private final String wire;

  PivotShowDataAsType(String wire) {
    this.wire = wire;
  }

  /** Stable spelling the internal sheet model uses on the wire for this pivot behaviour. */
  public String wire() {
    return wire;
  }

  /** Parse a wire token back to its show-data-as type. */
  static PivotShowDataAsType fromWire(String wire) {
    // Matching is exact and case-sensitive. A null or unknown token throws
    // IllegalArgumentException.
    for (PivotShowDataAsType t : values()) {
      if (t.wire.equals(wire)) return t;
    }
    throw new IllegalArgumentException("unknown showDataAs token: " + wire);
  }

}
