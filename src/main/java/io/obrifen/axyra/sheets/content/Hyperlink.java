package io.obrifen.axyra.sheets.content;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A hyperlink applied to a cell range. The destination {@link #address()} is either a web / mail URL
 * ({@code https://...} or {@code mailto:...}) or an internal pointer prefixed with {@code #}
 * (e.g. {@code "#Sheet2!A1"}). {@link #display()} is the link's visible text and {@link #tooltip()}
 * the optional hover text.
 */
public record Hyperlink(String address, String display, String tooltip) {

    /** A web / mail URL link with no display text. */
    public static Hyperlink url(String address) {
        return new Hyperlink(address, null, null);
    }

    /** A web / mail URL link with explicit display text. */
    public static Hyperlink url(String address, String display) {
        return new Hyperlink(address, display, null);
    }

    /** An internal link to {@code cellRef} (a plain reference gains the required {@code #} prefix). */
    public static Hyperlink internal(String cellRef, String display) {
        // A reference that already starts with "#" is kept as is, so "Sheet2!A1" and "#Sheet2!A1"
        // both give "#Sheet2!A1" and never "##Sheet2!A1".
        String address = cellRef.startsWith("#") ? cellRef : "#" + cellRef;
        return new Hyperlink(address, display, null);
    }

    /** A {@code mailto:} link for {@code address}, with an optional subject. */
    public static Hyperlink email(String address, String subject, String display) {
        // The "mailto:" prefix is added only when missing, so "mailto:a@b" and "a@b" give the same
        // target.
        String target = address.startsWith("mailto:") ? address : "mailto:" + address;
        // A null or empty subject adds no "?subject=" part. The subject is percent-encoded, a
        // space as %20, so '&', '#' and '?' stay part of it.
        if (subject != null && !subject.isEmpty()) {
            target = target + "?subject=" + URLEncoder.encode(subject, StandardCharsets.UTF_8).replace("+", "%20");
        }
        return new Hyperlink(target, display, null);
    }

    /** True when the destination is an internal pointer (begins with {@code #}). */
    public boolean isInternal() {
        // A null address is neither internal nor email; both checks return false.
        return address != null && address.startsWith("#");
    }

    /** True when the destination is a {@code mailto:} link. */
    public boolean isEmail() {
        return address != null && address.startsWith("mailto:");
    }
}
