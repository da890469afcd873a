package io.obrifen.axyra.sheets.content;

/**
 * An embedded OLE object read from the workbook.
 *
 * @param name  the embedded object name
 * @param progId the OLE program id (e.g. {@code "Package"})
 * @param data  the embedded binary payload
 */
public record OleObject(String name, String progId, byte[] data) {}
