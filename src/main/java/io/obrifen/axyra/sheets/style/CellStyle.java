package io.obrifen.axyra.sheets.style;

import io.obrifen.axyra.sheets.internal.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable cell style: font, fill, border, alignment, number format and protection. Build with
 * {@link #builder()}, or start from an existing style with {@link #toBuilder()}.
 */
public final class CellStyle {

    /**
     * Properties keyed by their JSON names. The getters turn absent or wrongly typed values into
     * defaults, so an unset property reads the same as one set to its default.
     */
    private final Map<String, Object> props;

    private CellStyle(Map<String, Object> props) {
        this.props = props;
    }

    /** Start a new style with no properties set. */
    public static Builder builder() {
        return new Builder();
    }

    /** A builder seeded with this style's properties. */
    public Builder toBuilder() {
        // The builder copies the map, so editing it leaves this style unchanged.
        return new Builder(props);
    }

    /** This style as JSON. */
    public String toJson() {
        return Json.encode(props, "style");
    }

    /** Parse a style from its JSON form. */
    public static CellStyle fromJson(String json) {
        return new CellStyle(Json.decode(json, "style"));
    }

    public String fontName() {
        return str("fontName");
    }

    public double fontSize() {
        return dbl("fontSize");
    }

    public boolean bold() {
        return bool("bold");
    }

    public boolean italic() {
        return bool("italic");
    }

    public boolean strikethrough() {
        return bool("strike");
    }

    /** Superscript / subscript / baseline; {@link FontVertical#BASELINE} when none is set. */
    public FontVertical fontVertical() {
        // An absent key reads as "", which FontVertical.from maps to BASELINE.
        return FontVertical.from(str("vertAlign"));
    }

    public Underline underline() {
        return Underline.from(str("underline"));
    }

    /** Font color, or {@code null} when unspecified. */
    public Color fontColor() {
        return Color.fromJson(props.get("fontColor"));
    }

    /** Foreground color (solid fills), or {@code null} when unspecified. */
    public Color fillColor() {
        return Color.fromJson(props.get("fillFg"));
    }

    /** Background color (pattern fills), or {@code null} when unspecified. */
    public Color fillBackgroundColor() {
        return Color.fromJson(props.get("fillBg"));
    }

    public PatternType fillPattern() {
        return PatternType.from(str("fillPattern"));
    }

    /** Font charset (Windows), or {@code 0} when unspecified. */
    public int fontCharset() {
        // Read through dbl so any Number works, including values decoded from JSON. The int cast
        // drops any fraction, so 1.9 reads as 1.
        return (int) dbl("fontCharset");
    }

    /** Font family, or {@code 0} when unspecified. */
    public int fontFamily() {
        return (int) dbl("fontFamily");
    }

    public String fontScheme() {
        return str("fontScheme");
    }

    /** Horizontal alignment, or {@link HAlign#GENERAL} when unspecified. */
    public HAlign horizontalAlign() {
        return HAlign.from(str("alignH"));
    }

    /** Vertical alignment. */
    public VAlign verticalAlign() {
        return VAlign.from(str("alignV"));
    }

    public boolean wrapText() {
        return bool("wrapText");
    }

    /** Degrees, or {@code 0} when unspecified. */
    public int textRotation() {
        return (int) dbl("textRotation");
    }

    /** Indent level, or {@code 0} when unspecified. */
    public int indent() {
        return (int) dbl("indent");
    }

    /** Number format code, or {@code General} when unspecified. */
    public String numberFormat() {
        Object v = props.get("numberFormat");
        // Any non-null value is returned through toString, not only a String.
        return v == null ? "General" : v.toString();
    }

    /** True when a gradient fill (linear or path) is set. */
    public boolean hasGradientFill() {
        return props.get("gradient") != null;
    }

    public String gradientType() {
        Object g = props.get("gradient");
        if (g instanceof Map<?, ?> map) {
            Object type = map.get("gradientType");
            // An absent or empty type means linear, which is what gradientFill stores, since it
            // never sets gradientType. The result is null only when there is no gradient map.
            return type instanceof String t && !t.isEmpty() ? t : "linear";
        }
        return null;
    }

    public int gradientDegree() {
        Object g = props.get("gradient");
        if (g instanceof Map<?, ?> map && map.get("degree") instanceof Number n) {
            return n.intValue();
        }
        // -1 means no degree is stored. pathGradientFill never stores one.
        return -1;
    }

    /** Gradient stops in stored order. Empty when there is no gradient fill. */
    public List<GradientStop> gradientStops() {
        List<GradientStop> out = new ArrayList<>();
        Object g = props.get("gradient");
        // Stop entries that are not maps are skipped.
        if (g instanceof Map<?, ?> map && map.get("stops") instanceof List<?> stops) {
            for (Object sp : stops) {
                if (sp instanceof Map<?, ?> sm) {
                    // A missing position reads as 0. A non-string or unparsable color gives a null
                    // stop color.
                    double pos = sm.get("position") instanceof Number n ? n.doubleValue() : 0d;
                    Color col = sm.get("color") instanceof String c ? Color.parse(c) : null;
                    out.add(new GradientStop(pos, col));
                }
            }
        }
        return out;
    }

    /** One border edge. Absent edges return {@link BorderEdge#isPresent()} = {@code false}. */
    public BorderEdge border(Side side) {
        // The key is "border" plus the side key, for example "borderDiagonal".
        Object o = props.get("border" + side.key());
        if (o instanceof Map<?, ?>) {
            Map<?, ?> b = (Map<?, ?>) o;
            // A missing style reaches BorderStyle.from as the text "null".
            BorderStyle style = BorderStyle.from(String.valueOf(b.get("style")));
            Color color = Color.fromJson(b.get("color"));
            return new BorderEdge(style, color);
        }
        return new BorderEdge(BorderStyle.NONE, null);
    }

    public BorderEdge borderTop() {
        return border(Side.TOP);
    }

    public BorderEdge borderBottom() {
        return border(Side.BOTTOM);
    }

    public BorderEdge borderLeft() {
        return border(Side.LEFT);
    }

    public BorderEdge borderRight() {
        return border(Side.RIGHT);
    }

    public BorderEdge borderDiagonal() {
        return border(Side.DIAGONAL);
    }

    public boolean diagonalDown() {
        return bool("diagonalDown");
    }

    public boolean diagonalUp() {
        return bool("diagonalUp");
    }

    /** Cell protection: locked by default (matches Excel). */
    public boolean locked() {
        Object v = props.get("locked");
        // Only an absent value or TRUE means locked. An explicit false, or any non-Boolean value,
        // reads as unlocked.
        return v == null || Boolean.TRUE.equals(v);
    }

    public boolean hidden() {
        return bool("hidden");
    }

    private String str(String key) {
        Object v = props.get(key);
        return v == null ? "" : v.toString();
    }

    private boolean bool(String key) {
        // Only Boolean.TRUE counts, so the string "true" reads as false.
        return Boolean.TRUE.equals(props.get(key));
    }

    private double dbl(String key) {
        Object v = props.get(key);
        // Any non-Number value, including a missing one, reads as 0.
        return v instanceof Number ? ((Number) v).doubleValue() : 0d;
    }

    /** Fluent builder. Obtain via {@link CellStyle#builder()} or {@link CellStyle#toBuilder()}. */
    public static final class Builder {
        private final Map<String, Object> props;

        private Builder() {
            this.props = new LinkedHashMap<>();
        }

        private Builder(Map<String, Object> seed) {
            this.props = new LinkedHashMap<>(seed);
        }

        public Builder fontName(String v) {
            props.put("fontName", v);
            return this;
        }

        public Builder fontSize(double v) {
            props.put("fontSize", v);
            return this;
        }

        public Builder bold(boolean v) {
            props.put("bold", v);
            return this;
        }

        public Builder bold() {
            return bold(true);
        }

        public Builder italic(boolean v) {
            props.put("italic", v);
            return this;
        }

        public Builder italic() {
            return italic(true);
        }

        public Builder strikethrough(boolean v) {
            props.put("strike", v);
            return this;
        }

        public Builder underline(Underline v) {
            props.put("underline", v.token());
            return this;
        }

        /** Font color. */
        public Builder fontColor(Color c) {
            // c must not be null; it is dereferenced directly.
            props.put("fontColor", c.toJsonValue());
            return this;
        }

        /** Superscript / subscript / baseline. */
        public Builder fontVertical(FontVertical v) {
            props.put("vertAlign", v.token());
            return this;
        }

        public Builder superscript() {
            return fontVertical(FontVertical.SUPERSCRIPT);
        }

        public Builder subscript() {
            return fontVertical(FontVertical.SUBSCRIPT);
        }

        /** Font charset (Windows). */
        public Builder fontCharset(int v) {
            props.put("fontCharset", v);
            return this;
        }

        /** Font family. */
        public Builder fontFamily(int v) {
            props.put("fontFamily", v);
            return this;
        }

        /** Font scheme. */
        public Builder fontScheme(String v) {
            props.put("fontScheme", v);
            return this;
        }

        /** Solid fill in the given color; shortcut for {@link #fillPattern}. */
        public Builder fill(Color c) {
            // Any background color set earlier stays in the map.
            props.put("fillPattern", PatternType.SOLID.token());
            props.put("fillFg", c.toJsonValue());
            return this;
        }

        public Builder fillPattern(PatternType pattern, Color foreground, Color background) {
            props.put("fillPattern", pattern.token());
            // A null color leaves the earlier value in place rather than removing it.
            if (foreground != null) {
                props.put("fillFg", foreground.toJsonValue());
            }
            if (background != null) {
                props.put("fillBg", background.toJsonValue());
            }
            return this;
        }

        /** Linear gradient fill at {@code degree} degrees; {@code colors} are evenly spaced. */
        public Builder gradientFill(int degree, Color... colors) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("degree", degree);
            g.put("stops", evenStops(colors));
            props.put("gradient", g);
            return this;
        }

        /** Path gradient fill centred in the cell; {@code colors} are evenly spaced. */
        public Builder pathGradientFill(Color... colors) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("gradientType", "path");
            // 0.5 on all four sides places the path centre in the middle of the cell.
            g.put("pathLeft", 0.5);
            g.put("pathRight", 0.5);
            g.put("pathTop", 0.5);
            g.put("pathBottom", 0.5);
            g.put("stops", evenStops(colors));
            props.put("gradient", g);
            return this;
        }

        private static List<Map<String, Object>> evenStops(Color... colors) {
            List<Map<String, Object>> stops = new ArrayList<>();
            int n = colors.length;
            for (int i = 0; i < n; i++) {
                Map<String, Object> stop = new LinkedHashMap<>();
                // Three colors give positions 0.0, 0.5 and 1.0. A single color sits at 0.0, and no
                // colors give no stops.
                stop.put("position", n <= 1 ? 0.0 : (double) i / (n - 1));
                // Stops hold plain hex strings, which gradientStops reads back with Color.parse.
                // toHex throws for indexed, theme or auto colors, so only RGB colors work here.
                stop.put("color", colors[i].toHex());
                stops.add(stop);
            }
            return stops;
        }

        /**
         * Border on a single side. Setting the diagonal side turns on {@code diagonalDown} unless an
         * orientation was already set.
         */
        public Builder border(Side side, BorderStyle style, Color color) {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("style", style.token());
            b.put("color", color.toJsonValue());
            props.put("border" + side.key(), b);
            // Either orientation key counts as set, even when it is false. An explicit
            // diagonalUp(false) therefore still blocks the diagonalDown default.
            if (side == Side.DIAGONAL && !props.containsKey("diagonalDown") && !props.containsKey("diagonalUp")) {
                props.put("diagonalDown", true);
            }
            return this;
        }

        /** Diagonal orientation: down-right, the default when a diagonal border is set. */
        public Builder diagonalDown(boolean v) {
            props.put("diagonalDown", v);
            return this;
        }

        public Builder diagonalUp(boolean v) {
            props.put("diagonalUp", v);
            return this;
        }

        /** The same border on all four sides. Set {@link Side#DIAGONAL} separately via {@link #border}. */
        public Builder allBorders(BorderStyle style, Color color) {
            // Calls border() once per side, so the diagonal is never touched here.
            border(Side.LEFT, style, color);
            border(Side.RIGHT, style, color);
            border(Side.TOP, style, color);
            border(Side.BOTTOM, style, color);
            return this;
        }

        public Builder horizontalAlign(HAlign v) {
            props.put("alignH", v.token());
            return this;
        }

        public Builder verticalAlign(VAlign v) {
            props.put("alignV", v.token());
            return this;
        }

        public Builder wrapText(boolean v) {
            props.put("wrapText", v);
            return this;
        }

        public Builder textRotation(int degrees) {
            props.put("textRotation", degrees);
            return this;
        }

        public Builder indent(int level) {
            props.put("indent", level);
            return this;
        }

        /** Number format code, e.g. {@code "#,##0.00"} or {@code "yyyy-mm-dd"}. */
        public Builder numberFormat(String v) {
            props.put("numberFormat", v);
            return this;
        }

        public Builder locked(boolean v) {
            props.put("locked", v);
            return this;
        }

        public Builder hidden(boolean v) {
            props.put("hidden", v);
            return this;
        }

        public CellStyle build() {
            // A copy of the map, so the builder can be reused without changing styles it has
            // already built.
            return new CellStyle(new LinkedHashMap<>(props));
        }
    }
}
