package io.obrifen.axyra.sheets.content;

import io.obrifen.axyra.sheets.internal.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data-validation rule for a {@code r1,c1,r2,c2} range. Build with the {@code list} / {@code
 * wholeNumber} / … shortcuts or {@link #builder()}. A plain JSON-object bean ({@link #toJson()} /
 * {@link #fromJson(String)}).
 */
public final class Validation {

    private final Map<String, Object> m;

    private Validation(Map<String, Object> m) {
        this.m = m;
    }

    /** An inline {@code list} validation; the items are comma-joined into the list formula. */
    public static Validation list(String... items) {
        // Items are joined with a bare comma, so list("Yes", "No") gives formula1 "Yes,No". An
        // item that itself contains a comma becomes two entries. The Builder defaults also apply:
        // allowBlank true, showErrorMessage true, errorStyle "stop".
        return builder().type("list").formula1(String.join(",", items)).showDropdown(true).build();
    }

    public static Validation wholeNumber(String operator, String formula1, String formula2) {
        // A null formula2 is stored as a null value, so formula2() returns null.
        return builder().type("whole").operator(operator).formula1(formula1).formula2(formula2).build();
    }

    public static Validation decimal(String operator, String formula1, String formula2) {
        return builder().type("decimal").operator(operator).formula1(formula1).formula2(formula2).build();
    }

    public static Validation date(String operator, String formula1, String formula2) {
        return builder().type("date").operator(operator).formula1(formula1).formula2(formula2).build();
    }

    public static Validation time(String operator, String formula1, String formula2) {
        return builder().type("time").operator(operator).formula1(formula1).formula2(formula2).build();
    }

    public static Validation textLength(String operator, String formula1, String formula2) {
        return builder().type("textLength").operator(operator).formula1(formula1).formula2(formula2).build();
    }

    /** A formula validation ({@code formula}, typically TRUE/FALSE). */
    public static Validation custom(String formula) {
        // No operator is set, so operator() returns "".
        return builder().type("custom").formula1(formula).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Returns a {@link Builder} seeded with this validation's fields so a caller can tweak and re-apply one validation to a new range (copy ergonomics). */
    public Builder toBuilder() {
        Builder b = new Builder();
        // Clearing drops the constructor defaults. A key absent from this validation, such as
        // allowBlank after fromJson, stays absent instead of reverting to true.
        b.m.clear();
        b.m.putAll(m);
        return b;
    }

    /** This validation as a JSON object. */
    public String toJson() {
        return Json.encode(m, "validation");
    }

    /** Decodes a {@code Validation} from the JSON object produced by {@link #toJson()}. */
    public static Validation fromJson(String json) {
        // The decoded map is used as is with no defaults. A payload without allowBlank reads
        // false, unlike a built validation.
        return new Validation(Json.decode(json, "validation"));
    }

    // ── validation-level accessors ────────────────────────────────────────────

    /** The validation type (e.g. {@code list}, {@code whole}, {@code custom}), or {@code ""}. */
    public String type() {
        return str("type");
    }

    /** The operator name (e.g. {@code between}, {@code greaterThan}), or {@code ""}. */
    public String operator() {
        return str("operator");
    }

    /** The first formula / value (raw text: a number, a {@code "a,b,c"} list, or a formula), or {@code null}. */
    public String formula1() {
        Object v = m.get("formula1");
        // A non-string value is returned through toString.
        return v == null ? null : v.toString();
    }

    /** The second formula / value (for {@code between} / {@code notBetween}), or {@code null}. */
    public String formula2() {
        Object v = m.get("formula2");
        return v == null ? null : v.toString();
    }

    /** Whether a blank cell passes the validation. */
    public boolean allowBlank() {
        return Boolean.TRUE.equals(m.get("allowBlank"));
    }

    /** Top row ({@code r1}) of the validated range; {@code 0} when unset. */
    public int firstRow() {
        return intOf("r1");
    }

    /** Left column ({@code c1}) of the validated range; {@code 0} when unset. */
    public int firstColumn() {
        return intOf("c1");
    }

    /** Bottom row ({@code r2}) of the validated range; {@code 0} when unset. */
    public int lastRow() {
        return intOf("r2");
    }

    /** Right column ({@code c2}) of the validated range; {@code 0} when unset. */
    public int lastColumn() {
        return intOf("c2");
    }

    // ── shared field readers ──────────────────────────────────────────────────

    private int intOf(String k) {
        Object v = m.get(k);
        // Builder sets no r1, c1, r2 or c2 keys, so built validations read 0 here. Only decoded
        // maps carry a range.
        return v instanceof Number n ? n.intValue() : 0;
    }

    private String str(String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    /** Fluent {@link Validation} builder. */
    public static final class Builder {

        private final Map<String, Object> m = new LinkedHashMap<>();

        public Builder() {
            // Defaults for every builder. type stays absent until set, so type() reads "".
            m.put("allowBlank", true);
            m.put("showErrorMessage", true);
            m.put("errorStyle", "stop");
        }

        public Builder type(String type) {
            m.put("type", type);
            return this;
        }

        public Builder operator(String operator) {
            m.put("operator", operator);
            return this;
        }

        public Builder formula1(String f) {
            m.put("formula1", f);
            return this;
        }

        public Builder formula2(String f) {
            m.put("formula2", f);
            return this;
        }

        public Builder allowBlank(boolean b) {
            m.put("allowBlank", b);
            return this;
        }

        public Builder showDropdown(boolean b) {
            m.put("showDropdown", b);
            return this;
        }

        public Builder errorMessage(String title, String message) {
            m.put("errorTitle", title);
            m.put("errorMessage", message);
            // Setting a message always turns showErrorMessage on. No Builder method turns it off.
            m.put("showErrorMessage", true);
            return this;
        }

        public Builder errorStyle(String style) {
            m.put("errorStyle", style);
            return this;
        }

        public Builder inputMessage(String title, String message) {
            m.put("inputTitle", title);
            m.put("inputMessage", message);
            // showInputMessage is absent until this is called; absent and false read alike.
            m.put("showInputMessage", true);
            return this;
        }

        public Validation build() {
            // The map is copied, so the builder can be reused without changing validations already
            // built.
            return new Validation(new LinkedHashMap<>(m));
        }
    }
}
