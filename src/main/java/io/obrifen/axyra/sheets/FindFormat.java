package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.style.Color;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Optional formatting qualifiers for a find call.
 * Every field is nullable; {@code null} (the default) means "any format accepted". When all
 * fields are null the call collapses to a value-only scan.
 *
 * <ul>
 *   <li>{@link #bold()} / {@link #italic()} — three-state Boolean. TRUE matches, FALSE matches
 *       the explicit-off case, NULL matches anything.</li>
 *   <li>{@link #fillColor()} / {@link #fontColor()} — RGB equality. Non-RGB colors are
 *       rejected when the format is encoded.</li>
 *   <li>{@link #numberFormat()} — number format code (e.g. {@code "0.00"}, {@code "yyyy-mm-dd"}).</li>
 * </ul>
 *
 * Immutable.
 */
public record FindFormat(
    Color  fillColor,
    Color  fontColor,
    Boolean bold,
    Boolean italic,
    String numberFormat
) {
  /** An empty FindFormat — no qualifiers, value-only matching. */
  public static FindFormat of() { return new FindFormat(null, null, null, null, null); }

  /**
   * Each withX returns a new instance. Passing null to a Color or String wither clears that
   * qualifier.
   */
  public FindFormat withFillColor(Color c)        { return new FindFormat(c, fontColor, bold, italic, numberFormat); }
  public FindFormat withFontColor(Color c)        { return new FindFormat(fillColor, c, bold, italic, numberFormat); }
  /**
   * Takes a primitive, so it can set TRUE or FALSE but cannot reset to null; use the constructor
   * for that.
   */
  public FindFormat withBold(boolean b)           { return new FindFormat(fillColor, fontColor, b, italic, numberFormat); }
  public FindFormat withItalic(boolean i)         { return new FindFormat(fillColor, fontColor, bold, i, numberFormat); }
  public FindFormat withNumberFormat(String code) { return new FindFormat(fillColor, fontColor, bold, italic, code); }

  /** True when no qualifiers are set — the find call collapses to value-only matching. */
  public boolean isEmpty() {
    return fillColor == null && fontColor == null
        && bold == null && italic == null && numberFormat == null;
  }

  /** Wire form: {@code fillFgRgb} / {@code fontRgb} carry the colors' hex form;
   *  {@code bold} / {@code italic} carry JSON booleans; {@code numFmtCode}
   *  carries a string. Only RGB colors are encodable — others are rejected. */
  String toJson() {
    // Null qualifiers are left out of the map entirely, and an absent key means any value matches.
    Map<String, Object> m = new LinkedHashMap<>();
    if (fillColor != null)    m.put("fillFgRgb", rgbHex(fillColor, "fillColor"));
    if (fontColor != null)    m.put("fontRgb", rgbHex(fontColor, "fontColor"));
    if (bold != null)         m.put("bold", bold);
    if (italic != null)       m.put("italic", italic);
    if (numberFormat != null) m.put("numFmtCode", numberFormat);
    return Json.encode(m, "find format");
  }

  private static String rgbHex(Color c, String what) {
    // Non-RGB colors are accepted at construction and only fail here, with
    // IllegalArgumentException instead of AxyraException.
    if (!c.isRgb()) {
      throw new IllegalArgumentException(
          "FindFormat." + what + " must be an RGB color, got " + c);
    }
    return c.toHex();
  }
}
