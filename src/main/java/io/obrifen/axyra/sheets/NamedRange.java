package io.obrifen.axyra.sheets;

/**
 * One defined name in a workbook.
 *
 * @param name        the defined name.
 * @param formula     the defining formula / reference text (e.g. {@code Sheet1!$A$1:$D$10}).
 * @param sheetScope  the scoping sheet index (0-based), or a negative value for workbook scope.
 */
public record NamedRange(String name, String formula, int sheetScope) {

  /** {@code true} when the name is workbook-scoped (visible from every sheet). */
  public boolean isWorkbookScoped() {
    // Any negative value means workbook scope; 0 is the first sheet.
    return sheetScope < 0;
  }
}
