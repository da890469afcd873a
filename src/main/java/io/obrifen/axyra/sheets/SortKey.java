package io.obrifen.axyra.sheets;

/**
 * One key of a multi-key sort: the column (range-relative index), direction, and an optional
 * custom order — a user list replacing alphabetical order, like Excel's custom sort list.
 */
public record SortKey(int column, boolean ascending, String[] customOrder) {

    /** Sort without a custom order. */
    public SortKey(int column, boolean ascending) {
        // A null custom order means plain ordering, and the sort encoding then omits the custom
        // list.
        this(column, ascending, null);
    }

    /** Sort ascending by {@code column}. */
    public static SortKey asc(int column) {
        return new SortKey(column, true);
    }

    /** Sort descending by {@code column}. */
    public static SortKey desc(int column) {
        return new SortKey(column, false);
    }

    /**
     * Ascending sort on {@code column} in the user list's order.
     */
    public static SortKey customOrder(int column, String... order) {
        // The clone keeps later changes to the caller's array out of this key.
        return new SortKey(column, true, order.clone());
    }

    /** A copy of this key using the custom {@code order}; the direction is kept. */
    public SortKey withCustomOrder(String... order) {
        // The direction is kept, so a descending custom order is possible here, unlike with
        // customOrder(), which is always ascending.
        return new SortKey(column, ascending, order.clone());
    }
}
