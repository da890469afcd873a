package io.obrifen.axyra.sheets.content;

/**
 * A protected range on a sheet: the name, the space-separated A1 {@code sqref} and a
 * {@code hasPassword} flag.
 *
 * @param name       the range name
 * @param sqref      the space-separated A1 range reference (e.g. {@code "A1:B2 D1"})
 * @param hasPassword whether the range carries a protection password
 */
public record ProtectedRange(String name, String sqref, boolean hasPassword) {}
