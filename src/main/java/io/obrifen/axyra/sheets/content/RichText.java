package io.obrifen.axyra.sheets.content;

import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.style.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-cell rich text — an ordered sequence of runs, each with its own style overrides. Build one with
 * {@link #builder()}.
 *
 * <pre>{@code
 * RichText rt = RichText.builder()
 *     .run("Warning: ", RichText.run().bold())
 *     .run("check the totals")
 *     .build();
 * }</pre>
 */
public final class RichText {

    /**
     * Each run is a map holding "text" plus optional style keys. List order is render order.
     */
    private final List<Map<String, Object>> runs;

    /**
     * Stores the list as given. build() passes in a copy, so later builder calls cannot reach it.
     */
    private RichText(List<Map<String, Object>> runs) {
        this.runs = runs;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Returns a {@link Builder} seeded with copies of this rich text's runs so a caller can append further runs. */
    public Builder toBuilder() {
        Builder b = new Builder();
        for (Map<String, Object> run : runs) {
            // Each run map is copied, so the new builder's list and this instance's runs never
            // share a list or a map.
            b.runs.add(new LinkedHashMap<>(run));
        }
        return b;
    }

    public static Run run() {
        return new Run();
    }

    /** This rich text as a JSON run array. */
    public String toJson() {
        return Json.encodeList(runs, "rich text");
    }

    /** Decodes this rich text from the ordered run array produced by {@link #toJson()}. */
    public static RichText fromJson(String json) {
        return new RichText(Json.decodeList(json, "rich text"));
    }

    // ── run-level accessors ───────────────────────────────────────────────────

    /** The number of runs in this rich text. */
    public int runCount() {
        return runs.size();
    }

    /** The concatenated visible text of every run, in order (the cell's rendered string). */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> run : runs) {
            // A run with no "text" adds nothing. An empty run list gives "".
            Object t = run.get("text");
            if (t != null) {
                sb.append(t);
            }
        }
        return sb.toString();
    }

    /** The {@code index}-th run's text and style in one typed value. */
    public RunInfo run(int index) {
        // An index outside 0..runCount()-1 throws IndexOutOfBoundsException from List.get.
        return RunInfo.of(runs.get(index));
    }

    /** All runs as an ordered list of typed {@link RunInfo} records. */
    public List<RunInfo> runs() {
        List<RunInfo> out = new ArrayList<>(runs.size());
        for (Map<String, Object> run : runs) {
            out.add(RunInfo.of(run));
        }
        return out;
    }

    /**
     * One rich-text run: its text plus the style overrides carried on it. Booleans default to
     * {@code false}, the size to {@code null}, and the {@link #color()} to {@code null} when unset.
     *
     * @param text      the run's string
     * @param fontName  the font name, or {@code null}
     * @param fontSize  the font size in points, or {@code null}
     * @param bold      whether bold is on for this run
     * @param italic    whether italic is on for this run
     * @param underline whether underline is on for this run
     * @param strike    whether strikethrough is on for this run
     * @param color     the run's font color, or {@code null} if unset
     */
    public record RunInfo(String text, String fontName, Double fontSize, boolean bold, boolean italic,
            boolean underline, boolean strike, Color color) {

        /**
         * Missing text reads as "". A non-numeric fontSize reads as null. Flags are true only when
         * stored as Boolean.TRUE, so the string "true" reads as false.
         */
        private static RunInfo of(Map<String, Object> run) {
            Object text = run.get("text");
            Object name = run.get("fontName");
            Object size = run.get("fontSize");
            return new RunInfo(
                    text == null ? "" : text.toString(),
                    name == null ? null : name.toString(),
                    size instanceof Number n ? n.doubleValue() : null,
                    Boolean.TRUE.equals(run.get("bold")),
                    Boolean.TRUE.equals(run.get("italic")),
                    Boolean.TRUE.equals(run.get("underline")),
                    Boolean.TRUE.equals(run.get("strike")),
                    colorOf(run));
        }

        /** Resolves the run's color from whichever color key it carries (hex, theme+tint, or indexed). */
        private static Color colorOf(Map<String, Object> run) {
            // Precedence is hex, then theme, then indexed. A run carrying several color keys uses
            // the first one that matches.
            if (run.get("color") instanceof String hex) {
                return Color.parse(hex);
            }
            if (run.get("colorTheme") instanceof Number theme) {
                // A theme color with no numeric tint uses tint 0.0.
                double tint = run.get("colorTint") instanceof Number t ? t.doubleValue() : 0.0;
                return Color.theme(theme.intValue(), tint);
            }
            if (run.get("colorIndexed") instanceof Number indexed) {
                return Color.indexed(indexed.intValue());
            }
            // No recognised color key leaves the color null, meaning inherited.
            return null;
        }
    }

    /** Ordered-run builder for {@link RichText}. */
    public static final class Builder {
        private final List<Map<String, Object>> runs = new ArrayList<>();

        /** Appends a plain (unstyled) run. */
        public Builder run(String text) {
            return run(text, null);
        }

        /** Appends a run styled by the given {@link Run} builder (pass {@code null} for plain). */
        public Builder run(String text, Run style) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Text is put first and the style keys are merged after it. Run never sets "text", so
            // the merge cannot overwrite the run's text.
            m.put("text", text);
            if (style != null) {
                // The style's entries are copied now, so changing the Run later does not alter
                // runs already appended.
                m.putAll(style.m);
            }
            runs.add(m);
            return this;
        }

        /** Builds the {@link RichText}; the result is immutable. */
        public RichText build() {
            // The list is copied, so further run() calls on this builder do not change a RichText
            // already built.
            return new RichText(new ArrayList<>(runs));
        }
    }

    /** Fluent run-style builder; set only the overrides you want, the rest are left at inheritance. */
    public static final class Run {
        final Map<String, Object> m = new LinkedHashMap<>();

        /** Makes the run bold. */
        public Run bold() {
            m.put("bold", true);
            return this;
        }

        /** Makes the run italic. */
        public Run italic() {
            m.put("italic", true);
            return this;
        }

        /** Underlines the run. */
        public Run underline() {
            m.put("underline", true);
            return this;
        }

        /** Strikes through the run. */
        public Run strike() {
            m.put("strike", true);
            return this;
        }

        /** Sets the run's font name. */
        public Run fontName(String name) {
            m.put("fontName", name);
            return this;
        }

        /** Sets the run's font size in points. */
        public Run fontSize(double points) {
            // Stored as a Double. RunInfo reads back any Number.
            m.put("fontSize", points);
            return this;
        }

        /** Sets the run's explicit RGB font color. */
        public Run color(Color color) {
            // Stored under "color", which colorOf checks before the theme and indexed keys. A null
            // color throws NullPointerException here.
            m.put("color", color.toHex());
            return this;
        }
    }
}
