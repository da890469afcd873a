package io.obrifen.axyra.sheets;

/**
 * String predicate applied to a field's labels.
 *
 * @param type  {@link PivotLabelFilterType} operator.
 * @param value comparison string.
 */
public record PivotLabelFilter(PivotLabelFilterType type, String value) {}
