package io.obrifen.axyra.sheets.template;

import java.util.Locale;

/** One {@code ${...}} marker: a path, with an optional aggregate / subtotal / group suffix. */
final class Marker {
    enum Kind { PLAIN, AGGREGATE, GROUP, GROUP_NAME, SUBTOTAL, IMAGE }
    enum Agg { SUM, AVG, COUNT, MIN, MAX }

    final Kind kind;
    final Agg agg;
    /** The path with a known suffix stripped; for an unknown directive, the whole marker body. */
    final String pathText;
    /** {@code pathText} split on '.'. */
    final String[] path;
    /**
     * True for a plain marker whose colon-suffix is not a known directive (e.g. {@code ${a.b:x}}).
     * Such a marker has no dataset path, so it must never bind a repeated row (see {@link SmartMarkers}).
     */
    final boolean unknownDirective;

    private Marker(Kind kind, Agg agg, String pathText) {
        this(kind, agg, pathText, false);
    }

    private Marker(Kind kind, Agg agg, String pathText, boolean unknownDirective) {
        this.kind = kind;
        this.agg = agg;
        this.pathText = pathText;
        // Limit -1 keeps trailing empty segments. "a." gives ["a", ""] and "" gives [""], so
        // path[0] always exists.
        this.path = pathText.split("\\.", -1);
        this.unknownDirective = unknownDirective;
    }

    /**
     * The path text after the first '.', or {@code ""} when there is only one segment.
     * Valid only when {@code path.length >= 2}: then {@code pathText} starts with
     * {@code path[0] + "."}, so the first-'.' suffix equals {@code String.join(".", path after path[0])}.
     */
    String remainder() {
        // Example: "orders.item.qty" gives "item.qty".
        int dot = pathText.indexOf('.');
        return dot < 0 ? "" : pathText.substring(dot + 1);
    }

    static Marker parse(String content) {
        String body = content.trim();

        // ${image:path} — embed the byte[] resolved at path as a cell picture.
        if (body.regionMatches(true, 0, "image:", 0, "image:".length())) {
            return new Marker(Kind.IMAGE, null, body.substring("image:".length()).trim());
        }

        // Only the last colon separates the directive, so the path itself may contain ':'.
        int colon = body.lastIndexOf(':');
        if (colon >= 0) {
            // Locale.ROOT lets "SUM" match "sum" under any default locale.
            String directive = body.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
            String path = body.substring(0, colon).trim();

            Agg agg = aggOf(directive);
            if (agg != null) return new Marker(Kind.AGGREGATE, agg, path);
            if (directive.equals("group")) return new Marker(Kind.GROUP, null, path);
            if (directive.equals("groupname")) return new Marker(Kind.GROUP_NAME, null, path);
            // Only "subtotal-" followed by a known aggregate name qualifies. "subtotal-foo" falls
            // through to the unknown case.
            if (directive.startsWith("subtotal-") &&
                    (agg = aggOf(directive.substring("subtotal-".length()))) != null) {
                return new Marker(Kind.SUBTOTAL, agg, path);
            }
            // Unknown ':'-suffix. Treat as a plain value marker over the whole body,
            // and flag it so it cannot bind a repeated row.
            return new Marker(Kind.PLAIN, null, body, true);
        }
        return new Marker(Kind.PLAIN, null, body);
    }

    private static Agg aggOf(String s) {
        return switch (s) {
            case "sum" -> Agg.SUM;
            case "avg" -> Agg.AVG;
            case "count" -> Agg.COUNT;
            case "min" -> Agg.MIN;
            case "max" -> Agg.MAX;
            default -> null;
        };
    }
}
