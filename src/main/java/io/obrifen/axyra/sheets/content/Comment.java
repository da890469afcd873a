package io.obrifen.axyra.sheets.content;

/** A cell comment: its author and text. */
public record Comment(String author, String text) {}
