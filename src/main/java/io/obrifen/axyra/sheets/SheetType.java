package io.obrifen.axyra.sheets;

/**
 * The kind of a sheet in an xlsx workbook.
 */
public enum SheetType {

	/** A normal worksheet (the default). */
	WORKSHEET,
	/** A chartsheet. */
	CHART,
	/** A dialog sheet. */
	DIALOG,
	/** A macro sheet. */
	MACRO_SHEET,
	/** An international macro sheet. */
	INTERNATIONAL_MACRO_SHEET;

	/**
	 * Maps a sheet type token to a {@link SheetType}. An absent token maps to
	 * {@link #WORKSHEET}; an unrecognized value also defaults to {@link #WORKSHEET}.
	 */
	static SheetType fromToken(String token) {
		if (token == null) {
			return WORKSHEET;
		}
		// The switch is case-sensitive, so "Chart" or "MacroSheet" falls to the default and yields
		// WORKSHEET.
		switch (token) {
			case "chart": return CHART;
			case "dialog": return DIALOG;
			case "macrosheet": return MACRO_SHEET;
			case "intlMacrosheet": return INTERNATIONAL_MACRO_SHEET;
			default: return WORKSHEET;
		}
	}
}
