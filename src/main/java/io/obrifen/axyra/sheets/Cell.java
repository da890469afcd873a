package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.Comment;
import io.obrifen.axyra.sheets.content.CommentRun;
import io.obrifen.axyra.sheets.content.Hyperlink;
import io.obrifen.axyra.sheets.content.RichText;
import io.obrifen.axyra.sheets.content.ThreadedComment;
import io.obrifen.axyra.sheets.internal.AxyraNative;
import io.obrifen.axyra.sheets.internal.Json;
import io.obrifen.axyra.sheets.style.CellStyle;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A single cell, addressed by 0-based row/column, with value/formula/style/comment/hyperlink. */
public final class Cell {

    private final Sheet sheet;
    private final int row;
    private final int col;

    /**
     * Coordinates go through the Grid checks before being stored. The fields are final, so they
     * never change afterwards.
     */
    Cell(Sheet sheet, int row, int col) {
        Grid.checkRow(row, "row");
        Grid.checkColumn(col, "column");
        this.sheet = sheet;
        this.row = row;
        this.col = col;
    }

    /** 0-based row. */
    public int row() {
        return row;
    }

    /** 0-based column. */
    public int col() {
        return col;
    }

    int sheetIndex() {
        return sheet.index();
    }

    Workbook workbook() {
        return sheet.workbook();
    }

    /** A 1×1 Range anchored at this cell — the primitive cells delegate to. */
    private Range self() {
        return new Range(sheet, row, col, row, col);
    }

    // ------------------------------------------------------------------ value / formula

    /** Read the evaluated value. */
    public CellValue value() {
        // The range is 1×1, so [0][0] is this cell.
        return self().values()[0][0];
    }

    /**
     * The formatted display text — the cell rendered through its style's number format, not the
     * raw scalar.
     *
     * @return the formatted display text
     */
    public String formattedText() {
        return AxyraNative.nativeCellFormattedText(handle(), sheet.index(), row, col);
    }

    /** Writes a typed value. */
    public void setValue(CellValue value) {
        self().setValues(new CellValue[][] {{value}});
    }

    /**
     * Write a date, stored as its Excel serial (days since the 1900/1904 epoch) and — when the
     * cell has the default {@code General} format — displayed as {@code yyyy-mm-dd}.
     */
    public void setDate(LocalDate date) {
        // Stores whole days from the epoch. In the 1904 system, 1904-01-02 gives serial 1.
        long serial = ChronoUnit.DAYS.between(epochBase(), date);
        setValue(CellValue.number(serial));
        // Runs after the value is written. It changes the style only while the format is exactly
        // "General", so an explicit format is kept.
        applyDateFormatIfGeneral("yyyy-mm-dd");
    }

    /** Write a date-time (days + fractional time), displayed as {@code yyyy-mm-dd hh:mm:ss}. */
    public void setDateTime(LocalDateTime dateTime) {
        long days = ChronoUnit.DAYS.between(epochBase(), dateTime.toLocalDate());
        // Time is stored as a fraction of a day: 12:00:00 gives 43200 / 86400 = 0.5. Sub-second
        // precision is dropped.
        double frac = dateTime.toLocalTime().toSecondOfDay() / 86400.0;
        setValue(CellValue.number(days + frac));
        applyDateFormatIfGeneral("yyyy-mm-dd hh:mm:ss");
    }

    /**
     * The date for this cell's numeric serial.
     *
     * @return the local date, or {@code null} when the cell is not a number
     */
    public LocalDate dateValue() {
        CellValue v = value();
        if (v instanceof CellValue.Number n) {
            // floor rather than a cast, so a negative serial moves to the earlier day: -0.5 gives
            // -1, not 0.
            return epochBase().plusDays((long) Math.floor(n.value()));
        }
        return null;
    }

