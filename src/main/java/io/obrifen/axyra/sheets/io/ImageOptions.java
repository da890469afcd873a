package io.obrifen.axyra.sheets.io;

/** Immutable options for image rendering. */
public final class ImageOptions {

    private final double scale;
    /**
     * Boxed types keep "not set" (null) apart from any real value, such as width 0 or grid lines
     * off.
     */
    private final Integer targetWidthPx;
    private final Boolean gridLines;
    private final Integer page;

    private ImageOptions(Builder b) {
        this.scale = b.scale;
        this.targetWidthPx = b.targetWidthPx;
        this.gridLines = b.gridLines;
        this.page = b.page;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This copies every field so a variant can be derived without touching this instance. All
     * fields are immutable values, so nothing is shared mutably.
     */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.scale = scale;
        b.targetWidthPx = targetWidthPx;
        b.gridLines = gridLines;
        b.page = page;
        return b;
    }

    /** Scale factor. Default 1.0. */
    public double scale() {
        return scale;
    }

    /** Target width in pixels, or {@code null} if not set. */
    public Integer targetWidthPx() {
        return targetWidthPx;
    }

    /** Grid-line override, or {@code null} if not set. */
    public Boolean gridLines() {
        return gridLines;
    }

    /** The page to render, or {@code null} if not set. */
    public Integer page() {
        return page;
    }

    public static final class Builder {
        /**
         * Only scale has a default. Neither the setters nor build() validate scale, width or page.
         */
        private double scale = 1.0;
        private Integer targetWidthPx;
        private Boolean gridLines;
        private Integer page;

        private Builder() {}

        public Builder scale(double scale) {
            this.scale = scale;
            return this;
        }

        /** Fixed target pixel width. */
        public Builder targetWidthPx(int widthPx) {
            // Once set, a width cannot be returned to null through the builder. Start from
            // builder() to leave it unset.
            this.targetWidthPx = widthPx;
            return this;
        }

        public Builder gridLines(boolean show) {
            this.gridLines = show;
            return this;
        }

        /** Render page n rather than the whole range. */
        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public ImageOptions build() {
            return new ImageOptions(this);
        }
    }
}
