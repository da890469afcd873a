package io.obrifen.axyra.sheets.formula;

import io.obrifen.axyra.sheets.CellValue;

/**
 * A host-defined formula function over <em>typed</em> operands, for functions that take or
 * return non-numeric values.
 *
 * <p>A typed function is invoked with the evaluated operands as {@link CellValue} values and
 * returns a single {@code CellValue}. Prefer {@link UserFunction} for all-double
 * functions.</p>
 */
@FunctionalInterface
public interface TypedUserFunction {

    /** Invoke the function with the evaluated arguments. */
    CellValue apply(CellValue[] args);
}
