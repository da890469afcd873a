/*
 * Holds PDF export settings as an immutable value. A Builder gathers them through chained setters,
 * build hands the builder to the private constructor, and toBuilder loads a new builder with the
 * current values so a variant can be made without changing the original. The sheet array and name
 * list are copied when set on the builder, and their getters return a clone or an unmodifiable
 * view, so no caller can change a built instance through them.
 */
package io.obrifen.axyra.sheets.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Immutable options for PDF rendering. */
public final class PdfOptions {

    /** How a scaled PDF fits its sheets onto the page. */
    public enum Fit {
        WIDTH,
        HEIGHT,
        PAGE
    }

    private final String title;
    private final String author;
    private final String pageRange;
    private final int[] sheets;
    private final List<String> sheetNames;
    private final Fit fitTo;
    private final String userPassword;
    private final String ownerPassword;
    private final boolean allowPrint;
    private final boolean allowCopy;
    private final boolean allowModify;
    private final String watermark;
    private final boolean bookmarks;
    private final boolean pdfA;

    /**
     * Takes the builder's array and list as they are, because the builder already copied them from
     * the caller and only ever replaces them, never writing into them.
     */
    private PdfOptions(Builder b) {
        this.title = b.title;
        this.author = b.author;
        this.pageRange = b.pageRange;
        this.sheets = b.sheets;
        this.sheetNames = b.sheetNames;
        this.fitTo = b.fitTo;
        this.userPassword = b.userPassword;
        this.ownerPassword = b.ownerPassword;
        this.allowPrint = b.allowPrint;
        this.allowCopy = b.allowCopy;
        this.allowModify = b.allowModify;
        this.watermark = b.watermark;
        this.bookmarks = b.bookmarks;
        this.pdfA = b.pdfA;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder b = new Builder();
        b.title = title;
        b.author = author;
        b.pageRange = pageRange;
        // Sharing the array and list with the new builder is enough, since the builder's setters
        // replace these references instead of changing their contents.
        b.sheets = sheets;
        b.sheetNames = sheetNames;
        b.fitTo = fitTo;
        b.userPassword = userPassword;
        b.ownerPassword = ownerPassword;
        b.allowPrint = allowPrint;
        b.allowCopy = allowCopy;
        b.allowModify = allowModify;
        b.watermark = watermark;
        b.bookmarks = bookmarks;
        b.pdfA = pdfA;
        return b;
    }

    public String title() {
        return title;
    }

    public String author() {
        return author;
    }

    public String pageRange() {
        return pageRange;
    }

    /** Selected sheet indices, or {@code null} if not set. */
    public int[] sheets() {
        // Cloned on every call, so writing into the returned array leaves this instance unchanged.
        return sheets == null ? null : sheets.clone();
    }

    /** Selected sheet names, or {@code null} if not set. */
    public List<String> sheetNames() {
        // The list is wrapped, not copied: the wrapper refuses changes, and nothing writes to the
        // underlying list after build.
        return sheetNames == null ? null : Collections.unmodifiableList(sheetNames);
    }

    public Fit fitTo() {
        return fitTo;
    }

    public String userPassword() {
        return userPassword;
    }

    public String ownerPassword() {
        return ownerPassword;
    }

    public boolean allowPrint() {
        return allowPrint;
    }

    public boolean allowCopy() {
        return allowCopy;
    }

    public boolean allowModify() {
        return allowModify;
    }

    public String watermark() {
        return watermark;
    }

    public boolean bookmarks() {
        return bookmarks;
    }

    public boolean pdfA() {
        return pdfA;
    }

    public static final class Builder {
        private String title;
        private String author;
        private String pageRange;
        private int[] sheets;
        private List<String> sheetNames;
        private Fit fitTo;
        private String userPassword;
        private String ownerPassword;
        /**
         * The three permissions start as true, so they turn off only when explicitly set to false;
         * bookmarks and pdfA start as false.
         */
        private boolean allowPrint = true;
        private boolean allowCopy = true;
        private boolean allowModify = true;
        private String watermark;
        private boolean bookmarks;
        private boolean pdfA;

        private Builder() {}

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder author(String author) {
            this.author = author;
            return this;
        }

        public Builder pageRange(String pageRange) {
            this.pageRange = pageRange;
            return this;
        }

        public Builder sheets(int... sheets) {
            // Cloned so that later writes to the caller's array do not reach these options; null
            // clears an earlier selection.
            this.sheets = sheets == null ? null : sheets.clone();
            return this;
        }

        public Builder sheetNames(String... names) {
            // Copied into a new ArrayList because Arrays.asList alone would write through to the
            // caller's array; null clears an earlier selection.
            this.sheetNames = names == null ? null : new ArrayList<>(Arrays.asList(names));
            return this;
        }

        public Builder fitTo(Fit fit) {
            this.fitTo = fit;
            return this;
        }

        public Builder userPassword(String password) {
            this.userPassword = password;
            return this;
        }

        public Builder ownerPassword(String password) {
            this.ownerPassword = password;
            return this;
        }

        public Builder allowPrint(boolean allow) {
            this.allowPrint = allow;
            return this;
        }

        public Builder allowCopy(boolean allow) {
            this.allowCopy = allow;
            return this;
        }

        public Builder allowModify(boolean allow) {
            this.allowModify = allow;
            return this;
        }

        public Builder watermark(String text) {
            this.watermark = text;
            return this;
        }

        public Builder bookmarks(boolean on) {
            this.bookmarks = on;
            return this;
        }

        public Builder pdfA(boolean on) {
            this.pdfA = on;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current state, so one builder can
         * produce several option sets that differ only in what was set between calls.
         */
        public PdfOptions build() {
            return new PdfOptions(this);
        }
    }
}
