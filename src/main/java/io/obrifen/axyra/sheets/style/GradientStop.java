package io.obrifen.axyra.sheets.style;

/** One stop of a gradient fill: a fractional {@code position} and a {@code color}. */
public record GradientStop(double position, Color color) {}