    /**
     * The date-time for this cell's numeric serial, including its fractional (time) part.
     *
     * @return the local date-time, or {@code null} when not a numeric serial
     */
    public LocalDateTime dateTimeValue() {
        CellValue v = value();
        if (v instanceof CellValue.Number n) {
            double serial = n.value();
            long days = (long) Math.floor(serial);
            // Rounds to the nearest second. A fraction that rounds to 86400 seconds rolls over
            // into the next day through plusSeconds.
            long seconds = Math.round((serial - days) * 86400.0);
            return epochBase().plusDays(days).atStartOfDay().plusSeconds(seconds);
        }
        return null;
    }

    // day 0 is 1899-12-30 in the 1900 system (serial 1 = 1900-01-01 with Excel's leap bug);
    // the 1904 system uses 1904-01-01 as its epoch
    private LocalDate epochBase() {
        // The date system is read on every call, so the same serial maps to a different date if
        // the workbook's setting differs.
        return sheet.workbook().date1904()
                ? LocalDate.of(1904, 1, 1)
                : LocalDate.of(1899, 12, 30);
    }

    private void applyDateFormatIfGeneral(String formatCode) {
        CellStyle st = style();
        if ("General".equals(st.numberFormat())) {
            setStyle(st.toBuilder().numberFormat(formatCode).build());
        }
    }

    /** The formula, or {@code null} for a value cell. */
    public String formula() {
        return self().formulas()[0][0];
    }

    /** Set a formula. */
    public void setFormula(String formula) {
        self().setFormula(formula);
    }

    /**
     * Set a formula written in a locale's function names (e.g. German {@code SUMME} → {@code SUM}),
     * converted to the canonical formula stored in the file.
     *
     * @param localizedFormula the formula in the given locale
     * @param localeTag BCP-47 locale
     */
    public void setFormulaLocalized(String localizedFormula, String localeTag) {
        // true converts localized to canonical; formulaLocalized passes false for the reverse
        // direction.
        String canonical = AxyraNative.nativeLocalizeFormula(localizedFormula, localeTag, true);
        // The stored formula never keeps a leading '=' from the conversion result.
        if (canonical.startsWith("=")) {
            canonical = canonical.substring(1);
        }
        setFormula(canonical);
    }

    /**
     * This cell's formula rendered in {@code localeTag}'s function names (display form).
     *
     * @param localeTag BCP-47 locale
     * @return the localized formula, or {@code null} when the cell holds a value not a formula
     */
    public String formulaLocalized(String localeTag) {
        String f = formula();
        // For a value cell the native layer is not called and null is returned.
        return f == null ? null : AxyraNative.nativeLocalizeFormula(f, localeTag, false);
    }

    /** Reset to blank. */
    public void clear() {
        setValue(CellValue.BLANK);
    }

    /**
     * Attach rich text — per-run bold/italic/underline/strikethrough/color/font formatting.
     *
     * @param richText the styled runs
     */
    public void setRichText(RichText richText) {
        AxyraNative.nativeSetRichText(handle(), sheet.index(), row, col, richText.toJson());
    }

    /**
     * The cell's rich text. Use {@link #richRunCount()} to check how many styled runs the cell
     * holds.
     *
     * @return the rich text, or {@code null} when the cell has none
     */
    public RichText richText() {
        // A null JSON result means the cell has no rich text.
        String json = AxyraNative.nativeCellRichText(handle(), sheet.index(), row, col);
        return json == null ? null : RichText.fromJson(json);
    }

    /** The number of rich-text runs the cell carries. */
    public int richRunCount() {
        return AxyraNative.nativeCellRichRunCount(handle(), sheet.index(), row, col);
    }

    // ------------------------------------------------------------------ style

    /** This cell's CellStyle. */
    public CellStyle style() {
        return self().style();
    }

    /** Set this cell's CellStyle. */
    public void setStyle(CellStyle style) {
        self().setStyle(style);
    }

    // ------------------------------------------------------------------ comment / hyperlink

    private long handle() {
        // Every native call is keyed by this workbook handle plus the sheet index, and mostly by
        // row and column too.
        return sheet.workbook().handle();
    }

