package io.obrifen.axyra.sheets.style;

/**
 * The workbook colour palette and major/minor font scheme.
 */
public final class Theme {

    // Number of colour slots in the palette.
    public static final int SLOT_COUNT = 12;

    /**
     * Always SLOT_COUNT long. Tokens may omit the leading '#'.
     */
    private final String[] colors; // one token per slot, indexed by Slot ordinal
    private final String majorFont;
    private final String minorFont;

    /**
     * The 12 theme colour slots, in palette order.
     */
    public enum Slot {
        DARK1,
        LIGHT1,
        DARK2,
        LIGHT2,
        ACCENT1,
        ACCENT2,
        ACCENT3,
        ACCENT4,
        ACCENT5,
        ACCENT6,
        HYPERLINK,
        FOLLOWED_HYPERLINK
    }

    private Theme(String[] colors, String majorFont, String minorFont) {
        this.colors = colors;
        this.majorFont = majorFont;
        this.minorFont = minorFont;
    }

    /** A theme from an ordered slot token array plus the major/minor font names. */
    public static Theme of(String[] colors, String majorFont, String minorFont) {
        // Copied into a fresh array, so later changes to the caller's array do not reach the
        // theme.
        String[] arr = new String[SLOT_COUNT];
        if (colors != null) {
            // Tokens beyond the last slot are ignored; missing ones stay null.
            System.arraycopy(colors, 0, arr, 0, Math.min(colors.length, SLOT_COUNT));
        }
        // Null font names are stored as "".
        return new Theme(arr, majorFont == null ? "" : majorFont, minorFont == null ? "" : minorFont);
    }

    /** The colour token for a slot, or {@code null} when unset. */
    public String color(Slot slot) {
        return colors[slot.ordinal()];
    }

    /** The slot's colour token parsed as a {@link Color}, or {@code null} if unset or empty. */
    public Color rgb(Slot slot) {
        String t = colors[slot.ordinal()];
        // A bare "1F4E79" becomes "#1F4E79" and parses as opaque. An unparsable token gives null.
        return t == null || t.isEmpty() ? null : Color.parse(t.startsWith("#") ? t : ("#" + t));
    }

    public String majorFont() {
        return majorFont;
    }

    public String minorFont() {
        return minorFont;
    }

    /** A copy of the 12 slot tokens, in palette order. */
    public String[] colors() {
        // A clone, so callers cannot change the theme through the returned array.
        return colors.clone();
    }

    /** Editing builder seeded with this theme's tokens + fonts. */
    public Builder toBuilder() {
        Builder b = new Builder();
        // The copied fonts replace the builder defaults.
        System.arraycopy(colors, 0, b.colors, 0, SLOT_COUNT);
        b.majorFont = majorFont;
        b.minorFont = minorFont;
        return b;
    }

    /** Start a new theme; unset slots stay {@code null}. */
    public static Builder builder() {
        return new Builder();
    }

    /** Fluent builder. Obtain via {@link Theme#builder()} or {@link Theme#toBuilder()}. */
    public static final class Builder {
        private final String[] colors = new String[SLOT_COUNT];
        /**
         * These defaults apply only to builder(); toBuilder overwrites them.
         */
        private String majorFont = "Calibri Light";
        private String minorFont = "Calibri";

        /** Set a slot from an already-formatted colour token (e.g. {@code "#1F4E79"}). */
        public Builder color(Slot slot, String token) {
            colors[slot.ordinal()] = token;
            return this;
        }

        /** Set a slot from a {@link Color} (its RGB is used as a 6-digit hex token). */
        public Builder color(Slot slot, Color color) {
            // Alpha is dropped: Color.rgb(31, 78, 121) gives "1F4E79". A non-RGB color throws
            // IllegalStateException from argb().
            colors[slot.ordinal()] = color == null ? null
                    : String.format("%06X", color.argb() & 0xFFFFFF);
            return this;
        }

        public Builder majorFont(String name) {
            majorFont = name;
            return this;
        }

        public Builder minorFont(String name) {
            minorFont = name;
            return this;
        }

        /** Freeze the builder into an immutable {@link Theme}. */
        public Theme build() {
            // A clone, so later builder edits do not reach themes that have already been built.
            return new Theme(colors.clone(), majorFont, minorFont);
        }
    }
}
