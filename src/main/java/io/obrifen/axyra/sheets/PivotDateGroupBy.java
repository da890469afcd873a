package io.obrifen.axyra.sheets;

/**
 * One step on the {@link PivotFieldGroup} date axis: a time bucket the field is grouped into
 * (e.g. year + month buckets for a daily series).
 */
public enum PivotDateGroupBy {
  YEARS("years"),
  QUARTERS("quarters"),
  MONTHS("months"),
  DAYS("days"),
  HOURS("hours"),
  MINUTES("minutes"),
  SECONDS("seconds");

  private final String wire;

  PivotDateGroupBy(String wire) {
    this.wire = wire;
  }

  /** Stable wire token this date-group step serialises to in the sheet model. */
  public String wire() {
    return wire;
  }

  /** Parse a wire token back to its date-group step. */
  static PivotDateGroupBy fromWire(String wire) {
    // Matching is exact and case-sensitive. A null or unknown token throws
    // IllegalArgumentException.
    for (PivotDateGroupBy t : values()) {
      if (t.wire.equals(wire)) return t;
    }
    throw new IllegalArgumentException("unknown groupBy token: " + wire);
  }
}
