package io.obrifen.axyra.sheets;

/** Value-filter operator, for {@link PivotTableView#setValueFilter}. */
public enum PivotValueFilterType {
	/** Aggregate {@code >=} value. */
	GREATER_THAN_OR_EQUAL("ge"),
	/** Aggregate {@code >} value. */
	GREATER_THAN("gt"),
	/** Aggregate {@code <=} value. */
	LESS_THAN_OR_EQUAL("le"),
	/** Aggregate {@code <} value. */
	LESS_THAN("lt"),
	/** Aggregate {@code =} value. */
	EQUAL("eq"),
	/** Aggregate {@code !=} value. */
	NOT_EQUAL("ne"),
	/** Aggregate between value1..value2 (use {@code setValueFilterBetween}). */
	BETWEEN("between");

	/**
	 * This token is sent to the engine and matched again when a filter is read back.
	 */
	private final String wire;

	PivotValueFilterType(String wire) {
		this.wire = wire;
	}

	/** The engine wire name (e.g. {@code gt}). */
	public String wire() {
		return wire;
	}

	/**
	 * The match is exact and case-sensitive; a null or unrecognised token falls through to the
	 * exception.
	 */
	static PivotValueFilterType fromWire(String wire) {
		for (PivotValueFilterType t : values()) {
			if (t.wire.equals(wire)) {
				return t;
			}
		}
		throw new IllegalArgumentException("unknown value filter op: " + wire);
	}
}
