/*
 * Unchecked exception for I/O failures; it extends AxyraException, so callers catching the base
 * type also receive it.
 */
package io.obrifen.axyra.sheets;

/** Thrown for I/O failures. */
public class AxyraIoException extends AxyraException {
    private static final long serialVersionUID = 1L;

    public AxyraIoException(String message) {
        super(message);
    }

    public AxyraIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
