package io.obrifen.axyra.sheets;

/**
 * The operator of a label filter, applied to a field's labels.
 */
public enum PivotLabelFilterType {
  BEGINS_WITH("beginsWith"),
  CONTAINS("contains"),
  EQUALS("equals"),
  ENDS_WITH("endsWith");

  private final String wire;

  PivotLabelFilterType(String wire) {
    this.wire = wire;
  }

  /** Stable spelling the internal sheet model uses on the wire for this pivot behaviour. */
  public String wire() {
    return wire;
  }

  /** Parse a wire token back to its label-filter operator. */
  static PivotLabelFilterType fromWire(String wire) {
    // Matching is exact and case-sensitive. A null or unknown token throws
    // IllegalArgumentException.
    for (PivotLabelFilterType t : values()) {
      if (t.wire.equals(wire)) return t;
    }
    throw new IllegalArgumentException("unknown label filter op: " + wire);
  }
}
