package io.obrifen.axyra.sheets;

/**
 * Direction for the range shift operations — {@link Range#insertCells} and
 * {@link Range#deleteCells}. Mirrors Excel's "Shift cells" dialog.
 */
public enum Shift {

    /** Shift cells down (insert). */
    DOWN,

    /** Shift cells up (delete). */
    UP,

    /** Shift cells left (delete). */
    LEFT,

    /** Shift cells right (insert). */
    RIGHT
}
