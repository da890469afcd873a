/*
 * Unchecked root exception for the library; the formula and I/O exceptions extend it, and Cell
 * throws it directly for rejected rich comments.
 */
package io.obrifen.axyra.sheets;

/** Base for all Axyra failures. */
public class AxyraException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AxyraException(String message) {
        super(message);
    }

    public AxyraException(String message, Throwable cause) {
        super(message, cause);
    }
}
