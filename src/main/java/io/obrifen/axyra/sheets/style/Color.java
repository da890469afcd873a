package io.obrifen.axyra.sheets.style;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A color for a cell, font, fill or border: an RGB value, an indexed palette entry, a theme slot, or
 * {@link #auto()}.
 */
public final class Color {

    private enum Kind { RGB, INDEXED, THEME, AUTO }

    private final Kind kind;
    /**
     * Fields that do not apply to a kind stay 0, so equals and hashCode can compare all of them.
     */
    private final int argb;    // valid only when kind == RGB
    private final int index;   // indexed color 0-255 (valid only when kind == INDEXED), and theme slot 0-11 (valid only when kind == THEME)
    private final double tint; // valid only when kind == THEME

    private Color(Kind kind, int argb, int index, double tint) {
        this.kind = kind;
        this.argb = argb;
        this.index = index;
        this.tint = tint;
    }

    /** Color from separate red, green and blue components, each 0-255, fully opaque. */
    public static Color rgb(int red, int green, int blue) {
        return argb(0xFF, red, green, blue);
    }

    /** Color from alpha, red, green and blue components, each 0-255 (alpha 255 = opaque). */
    public static Color argb(int alpha, int red, int green, int blue) {
        // Each component is masked to its low 8 bits, so an out-of-range value wraps instead of
        // being rejected. For example, 300 becomes 44.
        return of(((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF));
    }

    /** Color from a packed 0xAARRGGBB value (alpha is kept, so alpha {@code 0} is transparent). */
    public static Color of(int argb) {
        return new Color(Kind.RGB, argb, 0, 0.0);
    }

    /** An indexed palette color, {@code index} 0-255. */
    public static Color indexed(int index) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("indexed color out of range 0-255: " + index);
        }
        return new Color(Kind.INDEXED, 0, index, 0.0);
    }

    /** Theme-palette color, {@code index} 0-11, no tint. */
    public static Color theme(int index) {
        return theme(index, 0.0);
    }

    /**
     * A theme-palette color, {@code index} 0-11, with a {@code tint} in {@code [-1, 1]}
     * (0 leaves the color unchanged).
     */
    public static Color theme(int index, double tint) {
        if (index < 0 || index > 11) {
            throw new IllegalArgumentException("theme index out of range 0-11: " + index);
        }
        // The NaN test is needed because every comparison with NaN is false, so NaN would pass
        // both range checks.
        if (tint < -1.0 || tint > 1.0 || Double.isNaN(tint)) {
            throw new IllegalArgumentException("tint out of range [-1, 1]: " + tint);
        }
        return new Color(Kind.THEME, 0, index, tint);
    }

    /** The automatic color. */
    public static Color auto() {
        return AUTO;
    }

    /**
     * Parse a color token: {@code "#RRGGBB"} / {@code "#AARRGGBB"}, {@code "auto"}, {@code "indexed:N"},
     * or {@code "theme:N[:tintFixedPoint]"} (tint in ten-thousandths). Returns {@code null} for null, an
     * unknown prefix, or a malformed token, so an unrecognized color is ignored rather than thrown.
     */
    public static Color parse(String s) {
        if (s == null) {
            return null;
        }
        if (s.equalsIgnoreCase("auto")) {
            return AUTO;
        }
        if (s.startsWith("indexed:")) {
            try {
                // IllegalArgumentException also catches NumberFormatException, so bad digits and
                // out-of-range indexes both return null.
                return indexed(Integer.parseInt(s.substring("indexed:".length())));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (s.startsWith("theme:")) {
            String[] p = s.substring("theme:".length()).split(":");
            try {
                // "theme:4:-2500" gives tint -0.25; "theme:4" gives tint 0.
                double tint = p.length > 1 ? Double.parseDouble(p[1]) / 10_000d : 0.0;
                return theme(Integer.parseInt(p[0]), tint);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (!s.startsWith("#")) {
            return null;
        }
        try {
            // A long is used because 8-digit values such as FF000000 overflow int. The cast then
            // keeps the low 32 bits.
            long v = Long.parseLong(s.substring(1), 16);
            // A 6-digit #RRGGBB is made fully opaque; the 8-digit form keeps its own alpha byte.
            return s.length() <= 7 ? of((int) (0xFF000000L | v)) : of((int) v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Parse a color from its JSON form (a token accepted by {@link #parse(String)}, or a tagged object). */
    public static Color fromJson(Object value) {
        if (value instanceof String s) {
            return parse(s);
        }
        // The keys are tried in the order rgb, indexed, theme, auto, and the first match wins.
        // Out-of-range indexed or theme values throw here, whereas parse would return null.
        if (value instanceof Map<?, ?> m) {
            Object rgb = m.get("rgb");
            if (rgb instanceof String r) {
                return parse(r);
            }
            if (m.get("indexed") instanceof Number n) {
                return indexed(n.intValue());
            }
            if (m.get("theme") instanceof Number n) {
                double tint = m.get("tint") instanceof Number t ? t.doubleValue() : 0.0;
                return theme(n.intValue(), tint);
            }
            if (Boolean.TRUE.equals(m.get("auto"))) {
                return AUTO;
            }
        }
        return null;
    }

    /**
     * The JSON value for this color, a tagged map: {@code {"rgb": "#AARRGGBB"}} / {@code {"indexed": N}} /
     * {@code {"theme": N, "tint": D}} (tint only when non-zero) / {@code {"auto": true}}.
     */
    public Object toJsonValue() {
        Map<String, Object> m = new LinkedHashMap<>();
        switch (kind) {
            case RGB     -> m.put("rgb", toHex());
            case INDEXED -> m.put("indexed", index);
            case THEME   -> {
                m.put("theme", index);
                // A zero tint is omitted. fromJson reads a missing tint as 0, so the value
                // round-trips.
                if (tint != 0.0) {
                    m.put("tint", tint);
                }
            }
            case AUTO    -> m.put("auto", true);
        }
        return m;
    }

    public boolean isRgb()     { return kind == Kind.RGB; }
    public boolean isIndexed() { return kind == Kind.INDEXED; }
    public boolean isTheme()   { return kind == Kind.THEME; }
    public boolean isAuto()    { return kind == Kind.AUTO; }

    /** The indexed-palette index ({@code 0-255}); only valid when {@link #isIndexed()}. */
    public int indexedValue() {
        requireKind(Kind.INDEXED, "an indexed");
        return index;
    }

    /** The theme-palette slot ({@code 0-11}); only valid when {@link #isTheme()}. */
    public int themeIndex() {
        requireKind(Kind.THEME, "a theme");
        return index;
    }

    /** The theme tint ({@code [-1, 1]}); only valid when {@link #isTheme()}. */
    public double tint() {
        requireKind(Kind.THEME, "a theme");
        return tint;
    }

    /** The packed 0xAARRGGBB value; only valid when {@link #isRgb()}. */
    public int argb() {
        requireKind(Kind.RGB, "an RGB");
        return argb;
    }

    /**
     * These accessors go through argb(), so they throw IllegalStateException for any non-RGB
     * color.
     */
    public int alpha() { return (argb() >>> 24) & 0xFF; }
    public int red()   { return (argb() >>> 16) & 0xFF; }
    public int green() { return (argb() >>> 8) & 0xFF; }
    public int blue()  { return argb() & 0xFF; }

    /** Standard {@code #AARRGGBB} hex for an RGB color. Throws IllegalStateException on an indexed/theme/auto color. */
    public String toHex() {
        // Opaque red formats as "#FFFF0000".
        return String.format("#%08X", argb());
    }

    private void requireKind(Kind expected, String what) {
        if (kind != expected) {
            throw new IllegalStateException("not " + what + " color: " + this);
        }
    }

    /** Shared {@link #auto()} instance: the automatic color carries no per-instance data. */
    private static final Color AUTO = new Color(Kind.AUTO, 0, 0, 0.0);

    // Common constants.
    public static final Color BLACK = rgb(0, 0, 0);
    public static final Color WHITE = rgb(255, 255, 255);
    public static final Color RED = rgb(255, 0, 0);
    public static final Color GREEN = rgb(0, 128, 0);
    public static final Color BLUE = rgb(0, 0, 255);
    public static final Color YELLOW = rgb(255, 255, 0);
    public static final Color GRAY = rgb(128, 128, 128);

    @Override
    public boolean equals(Object o) {
        // Double.compare matches Double.hashCode, and both treat -0.0 and 0.0 as different.
        return o instanceof Color c
                && (c.kind == kind && c.argb == argb && c.index == index && Double.compare(c.tint, tint) == 0);
    }

    @Override
    public int hashCode() {
        return ((kind.ordinal() * 31 + argb) * 31 + index) * 31 + Double.hashCode(tint);
    }

    @Override
    public String toString() {
        return switch (kind) {
            case RGB     -> toHex();
            case INDEXED -> "indexed:" + index;
            case THEME   -> tint == 0.0 ? "theme:" + index : "theme:" + index + ":tint=" + tint;
            case AUTO    -> "auto";
        };
    }

}
