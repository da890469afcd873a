package io.obrifen.axyra.sheets;

import java.time.LocalDate;

/**
 * A workbook-level custom document property — a named, typed value. The value kind is one of the
 * sealed {@link Value} variants; a type without its own variant is kept via {@link Raw}.
 *
 * @param name the property name
 * @param value the typed value
 */
public record CustomProperty(String name, CustomProperty.Value value) {

    /** A custom property's value: text, number, boolean, date, or a raw typed literal. */
    public sealed interface Value permits Text, Number, Bool, Date, Raw {}

    /** A string value. */
    public record Text(String value) implements Value {}

    /** A numeric value. */
    public record Number(double value) implements Value {}

    /** A boolean value. */
    public record Bool(boolean value) implements Value {}

    /** A date value, surfaced as a {@link LocalDate}. */
    public record Date(LocalDate value) implements Value {}

    /**
     * A typed value kept verbatim.
     *
     * @param vtType the raw type name
     * @param value the raw text value
     */
    public record Raw(String vtType, String value) implements Value {}
}
