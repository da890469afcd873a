package io.obrifen.axyra.sheets;

/**
 * Page margins and the header/footer placement, all in <b>inches</b> (Excel's unit).
 */
public record PageMargins(double left, double right, double top, double bottom,
                          double header, double footer) {}
