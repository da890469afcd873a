package io.obrifen.axyra.sheets.io;

import io.obrifen.axyra.sheets.internal.AxyraNative;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an .xlsx workbook in a single forward pass through a native writer.
 *
 * create --&gt; addStyle* --&gt; startSheet --&gt; row(i) ... --&gt; finish --&gt; close
 */
public final class StreamWorkbook implements AutoCloseable {

    static {
        // Loads the native library once, when the class is initialized, so it is in place before
        // any native call in this class runs.
        AxyraNative.load();
    }

    private final long handle;
    /**
     * One row builder serves every row; row() resets this same object for each index instead of
     * allocating a new one.
     */
    private final StreamRow rowBuilder = new StreamRow(this);
    /**
     * Keyed by StreamStyle equality, so equal styles reach the native writer only once and share
     * one index.
     */
    private final Map<StreamStyle, Integer> styleIndex = new HashMap<>();
    private boolean finished;
    private boolean closed;
    private boolean sheetOpen;

    private StreamWorkbook(long handle) {
        this.handle = handle;
    }

    /** Create a new .xlsx file to stream into. */
    public static StreamWorkbook create(Path file) {
        return new StreamWorkbook(AxyraNative.nativeStreamCreate(file.toAbsolutePath().toString()));
    }

    /**
     * Add a style and get its {@code styleIndex}. The same {@link StreamStyle} always returns the same index,
     * so repeated calls reuse the style already added.
     */
    public int addStyle(StreamStyle style) {
        checkUsable();
        // A style seen before returns its cached index without another native call.
        Integer existing = styleIndex.get(style);
        if (existing != null) {
            return existing;
        }
        int index = AxyraNative.nativeStreamAddStyle(handle, style.numberFormat(), style.bold(), style.italic());
        styleIndex.put(style, index);
        return index;
    }

    /**
     * Open a new sheet with the given name.
     *
     * @throws IllegalArgumentException if {@code name} is null or empty
     */
    public void startSheet(String name) {
        checkUsable();
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("sheet name must not be null or empty");
        }
        AxyraNative.nativeStreamStartSheet(handle, name);
        sheetOpen = true;
    }

    /**
     * Start writing the row with the given zero-based index and get a {@link StreamRow} to fill it in.
     *
     * @throws IllegalStateException if no sheet is open
     * @throws IllegalArgumentException if {@code index} is negative
     */
    public StreamRow row(int index) {
        checkUsable();
        if (!sheetOpen) {
            throw new IllegalStateException("call startSheet before writing rows");
        }
        if (index < 0) {
            throw new IllegalArgumentException("row must not be negative: " + index);
        }
        return rowBuilder.reset(index);
    }

    /**
     * Complete the file. The workbook cannot be used for writing afterward.
     */
    public void finish() {
        checkUsable();
        AxyraNative.nativeStreamFinish(handle);
        // Marking the workbook finished makes every later write throw in checkUsable; close still
        // releases the native writer.
        finished = true;
    }

    /**
     * Finalize the file if {@link #finish()} was never called and release the native writer. Safe to call more
     * than once.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // The finally block marks the workbook closed and releases the native handle even when
        // finishing throws. Because closed is set first, a repeated close returns early.
        try {
            if (!finished) {
                AxyraNative.nativeStreamFinish(handle);
                finished = true;
            }
        } finally {
            closed = true;
            AxyraNative.nativeStreamClose(handle);
        }
    }

    /** {@code true} once the file has been finalized, by {@link #finish()} or {@link #close()}. */
    public boolean isFinished() {
        return finished;
    }

    /** Hands one completed row to the native writer. */
    void commitRow(StreamRow builder) {
        // Rows handed in after finish or close are rejected here.
        checkUsable();
        AxyraNative.nativeStreamWriteRow(handle, builder.row(), builder.meta(), builder.numbers(), builder.strings(),
                builder.cellCount());
    }

    private void checkUsable() {
        if (closed || finished) {
            throw new IllegalStateException("streaming workbook is finished or closed");
        }
    }
}
