package io.obrifen.axyra.sheets;

/**
 * A calculated field contribution: a value-area formula evaluated over the pivot's
 * aggregates.
 *
 * @param name    the calculated field's name.
 * @param formula the calculation over value-field aggregates (e.g. {@code Revenue - Cost}).
 */
public record PivotCalculatedField(String name, String formula) {}
