/*
 * Models a worksheet form control as a property map that a fluent Builder fills and the getters
 * read back. Each factory method starts a Builder whose map already holds the type's wire code and
 * the name. The setters add keys, and build() copies the map into a new FormControl. toJson and
 * fromJson pass the whole map through Json, and toBuilder seeds a builder from it so a revised
 * copy can be made. Getters fall back when a key is absent or holds another kind of value: 0 for
 * numbers, "" for type and name, null for the optional strings, and false for flags.
 */
package io.obrifen.axyra.sheets.content;

import io.obrifen.axyra.sheets.internal.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A worksheet form control, backed by a property map.
 */
public final class FormControl {

    /**
     * Owned by this instance and set only by the private constructor, from either build()'s fresh
     * copy or a decoded JSON map.
     */
    private final Map<String, Object> m;

    private FormControl(Map<String, Object> m) {
        this.m = m;
    }

    public static Builder checkBox(String name) {
        return new Builder(FormControlType.CHECK_BOX, name);
    }

    public static Builder optionButton(String name) {
        return new Builder(FormControlType.OPTION_BUTTON, name);
    }

    public static Builder button(String name) {
        return new Builder(FormControlType.BUTTON, name);
    }

    public static Builder comboBox(String name) {
        return new Builder(FormControlType.COMBO_BOX, name);
    }

    public static Builder listBox(String name) {
        return new Builder(FormControlType.LIST_BOX, name);
    }

    public static Builder scrollBar(String name) {
        return new Builder(FormControlType.SCROLL_BAR, name);
    }

    public static Builder spinButton(String name) {
        return new Builder(FormControlType.SPIN_BUTTON, name);
    }

    public static Builder editBox(String name) {
        return new Builder(FormControlType.EDIT_BOX, name);
    }

    public static Builder label(String name) {
        return new Builder(FormControlType.LABEL, name);
    }

    public static Builder groupBox(String name) {
        return new Builder(FormControlType.GROUP_BOX, name);
    }

    /** A control of an explicit {@link FormControlType}. */
    public static Builder of(FormControlType type, String name) {
        return new Builder(type, name);
    }

    /** A builder pre-loaded with this control, for building a revised copy. */
    public Builder toBuilder() {
        // The Builder constructor needs a type and a name, so they are read first. Clearing and
        // refilling the map then restores every stored key exactly, including keys no getter reads
        // and a type code that type() would have turned into UNKNOWN.
        Builder b = new Builder(type(), name());
        b.m.clear();
        b.m.putAll(m);
        return b;
    }

    public String toJson() {
        return Json.encode(m, "form control");
    }

    public static FormControl fromJson(String json) {
        return new FormControl(Json.decode(json, "form control"));
    }

    /**
     * A missing type reads as "", which matches no wire code, so fromCode returns UNKNOWN.
     */
    public FormControlType type() {
        return FormControlType.fromCode(str("type"));
    }

    public String name() {
        return str("name");
    }

    public int fromRow() {
        return intOf("fromRow");
    }

    public int fromColumn() {
        return intOf("fromColumn");
    }

    public int toRow() {
        return intOf("toRow");
    }

    public int toColumn() {
        return intOf("toColumn");
    }

    public String linkedCell() {
        return strOrNull("linkedCell");
    }

    public String listFillRange() {
        return strOrNull("listFillRange");
    }

    /**
     * Only a stored Boolean true counts; a missing key, or a non-Boolean value such as the string
     * "true", reads as false.
     */
    public boolean checked() {
        return Boolean.TRUE.equals(m.get("checked"));
    }

    public int selectedIndex() {
        return intOf("selectedIndex");
    }

    public int dropLines() {
        return intOf("dropLines");
    }

    public int value() {
        return intOf("value");
    }

    public int min() {
        return intOf("min");
    }

    public int max() {
        return intOf("max");
    }

    public int increment() {
        return intOf("increment");
    }

    public int page() {
        return intOf("page");
    }

    public String text() {
        return strOrNull("text");
    }

    public boolean threeD() {
        return Boolean.TRUE.equals(m.get("threeD"));
    }

    /**
     * Any Number is narrowed with intValue. A missing or non-numeric value reads as 0, so an
     * anchor or range that was never set looks the same as one set to 0.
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
     * Unlike str, an absent key stays null, so callers can tell an unset linked cell, fill range
     * or text from an empty one.
     */
    private String strOrNull(String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    public static final class Builder {
        private final Map<String, Object> m = new LinkedHashMap<>();

        /**
         * The type's wire code is written first, so fromCode in type() can map it back. A null
         * name is stored as "", so a control made from a factory always carries a string name.
         */
        private Builder(FormControlType type, String name) {
            m.put("type", type.code());
            m.put("name", name == null ? "" : name);
        }

        /** Anchors the control to the cell block {@code (fromRow, fromColumn) -> (toRow, toColumn)}. */
        public Builder anchor(int fromRow, int fromColumn, int toRow, int toColumn) {
            m.put("fromRow", fromRow);
            m.put("fromColumn", fromColumn);
            m.put("toRow", toRow);
            m.put("toColumn", toColumn);
            return this;
        }

        /**
         * Sets the offsets within the anchor cells: {@code fromRowOffset} and
         * {@code fromColumnOffset} offset the top-left corner, {@code toRowOffset} and
         * {@code toColumnOffset} offset the bottom-right.
         */
        public Builder anchorOffsets(long fromRowOffset, long fromColumnOffset, long toRowOffset, long toColumnOffset) {
            // These are stored as long values. No getter here reads them, but they still travel
            // through toJson and toBuilder with the rest of the map.
            m.put("fromRowOffset", fromRowOffset);
            m.put("fromColumnOffset", fromColumnOffset);
            m.put("toRowOffset", toRowOffset);
            m.put("toColumnOffset", toColumnOffset);
            return this;
        }

        /** The linked-cell address (an A1 ref). */
        public Builder linkedCell(String a1Ref) {
            m.put("linkedCell", a1Ref);
            return this;
        }

        /** A combo/list source A1 range. */
        public Builder listFillRange(String a1Range) {
            m.put("listFillRange", a1Range);
            return this;
        }

        public Builder checked(boolean checked) {
            m.put("checked", checked);
            return this;
        }

        public Builder selectedIndex(int index) {
            m.put("selectedIndex", index);
            return this;
        }

        public Builder dropLines(int lines) {
            m.put("dropLines", lines);
            return this;
        }

        public Builder value(int value) {
            m.put("value", value);
            return this;
        }

        /**
         * Both bounds are written in one call, and min() and max() read them back (0 if never
         * set).
         */
        public Builder range(int min, int max) {
            m.put("min", min);
            m.put("max", max);
            return this;
        }

        public Builder increment(int increment) {
            m.put("increment", increment);
            return this;
        }

        public Builder page(int page) {
            m.put("page", page);
            return this;
        }

        public Builder text(String text) {
            m.put("text", text);
            return this;
        }

        public Builder threeD(boolean threeD) {
            m.put("threeD", threeD);
            return this;
        }

        /**
         * Copying lets one builder produce several controls. For example, calling checked(true)
         * after build() affects only the next build, not the control already returned.
         */
        public FormControl build() {
            return new FormControl(new LinkedHashMap<>(m));
        }
    }
}
