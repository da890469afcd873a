/*
 * Unchecked exception for formula failures; it extends AxyraException, so a handler catching that
 * base type also catches it.
 */
package io.obrifen.axyra.sheets;

/** Thrown for formula failures. */
public class AxyraFormulaException extends AxyraException {
    private static final long serialVersionUID = 1L;

    public AxyraFormulaException(String message) {
        super(message);
    }

    public AxyraFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
