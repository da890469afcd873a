package io.obrifen.axyra.sheets.content;

import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.style.BorderStyle;
import io.obrifen.axyra.sheets.style.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A conditional-formatting rule on a worksheet, backed by a rule map: its fixed keys plus the optional
 * {@code style}, {@code cfvos}, and extension keys under {@code x14}.
 */
public final class ConditionalFormat {

    /** One typed conditional-format threshold. */
    public record ValueObject(String type, String value, boolean gte) {
        /**
         * A threshold with no value and gte true; valueObject(ValueObject) then writes only the
         * "type" key for it.
         */
        public static ValueObject of(String type) {
            return new ValueObject(type, null, true);
        }

        /**
         * gte stays true here, so the stored entry gets "type" and "val" but no "gte" key.
         */
        public static ValueObject of(String type, String value) {
            return new ValueObject(type, value, true);
        }
    }

    /**
     * The rule map that every accessor reads. build() hands over its own fresh copy, so later
     * calls on that builder do not change this map.
     */
    private final Map<String, Object> m;

    private ConditionalFormat(Map<String, Object> m) {
        this.m = m;
    }

    /** Starts a new conditional-format builder. */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder pre-loaded with every field of this rule, so a rule can be edited fluently
     * without restating unchanged fields.
     */
    public Builder toBuilder() {
        // putAll copies the map one level deep, so the style, cfvos and x14 values are still the
        // nested objects of this rule at this point. Each of them is taken out of b.m below and
        // rebuilt in the builder's own collections. Later edits therefore stay in the builder, and
        // build() writes them back.
        Builder b = new Builder();
        b.m.putAll(m);
        // Only a map-shaped style carries over. Keys pass through String.valueOf, so a non-string
        // key becomes its text form.
        Object style = b.m.remove("style");
        if (style instanceof Map<?, ?> s) {
            for (Map.Entry<?, ?> e : s.entrySet()) {
                b.style.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        Object cfvos = b.m.remove("cfvos");
        if (cfvos instanceof List<?> list) {
            for (Object o : list) {
                // Entries that are not maps are dropped. Each kept entry is copied, so builder
                // edits never reach this rule's list.
                if (o instanceof Map<?, ?> vo) {
                    Map<String, Object> copy = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> e : vo.entrySet()) {
                        copy.put(String.valueOf(e.getKey()), e.getValue());
                    }
                    b.cfvos.add(copy);
                }
            }
        }
        // Removed from b.m like style and cfvos. build() adds it back only if x14 is non-empty.
        Object x14 = b.m.remove("x14");
        if (x14 instanceof Map<?, ?> ext) {
            for (Map.Entry<?, ?> e : ext.entrySet()) {
                b.x14.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return b;
    }

    public String toJson() {
        return Json.encode(m, "conditional format");
    }

    public static ConditionalFormat fromJson(String json) {
        return new ConditionalFormat(Json.decode(json, "conditional format"));
    }

    /**
     * type() and operator() return "" when the key is absent. The other string accessors return
     * null instead.
     */
    public String type() {
        return str("type");
    }

    public String operator() {
        return str("operator");
    }

    public String formula1() {
        Object v = m.get("formula1");
        return v == null ? null : v.toString();
    }

    public String formula2() {
        Object v = m.get("formula2");
        return v == null ? null : v.toString();
    }

    public String text() {
        Object v = m.get("text");
        return v == null ? null : v.toString();
    }

    /**
     * Returns null when no period is stored. Otherwise the stored token is parsed by
     * TimePeriod.from.
     */
    public TimePeriod timePeriod() {
        Object v = m.get("timePeriod");
        return v == null ? null : TimePeriod.from(v.toString());
    }

    /**
     * Returns 0 when the key is absent or its value is not a number.
     */
    public int priority() {
        return intOf("priority");
    }

    public boolean stopIfTrue() {
        return boolOf("stopIfTrue", false);
    }

    /**
     * Entries that are not maps are skipped. The result is unmodifiable, and it is empty when
     * "cfvos" is absent.
     */
    public List<ValueObject> valueObjects() {
        Object v = m.get("cfvos");
        if (v instanceof List<?> list) {
            List<ValueObject> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof Map<?, ?> vo) {
                    Object val = vo.get("val");
                    Object gte = vo.get("gte");
                    // gte is false only for a stored Boolean false; an absent or non-Boolean value
                    // reads as true, matching valueObject(), which writes "gte" only when false. A
                    // missing "type" comes back as the string "null".
                    out.add(new ValueObject(String.valueOf(vo.get("type")), val == null ? null : val.toString(),
                            !(gte instanceof Boolean b) || b));
                }
            }
            return List.copyOf(out);
        }
        return List.of();
    }

    public boolean showValue() {
        return boolOf("showValue", true);
    }

    public boolean reverse() {
        return boolOf("reverse", false);
    }

    /**
     * Each element is converted with String.valueOf, so a null element comes back as "null".
     */
    public List<String> colorScaleColors() {
        Object v = m.get("colorScale");
        if (v instanceof List<?> list) {
            List<String> out = new ArrayList<>(list.size());
            for (Object o : list) {
                out.add(String.valueOf(o));
            }
            return List.copyOf(out);
        }
        return List.of();
    }

    public String dataBarColor() {
        Object v = m.get("dataBar");
        return v == null ? null : v.toString();
    }

    public String iconSetName() {
        Object v = m.get("iconSet");
        return v == null ? null : v.toString();
    }

    /**
     * Tri-state: null when unset, otherwise parsed by x14Flag.
     */
    public Boolean gradient() {
        return x14Flag("gradient");
    }

    public String axisPosition() {
        return x14Str("axisPosition");
    }

    /**
     * The method name differs from the stored key, which is "direction".
     */
    public String barDirection() {
        return x14Str("direction");
    }

    public String barBorderColor() {
        return x14Str("borderColor");
    }

    public String negativeFillColor() {
        return x14Str("negativeFillColor");
    }

    public String negativeBorderColor() {
        return x14Str("negativeBorderColor");
    }

    public String axisColor() {
        return x14Str("axisColor");
    }

    private String x14Str(String key) {
        Object x14 = m.get("x14");
        if (x14 instanceof Map<?, ?> ext) {
            Object v = ext.get(key);
            return v == null ? null : v.toString();
        }
        return null;
    }

    /**
     * Only "0" and "false" read as false; any other stored string reads as true. The builder
     * stores "1" or "0", and a stored "no" would read as true.
     */
    private Boolean x14Flag(String key) {
        String v = x14Str(key);
        if (v == null) {
            return null;
        }
        return !"0".equals(v) && !"false".equals(v);
    }

    /**
     * Only a real Boolean counts. Any other value, including the string "true", yields dflt.
     */
    private boolean boolOf(String k, boolean dflt) {
        Object v = m.get(k);
        return v instanceof Boolean b ? b : dflt;
    }

    public int firstRow() {
        return intOf("r1");
    }

    public int firstColumn() {
        return intOf("c1");
    }

    public int lastRow() {
        return intOf("r2");
    }

    public int lastColumn() {
        return intOf("c2");
    }

    /**
     * Non-numbers read as 0. Fractional numbers are truncated by intValue, so 2.9 reads as 2.
     */
    private int intOf(String k) {
        Object v = m.get(k);
        return v instanceof Number n ? n.intValue() : 0;
    }

    private String str(String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    /**
     * style, cfvos and x14 are kept apart from m and merged into it only in build(). A later
     * rule-type call overwrites "type" but leaves keys set by an earlier one. For example, cellIs
     * after between keeps formula2.
     */
    public static final class Builder {
        private final Map<String, Object> m = new LinkedHashMap<>();
        private final Map<String, Object> style = new LinkedHashMap<>();
        private final List<Map<String, Object>> cfvos = new ArrayList<>();
        private final Map<String, Object> x14 = new LinkedHashMap<>();

        /** A cell-value rule, e.g. {@code cellIs("greaterThan", "0")}. */
        public Builder cellIs(String operator, String formula) {
            m.put("type", "cellIs");
            m.put("operator", operator);
            m.put("formula1", formula);
            return this;
        }

        /** A cell-value rule limited between two inclusive formulas. */
        public Builder between(String low, String high) {
            m.put("type", "cellIs");
            m.put("operator", "between");
            m.put("formula1", low);
            m.put("formula2", high);
            return this;
        }

        /** A text rule containing {@code text}. */
        public Builder containsText(String text) {
            // Like notContainsText, the rule has its own type and keeps the text under "text",
            // which text() reads.
            m.put("type", "containsText");
            m.put("text", text);
            return this;
        }

        /** A text rule beginning with {@code text}. */
        public Builder beginsWith(String text) {
            m.put("type", "beginsWith");
            m.put("text", text);
            return this;
        }

        /** A text rule ending with {@code text}. */
        public Builder endsWith(String text) {
            m.put("type", "endsWith");
            m.put("text", text);
            return this;
        }

        /** Ranks cells by value; {@code rank} is the top/bottom count (or percentage when {@code percent}). */
        public Builder top10(int rank, boolean bottom, boolean percent) {
            m.put("type", "top10");
            m.put("rank", rank);
            m.put("bottom", bottom);
            m.put("percent", percent);
            return this;
        }

        /** A rule comparing cells against the average of the range. */
        public Builder aboveAverage(boolean below, boolean includeEqual) {
            m.put("type", "aboveAverage");
            m.put("below", below);
            m.put("equalAverage", includeEqual);
            return this;
        }

        /** A standard-deviation rule; pass a standard-deviation count, or 0 or less to leave it out. */
        public Builder aboveAverage(boolean below, boolean includeEqual, int stdDev) {
            m.put("type", "aboveAverage");
            m.put("below", below);
            m.put("equalAverage", includeEqual);
            // A stdDev of 0 or below is not stored at all, which leaves this the same as the
            // two-argument form.
            if (stdDev > 0) {
                m.put("stdDev", stdDev);
            }
            return this;
        }

        /** A formula rule, e.g. {@code expression("$A2>TODAY()")}. */
        public Builder expression(String formula) {
            m.put("type", "expression");
            m.put("formula1", formula);
            return this;
        }

        /** Formats every duplicated value in the range. */
        public Builder duplicateValues() {
            m.put("type", "duplicateValues");
            return this;
        }

        /** Formats every non-duplicated value in the range. */
        public Builder uniqueValues() {
            m.put("type", "uniqueValues");
            return this;
        }

        /** Formats blank cells. */
        public Builder containsBlanks() {
            m.put("type", "containsBlanks");
            return this;
        }

        /** Formats non-blank cells. */
        public Builder notContainsBlanks() {
            m.put("type", "notContainsBlanks");
            return this;
        }

        /** Formats error values. */
        public Builder containsErrors() {
            m.put("type", "containsErrors");
            return this;
        }

        /** Formats non-error values. */
        public Builder notContainsErrors() {
            m.put("type", "notContainsErrors");
            return this;
        }

        /** Formats cells that do not contain {@code text}. */
        public Builder notContainsText(String text) {
            // Unlike containsText, this stores its own type and uses the "text" key that text()
            // reads.
            m.put("type", "notContainsText");
            m.put("text", text);
            return this;
        }

        /** Formats cells whose date falls in a relative time period. */
        public Builder dateOccurring(TimePeriod period) {
            m.put("type", "timePeriod");
            // A null period throws a NullPointerException here.
            m.put("timePeriod", period.token());
            return this;
        }

        /** A color scale through the given colors, from low to high. */
        public Builder colorScale(Color... colors) {
            // Colors are kept in call order. Calling with no colors stores an empty list.
            m.put("type", "colorScale");
            List<String> hex = new ArrayList<>();
            for (Color c : colors) {
                hex.add(c.toHex());
            }
            m.put("colorScale", hex);
            return this;
        }

        /** A data bar drawn in {@code color}. */
        public Builder dataBar(Color color) {
            m.put("type", "dataBar");
            m.put("dataBar", color.toHex());
            return this;
        }

        /** An icon set with the given name. */
        public Builder iconSet(String name) {
            m.put("type", "iconSet");
            m.put("iconSet", name);
            return this;
        }

        /** Evaluation priority (lower is higher priority). */
        public Builder priority(int priority) {
            m.put("priority", priority);
            return this;
        }

        /** Stop evaluating lower-priority rules once this rule matches. */
        public Builder stopIfTrue() {
            m.put("stopIfTrue", true);
            return this;
        }

        /** Establishes a typed threshold. */
        public Builder valueObject(ValueObject vo) {
            // val is omitted when null, and gte is written only when false. Absence therefore
            // means the default, as valueObjects() assumes.
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", vo.type());
            if (vo.value() != null) {
                entry.put("val", vo.value());
            }
            if (!vo.gte()) {
                entry.put("gte", false);
            }
            cfvos.add(entry);
            return this;
        }

        /** Adds a threshold without a comparison value. */
        public Builder valueObject(String type) {
            return valueObject(ValueObject.of(type));
        }

        /** Adds a value threshold. */
        public Builder valueObject(String type, String value) {
            return valueObject(ValueObject.of(type, value));
        }

        /** Whether a data bar or icon set shows its cell value. */
        public Builder showValue(boolean show) {
            m.put("showValue", show);
            return this;
        }

        /** Whether a color scale or data bar is reversed. */
        public Builder reverse(boolean reversed) {
            m.put("reverse", reversed);
            return this;
        }

        /** Whether a data bar uses a solid or gradient fill. */
        public Builder gradient(boolean gradient) {
            // Stored as the strings "1" and "0" for x14Flag, not as a Boolean.
            x14.put("gradient", gradient ? "1" : "0");
            return this;
        }

        /** The border color of the data bar. */
        public Builder barBorderColor(Color color) {
            // Setting a border color also turns the "border" flag on.
            x14.put("border", "1");
            x14.put("borderColor", color.toHex());
            return this;
        }

        /** The fill color used for data bars with negative values. */
        public Builder negativeFillColor(Color color) {
            x14.put("negativeFillColor", color.toHex());
            return this;
        }

        /** The border color used for negative data bars. */
        public Builder negativeBorderColor(Color color) {
            x14.put("negativeBorderColor", color.toHex());
            return this;
        }

        /** The color of the data-bar axis. */
        public Builder axisColor(Color color) {
            x14.put("axisColor", color.toHex());
            return this;
        }

        /** Where a data-bar axis is positioned. */
        public Builder axisPosition(String position) {
            x14.put("axisPosition", position);
            return this;
        }

        /** Data-bar direction. */
        public Builder barDirection(String direction) {
            x14.put("direction", direction);
            return this;
        }

        /** The cell fill color applied by the rule (a {@code solid} pattern). */
        public Builder fillColor(Color color) {
            // A fill always uses the solid pattern. A second call overwrites both keys.
            style.put("fillPattern", "solid");
            style.put("fillFg", color.toHex());
            return this;
        }

        /** The font color applied by the rule. */
        public Builder fontColor(Color color) {
            style.put("fontColor", color.toHex());
            return this;
        }

        /** Makes the matching cells bold. */
        public Builder bold() {
            style.put("bold", true);
            return this;
        }

        /** Makes the matching cells italic. */
        public Builder italic() {
            style.put("italic", true);
            return this;
        }

        /** Applies strikethrough to the matching cells. */
        public Builder strikethrough() {
            style.put("strike", true);
            return this;
        }

        /** Applies single underline to the matching cells. */
        public Builder underline() {
            style.put("underline", "single");
            return this;
        }

        /** The number-format code applied by the rule. */
        public Builder numberFormat(String formatCode) {
            style.put("numFmt", formatCode);
            return this;
        }

        /** Draws all four borders around a matching cell. */
        public Builder border(BorderStyle borderStyle, Color color) {
            // Writes all four sides in turn. A later borderSide call can replace any single side.
            for (String side : new String[]{"left", "right", "top", "bottom"}) {
                borderSide(side, borderStyle, color);
            }
            return this;
        }

        /** Draws one border side around a matching cell. */
        public Builder borderSide(String side, BorderStyle borderStyle, Color color) {
            // The border map is copied before each change, so a rule built earlier, or the rule
            // toBuilder came from, keeps its own. Each side's entry is replaced whole. A null color
            // leaves out the "color" key, while a null borderStyle throws.
            @SuppressWarnings("unchecked")
            Map<String, Object> border = new LinkedHashMap<>((Map<String, Object>) style.getOrDefault("border", Map.of()));
            style.put("border", border);
            Map<String, Object> edge = new LinkedHashMap<>();
            edge.put("style", borderStyle.token());
            if (color != null) {
                edge.put("color", color.toHex());
            }
            border.put(side, edge);
            return this;
        }

        /**
         * Empty style, cfvos and x14 are left out entirely, so a missing key means none. Each
         * collection is copied one level deep, so replacing top-level builder entries later does
         * not reach the built rule.
         */
        public ConditionalFormat build() {
            if (!style.isEmpty()) {
                m.put("style", new LinkedHashMap<>(style));
            }
            if (!cfvos.isEmpty()) {
                List<Map<String, Object>> copy = new ArrayList<>(cfvos.size());
                for (Map<String, Object> vo : cfvos) {
                    copy.add(new LinkedHashMap<>(vo));
                }
                m.put("cfvos", copy);
            }
            if (!x14.isEmpty()) {
                m.put("x14", new LinkedHashMap<>(x14));
            }
            return new ConditionalFormat(new LinkedHashMap<>(m));
        }
    }
}
