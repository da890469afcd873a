package io.obrifen.axyra.sheets.formula;

/**
 * A host-defined formula function: a Java method callable from spreadsheet formulas.
 *
 * <p>Arguments arrive as already-evaluated doubles.</p>
 */
@FunctionalInterface
public interface UserFunction {

    /** Invoke the function with the evaluated arguments. */
    double apply(double[] args);
}