    /**
     * This cell's comment, or {@code null}.
     *
     * @return the comment, or {@code null}
     */
    public Comment comment() {
        String[] c = AxyraNative.nativeGetComment(handle(), sheet.index(), row, col);
        // The native layer returns {author, text}; any other length, such as an empty array, means
        // there is no comment.
        return c.length == 2 ? new Comment(c[0], c[1]) : null;
    }

    /**
     * Sets a comment with an explicit author.
     *
     * @param author the comment author
     * @param text the comment text
     */
    public void setComment(String author, String text) {
        AxyraNative.nativeSetComment(handle(), sheet.index(), row, col, author, text);
    }

    /**
     * Sets the comment-box layout: {@code widthPt}/{@code heightPt} give the box size;
     * {@code visible} shows/hides the box by default.
     *
     * @param widthPt the box width in points
     * @param heightPt the box height in points
     * @param visible whether the box is shown by default
     * @return whether a comment was laid out
     */
    public boolean setCommentLayout(double widthPt, double heightPt, boolean visible) {
        // Returns false when no comment was laid out; the three settings are passed to the native
        // call together.
        return AxyraNative.nativeSetCommentLayout(handle(), sheet.index(), row, col, widthPt, heightPt, visible);
    }

    /**
     * Sets a comment from a {@link Comment} value object.
     *
     * @param comment the comment to set
     */
    public void setComment(Comment comment) {
        // Only the author and text are forwarded.
        setComment(comment.author(), comment.text());
    }

    /**
     * Set a rich (styled multi-run) comment.
     *
     * @param author comment author
     * @param runs styled runs defining the text
     */
    @SuppressWarnings("unchecked")
    public void setRichComment(String author, CommentRun... runs) {
        // Null runs produce an empty list, which the native call rejects, so the exception below
        // is thrown.
        List<Map<String, Object>> dtos = new ArrayList<>();
        if (runs != null) {
            for (CommentRun r : runs) {
                // A LinkedHashMap keeps the key order stable in the JSON. fontName, fontSize and
                // color are omitted when null, while the four flags are always written.
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("text", r.text());
                if (r.fontName() != null) {
                    m.put("fontName", r.fontName());
                }
                if (r.fontSize() != null) {
                    m.put("fontSize", r.fontSize());
                }
                m.put("bold", r.bold());
                m.put("italic", r.italic());
                m.put("underline", r.underline());
                m.put("strikethrough", r.strikethrough());
                if (r.color() != null) {
                    m.put("color", r.color());
                }
                dtos.add(m);
            }
        }
        String json = Json.encodeList(dtos, "comment runs");
        // A false result from the native call is turned into an exception rather than returned.
        if (!AxyraNative.nativeSetCommentRich(handle(), sheet.index(), row, col, author, json)) {
            throw new AxyraException("invalid rich comment: needs 1+ runs with text");
        }
    }

    /**
     * This comment's rich runs, or {@code null} when plain / no comment.
     *
     * @return this comment's rich runs, or {@code null}
     */
    @SuppressWarnings("unchecked")
    public List<CommentRun> commentRuns() {
        String json = AxyraNative.nativeCommentRuns(handle(), sheet.index(), row, col);
        if (json == null) {
            return null;
        }
        List<CommentRun> out = new ArrayList<>();
        for (Map<String, Object> m : Json.decodeList(json, "comment runs")) {
            // JSON numbers may decode as any Number subtype, so the size is widened to double. A
            // missing flag reads as false; a missing fontName or color reads as null.
            Object size = m.get("fontSize");
            out.add(new CommentRun(
                    (String) m.get("text"),
                    (String) m.get("fontName"),
                    size instanceof Number n ? n.doubleValue() : null,
                    Boolean.TRUE.equals(m.get("bold")),
                    Boolean.TRUE.equals(m.get("italic")),
                    Boolean.TRUE.equals(m.get("underline")),
                    Boolean.TRUE.equals(m.get("strikethrough")),
                    (String) m.get("color")));
        }
        return out;
    }

