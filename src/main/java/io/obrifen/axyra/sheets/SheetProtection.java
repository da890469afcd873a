package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.internal.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sheet-protection configuration: which operations a user may still perform when the sheet is
 * protected. Build it with the fluent {@link Builder}, e.g.
 * <pre>{@code
 * SheetProtection.builder().formatCells(true).insertRows(true).build();
 * }</pre>
 * By default everything is protected and only cell selection (both locked and unlocked) is allowed.
 */
public record SheetProtection(
        boolean selectLockedCells,
        boolean selectUnlockedCells,
        boolean formatCells,
        boolean formatColumns,
        boolean formatRows,
        boolean insertColumns,
        boolean insertRows,
        boolean insertHyperlinks,
        boolean deleteColumns,
        boolean deleteRows,
        boolean sort,
        boolean autoFilter,
        boolean pivotTables,
        boolean objects,
        boolean scenarios) {

    /** Defaults: everything protected except cell selection. */
    public static SheetProtection defaults() {
        // The selection flags default to true and every other flag to false.
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder pre-populated with this configuration, for deriving a variant. */
    public Builder toBuilder() {
        // This copies every component, so toBuilder().build() equals the original record.
        return new Builder()
                .selectLockedCells(selectLockedCells)
                .selectUnlockedCells(selectUnlockedCells)
                .formatCells(formatCells)
                .formatColumns(formatColumns)
                .formatRows(formatRows)
                .insertColumns(insertColumns)
                .insertRows(insertRows)
                .insertHyperlinks(insertHyperlinks)
                .deleteColumns(deleteColumns)
                .deleteRows(deleteRows)
                .sort(sort)
                .autoFilter(autoFilter)
                .pivotTables(pivotTables)
                .objects(objects)
                .scenarios(scenarios);
    }

    /** JSON payload of this configuration. */
    String toJson() {
        // LinkedHashMap keeps the JSON keys in component order. The key names must stay identical
        // to those read in fromJson.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("selectLockedCells", selectLockedCells);
        m.put("selectUnlockedCells", selectUnlockedCells);
        m.put("formatCells", formatCells);
        m.put("formatColumns", formatColumns);
        m.put("formatRows", formatRows);
        m.put("insertColumns", insertColumns);
        m.put("insertRows", insertRows);
        m.put("insertHyperlinks", insertHyperlinks);
        m.put("deleteColumns", deleteColumns);
        m.put("deleteRows", deleteRows);
        m.put("sort", sort);
        m.put("autoFilter", autoFilter);
        m.put("pivotTables", pivotTables);
        m.put("objects", objects);
        m.put("scenarios", scenarios);
        return Json.encode(m, "sheet protection");
    }

    /** Parses a {@link #toJson()} payload back into a configuration. */
    static SheetProtection fromJson(String json) {
        // Each flag is looked up by name, so the key order in the payload does not matter.
        Map<String, Object> m = Json.decode(json, "sheet protection");
        return new SheetProtection(
                flag(m, "selectLockedCells"),
                flag(m, "selectUnlockedCells"),
                flag(m, "formatCells"),
                flag(m, "formatColumns"),
                flag(m, "formatRows"),
                flag(m, "insertColumns"),
                flag(m, "insertRows"),
                flag(m, "insertHyperlinks"),
                flag(m, "deleteColumns"),
                flag(m, "deleteRows"),
                flag(m, "sort"),
                flag(m, "autoFilter"),
                flag(m, "pivotTables"),
                flag(m, "objects"),
                flag(m, "scenarios"));
    }

    private static boolean flag(Map<String, Object> m, String key) {
        // A missing or non-boolean entry reads as false. A payload without selectLockedCells
        // therefore gives false, unlike the builder default of true.
        return Boolean.TRUE.equals(m.get(key));
    }

    public static final class Builder {
        /**
         * Only the two selection permissions start as true. Every other permission starts as
         * false.
         */
        private boolean selectLockedCells = true;
        private boolean selectUnlockedCells = true;
        private boolean formatCells;
        private boolean formatColumns;
        private boolean formatRows;
        private boolean insertColumns;
        private boolean insertRows;
        private boolean insertHyperlinks;
        private boolean deleteColumns;
        private boolean deleteRows;
        private boolean sort;
        private boolean autoFilter;
        private boolean pivotTables;
        private boolean objects;
        private boolean scenarios;

        /**
         * The private constructor makes builder() and toBuilder() the only entry points.
         */
        private Builder() {
        }

        /** Users may select locked cells; default {@code true}. */
        public Builder selectLockedCells(boolean allowed) {
            this.selectLockedCells = allowed;
            return this;
        }

        /** Users may select unlocked cells; default {@code true}. */
        public Builder selectUnlockedCells(boolean allowed) {
            this.selectUnlockedCells = allowed;
            return this;
        }

        /** Users may change cell formatting — {@code formatCells}. */
        public Builder formatCells(boolean allowed) {
            this.formatCells = allowed;
            return this;
        }

        /** Users may format columns — {@code formatColumns}. */
        public Builder formatColumns(boolean allowed) {
            this.formatColumns = allowed;
            return this;
        }

        /** Users may format rows — {@code formatRows}. */
        public Builder formatRows(boolean allowed) {
            this.formatRows = allowed;
            return this;
        }

        /** Users may insert columns — {@code insertColumns}. */
        public Builder insertColumns(boolean allowed) {
            this.insertColumns = allowed;
            return this;
        }

        /** Users may insert rows — {@code insertRows}. */
        public Builder insertRows(boolean allowed) {
            this.insertRows = allowed;
            return this;
        }

        /** Users may insert hyperlinks — {@code insertHyperlinks}. */
        public Builder insertHyperlinks(boolean allowed) {
            this.insertHyperlinks = allowed;
            return this;
        }

        /** Users may delete columns — {@code deleteColumns}. */
        public Builder deleteColumns(boolean allowed) {
            this.deleteColumns = allowed;
            return this;
        }

        /** Users may delete rows — {@code deleteRows}. */
        public Builder deleteRows(boolean allowed) {
            this.deleteRows = allowed;
            return this;
        }

        /** Users may sort ranges — {@code sort}. */
        public Builder sort(boolean allowed) {
            this.sort = allowed;
            return this;
        }

        /** Users may use AutoFilter — {@code autoFilter}. */
        public Builder autoFilter(boolean allowed) {
            this.autoFilter = allowed;
            return this;
        }

        /** Users may use pivot tables — {@code pivotTables}. */
        public Builder pivotTables(boolean allowed) {
            this.pivotTables = allowed;
            return this;
        }

        /** Users may edit objects — {@code objects}. */
        public Builder objects(boolean allowed) {
            this.objects = allowed;
            return this;
        }

        /** Users may edit scenarios — {@code scenarios}; default {@code false}. */
        public Builder scenarios(boolean allowed) {
            this.scenarios = allowed;
            return this;
        }

        public SheetProtection build() {
            // The arguments must follow the record's component order. All of them are booleans, so
            // a swapped pair still compiles.
            return new SheetProtection(
                    selectLockedCells, selectUnlockedCells,
                    formatCells, formatColumns, formatRows,
                    insertColumns, insertRows, insertHyperlinks,
                    deleteColumns, deleteRows,
                    sort, autoFilter, pivotTables, objects, scenarios);
        }
    }
}
