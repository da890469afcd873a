package io.obrifen.axyra.sheets.content;

/**
 * The form-control types. A code that matches no known type maps to {@link #UNKNOWN}.
 */
public enum FormControlType {

    CHECK_BOX("checkBox"),
    OPTION_BUTTON("optionButton"),
    BUTTON("button"),
    COMBO_BOX("comboBox"),
    LIST_BOX("listBox"),
    SCROLL_BAR("scrollBar"),
    SPIN_BUTTON("spinButton"),
    EDIT_BOX("editBox"),
    LABEL("label"),
    GROUP_BOX("groupBox"),
    /**
     * UNKNOWN has its own code, so a fallback value writes back as "unknown" rather than the code
     * it was parsed from.
     */
    UNKNOWN("unknown");

    private final String code;

    FormControlType(String code) {
        this.code = code;
    }

    /** The wire name. */
    public String code() {
        return code;
    }

    /** Parses the wire name, falling back to {@link #UNKNOWN} rather than failing on an unknown code. */
    public static FormControlType fromCode(String code) {
        // This is a linear scan. A null code matches nothing and yields UNKNOWN, and so does the
        // literal "unknown".
        for (FormControlType t : values()) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
