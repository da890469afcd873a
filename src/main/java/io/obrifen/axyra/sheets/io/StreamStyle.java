package io.obrifen.axyra.sheets.io;

import java.util.Objects;

/**
 * An immutable cell style for streaming writes: an optional number-format code and
 * optional bold/italic.
 *
 * <p>{@code StreamStyle} is a plain value type with structural {@link #equals} and
 * {@link #hashCode}, so two separately-built styles with the same fields are equal.</p>
 *
 * @see StreamRow
 */
public final class StreamStyle {

    /**
     * A null numberFormat means no format code. equals and hashCode treat null like any other
     * value.
     */
    private final String numberFormat;
    private final boolean bold;
    private final boolean italic;

    private StreamStyle(String numberFormat, boolean bold, boolean italic) {
        this.numberFormat = numberFormat;
        this.bold = bold;
        this.italic = italic;
    }

    /** A style with no number format and neither bold nor italic. */
    public static StreamStyle defaults() {
        // Each call returns a new instance. Compare styles with equals, not ==.
        return new StreamStyle(null, false, false);
    }

    /** A new style with the given number-format code (e.g. {@code "0.00%"}, {@code "yyyy-mm-dd"}). */
    public StreamStyle withNumberFormat(String code) {
        // Every with* method returns a new style and leaves the receiver unchanged, which is what
        // lets one style be shared across rows.
        return new StreamStyle(code, bold, italic);
    }

    public StreamStyle withBold() {
        return withBold(true);
    }

    public StreamStyle withBold(boolean value) {
        return new StreamStyle(numberFormat, value, italic);
    }

    public StreamStyle withItalic() {
        return withItalic(true);
    }

    public StreamStyle withItalic(boolean value) {
        return new StreamStyle(numberFormat, bold, value);
    }

    public String numberFormat() {
        return numberFormat;
    }

    public boolean bold() {
        return bold;
    }

    public boolean italic() {
        return italic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StreamStyle other)) {
            return false;
        }
        return bold == other.bold
                && italic == other.italic
                && Objects.equals(numberFormat, other.numberFormat);
    }

    @Override
    public int hashCode() {
        // This hashes exactly the fields that equals compares, which keeps equal styles on equal
        // hashes for use as map keys. A new field must be added to both methods.
        return Objects.hash(numberFormat, bold, italic);
    }

    @Override
    public String toString() {
        // Prints "null" when no number format is set.
        return "StreamStyle[numberFormat=" + numberFormat + ", bold=" + bold + ", italic=" + italic + "]";
    }
}