    /** Removes this cell's comment. */
    public void removeComment() {
        AxyraNative.nativeRemoveComment(handle(), sheet.index(), row, col);
    }

    /**
     * This cell's threaded conversations — each root with nested replies and resolution state.
     * Distinct from the legacy single-author {@link #comment() comment()} above.
     *
     * @return the conversations (empty when the cell has none)
     */
    @SuppressWarnings("unchecked")
    public List<ThreadedComment> threadedComments() {
        String json = AxyraNative.nativeThreadedComments(handle(), sheet.index(), row, col);
        // The decoded JSON is used directly, with no null check as commentRuns has.
        List<Map<String, Object>> roots =
                Json.decodeList(json, "threaded comments");
        List<ThreadedComment> out =
                new ArrayList<>(roots.size());
        for (Map<String, Object> m : roots) {
            out.add(threadFromMap(m));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static ThreadedComment threadFromMap(
            Map<String, Object> m) {
        List<ThreadedComment> replies = new ArrayList<>();
        Object raw = m.get("replies");
        // Replies that are not a list, and entries that are not maps, are skipped. The recursion
        // depth follows the reply nesting.
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> rm) {
                    replies.add(threadFromMap((Map<String, Object>) rm));
                }
            }
        }
        // List.copyOf makes each replies list unmodifiable.
        return new ThreadedComment(
                (String) m.get("id"), (String) m.get("author"), (String) m.get("text"),
                (String) m.get("timestamp"), Boolean.TRUE.equals(m.get("resolved")),
                List.copyOf(replies));
    }

    /**
     * Adds a new root threaded comment on this cell.
     *
     * @return the new comment's id
     */
    public String addThreadedComment(String author, String text) {
        return AxyraNative.nativeAddThreadedComment(handle(), sheet.index(), row, col, author, text);
    }

    /**
     * Replies in the thread of the comment with {@code parentId}.
     *
     * @return the new reply's id
     */
    public String addThreadedReply(String parentId, String author, String text) {
        // This cell's row and column are not passed; the id alone selects the comment within the
        // sheet. The same holds for the resolve and remove calls below.
        return AxyraNative.nativeAddThreadedReply(handle(), sheet.index(), parentId, author, text);
    }

    /**
     * Marks a thread resolved ({@code true}) or reopens it ({@code false}).
     *
     * @return {@code true} when {@code commentId} matched
     */
    public boolean setThreadedCommentResolved(String commentId, boolean resolved) {
        return AxyraNative.nativeSetThreadedCommentResolved(handle(), sheet.index(), commentId, resolved);
    }

    /**
     * Deletes a threaded comment.
     *
     * @return {@code true} when the comment was found
     */
    public boolean removeThreadedComment(String commentId) {
        return AxyraNative.nativeRemoveThreadedComment(handle(), sheet.index(), commentId);
    }

    /**
     * This cell's hyperlink, or {@code null}.
     *
     * @return the hyperlink, or {@code null}
     */
    public Hyperlink hyperlink() {
        String[] hl = AxyraNative.nativeGetHyperlink(handle(), sheet.index(), row, col);
        // Expects {address, display, tooltip}; any other length means there is no hyperlink.
        return hl.length == 3 ? new Hyperlink(hl[0], hl[1], hl[2]) : null;
    }

    /**
     * Sets a URL hyperlink.
     *
     * @param url the URL to link to
     */
    public void setHyperlink(String url) {
        setHyperlink(Hyperlink.url(url));
    }

    /**
     * Sets a hyperlink.
     *
     * @param link the hyperlink
     */
    public void setHyperlink(Hyperlink link) {
        AxyraNative.nativeSetHyperlink(
                handle(), sheet.index(), row, col, link.address(), link.display(), link.tooltip());
    }

    /** Removes this cell's hyperlink. */
    public void removeHyperlink() {
        AxyraNative.nativeRemoveHyperlink(handle(), sheet.index(), row, col);
    }
}
