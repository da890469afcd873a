package io.obrifen.axyra.sheets;

/**
 * A calculated item contribution: a derived member inside a single field's item group,
 * defined by a formula over the pivot's aggregates.
 *
 * @param field   the field the calculated item is added to.
 * @param name    the calculated item's display name.
 * @param formula the calculation over value-field aggregates.
 */
public record PivotCalculatedItem(String field, String name, String formula) {}
