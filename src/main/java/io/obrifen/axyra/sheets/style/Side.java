package io.obrifen.axyra.sheets.style;

/** A cell border side, or the diagonal line. */
public enum Side {

    LEFT("Left"),
    RIGHT("Right"),
    TOP("Top"),
    BOTTOM("Bottom"),
    // Both diagonals share one border; the orientation is set separately (diagonalDown / diagonalUp).
    DIAGONAL("Diagonal");

    private final String key;

    Side(String key) {
        this.key = key;
    }

    /**
     * The suffix of a style property key: TOP gives "borderTop".
     */
    String key() {
        return key;
    }
}
