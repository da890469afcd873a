package io.obrifen.axyra.sheets;

/**
 * "Show Values As" contribution for a single value field: a transformation (see
 * {@link PivotShowDataAsType}) plus the base field and item for the transformations that are
 * relative to another item.
 *
 * @param type       the ShowDataAs transformation type.
 * @param baseField  the base field for relative transformations.
 * @param baseItem   the base item within {@code baseField} for relative transformations.
 */
public record PivotShowDataAs(PivotShowDataAsType type, String baseField, String baseItem) {}
