package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.internal.AxyraNative;
import io.obrifen.axyra.sheets.internal.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A pivot table on a worksheet: row / column / value fields, aggregation and layout, read from a
 * snapshot of the engine document.
 *
 * <p>Mutating methods apply to the engine and then {@linkplain #reload() refresh} this snapshot,
 * so reads reflect the latest state.
 */
public final class PivotTableView {

	private final Sheet sheet;
	private final int pivotIndex;
	/**
	 * Decoded snapshot of the engine's pivot description. It is replaced whole on each reload, so
	 * every getter reflects the state as of the last successful reload, not live engine state.
	 */
	private Map<String, Object> m;

	PivotTableView(Sheet sheet, int pivotIndex) {
		this.sheet = sheet;
		this.pivotIndex = pivotIndex;
		// Loading in the constructor means a view never exists without a snapshot: a bad index
		// throws here instead of on the first getter.
		reload();
	}

	private long handle() {
		return sheet.workbook().handle();
	}

	/** Re-read the pivot table from the engine. */
	public void reload() {
		String json = AxyraNative.nativePivotInfo(handle(), sheet.index(), pivotIndex);
		// A null reply is the engine's signal that the index is out of range. Throwing before the
		// assignment leaves any earlier snapshot in place.
		if (json == null) {
			throw new AxyraException("pivot table index out of range: " + pivotIndex);
		}
		m = Json.decode(json, "pivot table");
	}

	/** Refresh the snapshot after a mutation, turning an engine rejection into an exception. */
	private void require(boolean ok, String what) {
		// The check comes before the reload, so a rejected mutation throws and leaves the snapshot
		// as it was before the call.
		if (!ok) {
			throw new AxyraException(what);
		}
		reload();
	}

	/** The pivot table's index on its sheet. */
	public int index() {
		return pivotIndex;
	}

	/** The pivot table name. */
	public String name() {
		return (String) m.get("name");
	}

	/** The output location anchor. */
	public String location() {
		return (String) m.get("location");
	}

	/** The source range A1 reference. */
	public String sourceRef() {
		return (String) m.get("sourceRef");
	}

	/** The source field (header) names. */
	public List<String> sourceFields() {
		Object v = m.get("sourceFields");
		// The copy is unmodifiable, so callers cannot alter the snapshot's list through the
		// returned value. A missing key gives an empty list, not null.
		return v == null ? List.of() : List.copyOf((List<String>) v);
	}

	/** Place a source field on the row axis. */
	public void addRowField(String sourceField) {
		require(AxyraNative.nativePivotAddField(handle(), sheet.index(), pivotIndex, sourceField, "row"),
				"unknown pivot source field: " + sourceField);
	}

	/** Place a source field on the column axis. */
	public void addColumnField(String sourceField) {
		require(AxyraNative.nativePivotAddField(handle(), sheet.index(), pivotIndex, sourceField, "column"),
				"unknown pivot source field: " + sourceField);
	}

	/** Place a source field on the filter (page) axis. */
	public void addFilterField(String sourceField) {
		// The engine names the filter axis "page"; the remove, move and caption methods use the
		// same name.
		require(AxyraNative.nativePivotAddField(handle(), sheet.index(), pivotIndex, sourceField, "page"),
				"unknown pivot source field: " + sourceField);
	}

	/** Place a source field on the filter (page) axis. */
	public void addPageField(String sourceField) {
		addFilterField(sourceField);
	}

	/** Add a value field without a custom name. */
	public void addDataField(String sourceField, AggregateFunction function) {
		addDataField(sourceField, function, null);
	}

	/** Add a value field with an explicit aggregation and custom name. */
	public void addDataField(String sourceField, AggregateFunction function, String customName) {
		// The engine reports only success or failure, so any rejection surfaces with the
		// unknown-field message.
		require(AxyraNative.nativePivotAddDataField(handle(), sheet.index(), pivotIndex, sourceField,
				function.ooxml(), customName), "unknown pivot source field: " + sourceField);
	}

	/** Remove the row field at {@code position} (0-based). */
	public void removeRowField(int position) {
		require(AxyraNative.nativePivotRemoveField(handle(), sheet.index(), pivotIndex, "row", position),
				"row field position out of range: " + position);
	}

	/** Remove the column field at {@code position} (0-based). */
	public void removeColumnField(int position) {
		require(AxyraNative.nativePivotRemoveField(handle(), sheet.index(), pivotIndex, "column", position),
				"column field position out of range: " + position);
	}

	/** Remove the filter field at {@code position} (0-based). */
	public void removeFilterField(int position) {
		require(AxyraNative.nativePivotRemoveField(handle(), sheet.index(), pivotIndex, "page", position),
				"filter field position out of range: " + position);
	}

	/** Remove the data field at {@code position} (0-based). */
	public void removeDataField(int position) {
		require(AxyraNative.nativePivotRemoveField(handle(), sheet.index(), pivotIndex, "data", position),
				"data field position out of range: " + position);
	}

	/** Move the row field at {@code from} to index {@code to} (0-based). */
	public void moveRowField(int from, int to) {
		require(AxyraNative.nativePivotMoveField(handle(), sheet.index(), pivotIndex, "row", from, to),
				"row field move out of range: " + from + " -> " + to);
	}

	/** Move the column field at {@code from} to index {@code to} (0-based). */
	public void moveColumnField(int from, int to) {
		require(AxyraNative.nativePivotMoveField(handle(), sheet.index(), pivotIndex, "column", from, to),
				"column field move out of range: " + from + " -> " + to);
	}

	/** Move the data field at {@code from} to index {@code to} (0-based). */
	public void moveDataField(int from, int to) {
		require(AxyraNative.nativePivotMoveField(handle(), sheet.index(), pivotIndex, "data", from, to),
				"data field move out of range: " + from + " -> " + to);
	}

	/** Row axis fields, in position order (subtotal flag and caption carried). */
	public List<PivotField> rowFields() {
		return axisFields("rowFields");
	}

	/** Column axis fields, in position order (subtotal flag and caption carried). */
	public List<PivotField> columnFields() {
		return axisFields("columnFields");
	}

	/** Filter (page) axis fields, in position order (subtotal flag and caption carried). */
	public List<PivotField> filterFields() {
		return axisFields("filterFields");
	}

	/** Value (data) fields, in position order. */
	public List<PivotField> dataFields() {
		List<PivotField> out = new ArrayList<>();
		Object v = m.get("dataFields");
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				Map<String, Object> f = (Map<String, Object>) o;
				// The aggregation is kept for value fields, while the final flag is always true
				// here. In axisFields that flag comes from showSubtotals. The sourceIndex key must
				// be present and numeric, or the cast fails.
				out.add(new PivotField((String) f.get("name"),
						((Number) f.get("sourceIndex")).intValue(),
						AggregateFunction.fromOoxml((String) f.get("aggregation")),
						(String) f.get("customName"),
						(String) f.get("displayName"),
						true));
			}
		}
		return out;
	}

	/** Builds {@link PivotField}s for an axis key (rows / columns / filters). */
	private List<PivotField> axisFields(String key) {
		List<PivotField> out = new ArrayList<>();
		Object v = m.get(key);
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				Map<String, Object> f = (Map<String, Object>) o;
				String name = (String) f.get("name");
				String caption = (String) f.get("caption");
				// Axis fields carry no aggregation. The caption is also passed as the display
				// name, falling back to the field name. For example, name "Region" with no caption
				// displays as "Region".
				out.add(new PivotField(name, ((Number) f.get("sourceIndex")).intValue(), null,
						caption, caption != null ? caption : name,
						Boolean.TRUE.equals(f.get("showSubtotals"))));
			}
		}
		return out;
	}

	/** The layout variant. */
	public PivotLayout layout() {
		return PivotLayout.fromEngine((String) m.get("layout"));
	}

	/** Set the layout variant. */
	public void setLayout(PivotLayout layout) {
		require(AxyraNative.nativePivotSetLayout(handle(), sheet.index(), pivotIndex, layout.engineName()),
				"failed to set pivot layout");
	}

	/** Whether the grand-total row is displayed. */
	public boolean grandTotalRow() {
		// A missing key reads as false, the same as an explicit false.
		return Boolean.TRUE.equals(m.get("grandTotalRow"));
	}

	/** Whether the grand-total column is displayed. */
	public boolean grandTotalColumn() {
		return Boolean.TRUE.equals(m.get("grandTotalColumn"));
	}

	/** Toggle the grand-total row/column display. */
	public void setGrandTotals(boolean grandTotalRow, boolean grandTotalColumn) {
		require(AxyraNative.nativePivotSetGrandTotals(handle(), sheet.index(), pivotIndex,
				grandTotalRow, grandTotalColumn), "failed to toggle pivot grand totals");
	}

	/** The caption of the grand-total row/column, or null when none is set. */
	public String grandTotalCaption() {
		return (String) m.get("grandTotalCaption");
	}

	/** Set (or clear with null) the caption of the grand-total row/column. */
	public void setGrandTotalCaption(String caption) {
		require(AxyraNative.nativePivotSetGrandTotalCaption(handle(), sheet.index(), pivotIndex, caption),
				"failed to set pivot grand total caption");
	}

	/** Toggle subtotals for the row field at {@code position} (0-based). */
	public void setRowFieldSubtotals(int position, boolean show) {
		require(AxyraNative.nativePivotSetFieldSubtotals(handle(), sheet.index(), pivotIndex, "row", position, show),
				"row field position out of range: " + position);
	}

	/** Toggle subtotals for the column field at {@code position} (0-based). */
	public void setColumnFieldSubtotals(int position, boolean show) {
		require(AxyraNative.nativePivotSetFieldSubtotals(handle(), sheet.index(), pivotIndex, "column", position, show),
				"column field position out of range: " + position);
	}

	/** Set the row-axis field caption at {@code position} (0-based); null clears back to the name. */
	public void setRowFieldCaption(int position, String caption) {
		require(AxyraNative.nativePivotSetFieldCaption(handle(), sheet.index(), pivotIndex, "row", position, caption),
				"row field position out of range: " + position);
	}

	/** Set the column-axis field caption at {@code position} (0-based); null clears back to the name. */
	public void setColumnFieldCaption(int position, String caption) {
		require(AxyraNative.nativePivotSetFieldCaption(handle(), sheet.index(), pivotIndex, "column", position, caption),
				"column field position out of range: " + position);
	}

	/** Set the filter-axis field caption at {@code position} (0-based); null clears back to the name. */
	public void setFilterFieldCaption(int position, String caption) {
		require(AxyraNative.nativePivotSetFieldCaption(handle(), sheet.index(), pivotIndex, "page", position, caption),
				"filter field position out of range: " + position);
	}

	/**
	 * Apply a top-N (or bottom-N) value filter on a row/column field, ranked by a data field.
	 * Returns false when the engine rejects it.
	 */
	public boolean setTopNFilter(String field, int dataField, int count, boolean bottom) {
		// The count is widened to double and sent with byPercent=false; the percent overload
		// shares this native call. Rejection returns false instead of throwing, and the snapshot
		// is then left unreloaded.
		boolean ok = AxyraNative.nativeSetPivotTopNFilter(handle(), sheet.index(), pivotIndex,
				field, dataField, count, false, bottom);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Apply a top-N% (or bottom-N%) value filter on a row/column field. */
	public boolean setTopPercentFilter(String field, int dataField, double percent, boolean bottom) {
		boolean ok = AxyraNative.nativeSetPivotTopNFilter(handle(), sheet.index(), pivotIndex,
				field, dataField, percent, true, bottom);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Clear a top-N filter from a field. */
	public boolean clearTopNFilter(String field) {
		// A data field of -1 with value 0.0 is the clear request to the shared top-N call.
		boolean ok = AxyraNative.nativeSetPivotTopNFilter(handle(), sheet.index(), pivotIndex,
				field, -1, 0.0, false, false);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Read the top-N filter on a field, or null when none is set. */
	public PivotTopNFilter topNFilter(String field) {
		// Only row and column fields are searched (see axisFieldMap), so a field on the filter
		// axis yields null.
		Map<String, Object> f = axisFieldMap(field);
		if (f == null) {
			return null;
		}
		Object tf = f.get("topNFilter");
		if (tf instanceof Map) {
			Map<String, Object> topN = (Map<String, Object>) tf;
			return new PivotTopNFilter(
					((Number) topN.get("dataField")).intValue(),
					((Number) topN.get("value")).doubleValue(),
					Boolean.TRUE.equals(topN.get("byPercent")),
					Boolean.TRUE.equals(topN.get("bottom")));
		}
		return null;
	}

	/**
	 * Set the presentation style from a spec -- the preset name plus the banding flags.
	 * Passing {@code null} clears the style.
	 */
	public boolean setStyle(PivotStyle style) {
		// A null style sends a null name with every banding flag false, which clears the style.
		boolean ok = AxyraNative.nativeSetPivotStyle(handle(), sheet.index(), pivotIndex,
				style == null ? null : style.name(),
				style != null && style.showRowHeaders(), style != null && style.showColHeaders(),
				style != null && style.showRowStripes(), style != null && style.showColStripes(),
				style != null && style.showLastColumn());
		if (ok) {
			reload();
		}
		return ok;
	}

	/**
	 * Set the presentation style by preset name; {@code null} clears it.
	 * Convenience for {@link #setStyle(PivotStyle)}.
	 */
	public boolean setStyle(String name) {
		return setStyle(name == null ? null : PivotStyle.of(name));
	}

	/** The currently set presentation style (name + banding flags), or null when none is set. */
	public PivotStyle style() {
		Object v = m.get("style");
		if (v instanceof Map) {
			Map<String, Object> st = (Map<String, Object>) v;
			return new PivotStyle(
					(String) st.get("name"),
					Boolean.TRUE.equals(st.get("showRowHeaders")),
					Boolean.TRUE.equals(st.get("showColHeaders")),
					Boolean.TRUE.equals(st.get("showRowStripes")),
					Boolean.TRUE.equals(st.get("showColStripes")),
					Boolean.TRUE.equals(st.get("showLastColumn")));
		}
		return null;
	}

	/** Group a row/column field into date buckets (single component). */
	public boolean groupFieldByDate(String field, PivotDateGroupBy by) {
		return groupFieldByDate(field, new PivotDateGroupBy[] { by });
	}

	/** Group a row/column field into a multi-component date hierarchy (e.g. Year, Quarter, Month). */
	public boolean groupFieldByDate(String field, PivotDateGroupBy... components) {
		// Null or empty components return false without calling the engine, so the snapshot is
		// unchanged.
		if (components == null || components.length == 0) {
			return false;
		}
		// The components are joined with commas in the order given, with no trailing comma. For
		// example, three components give three wire names separated by two commas.
		StringBuilder sb = new StringBuilder();
		for (PivotDateGroupBy c : components) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(c.wire());
		}
		boolean ok = AxyraNative.nativePivotGroupFieldDate(handle(), sheet.index(), pivotIndex, field,
				sb.toString());
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Group a row/column field into numeric buckets. */
	public boolean groupFieldNumeric(String field, double start, double end, double interval) {
		boolean ok = AxyraNative.nativePivotGroupFieldNumeric(handle(), sheet.index(), pivotIndex,
				field, start, end, interval);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Remove a row/column field grouping. */
	public boolean ungroupField(String field) {
		boolean ok = AxyraNative.nativePivotUngroupField(handle(), sheet.index(), pivotIndex, field);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Read the grouping on a row/column field, or null when the field is not grouped. */
	public PivotFieldGroup fieldGroup(String field) {
		Map<String, Object> f = axisFieldMap(field);
		if (f == null) {
			return null;
		}
		Object g = f.get("group");
		if (g instanceof Map) {
			Map<String, Object> group = (Map<String, Object>) g;
			if ("date".equals(group.get("kind"))) {
				// A date group reports only its "by" value; start, end and interval are zeroed.
				return new PivotFieldGroup(PivotDateGroupBy.fromWire((String) group.get("by")), 0.0, 0.0, 0.0);
			}
			// Any kind other than "date" is read as numeric. Start, end and interval must then all
			// be present and numeric, or the cast fails.
			return new PivotFieldGroup(null,
					((Number) group.get("start")).doubleValue(),
					((Number) group.get("end")).doubleValue(),
					((Number) group.get("interval")).doubleValue());
		}
		return null;
	}

	/**
	 * Show a data field as a calculation relative to other values — e.g.
	 * {@link PivotShowDataAsType#PERCENT_OF_TOTAL PERCENT_OF_TOTAL}. Returns false when the
	 * engine rejects it.
	 */
	public boolean setShowDataAs(int position, PivotShowDataAsType type) {
		return setShowDataAs(position, type, null, null);
	}

	/** Show a data field as a calculation with an explicit relative base — see {@link #setShowDataAs(int, PivotShowDataAsType)}. */
	public boolean setShowDataAs(int position, PivotShowDataAsType type, String baseField,
			String baseItem) {
		boolean ok = AxyraNative.nativeSetPivotShowDataAs(handle(), sheet.index(), pivotIndex, position,
				type.wire(), baseField, baseItem);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Restore normal value aggregation for the data field at {@code position}. */
	public boolean clearShowDataAs(int position) {
		return setShowDataAs(position, PivotShowDataAsType.NORMAL, null, null);
	}

	/** Read the active show-data-as mode on a data field, or null when {@code position} is unknown. */
	public PivotShowDataAs showDataAs(int position) {
		Object v = m.get("dataFields");
		// An unknown position returns null instead of throwing, as it does when the snapshot has
		// no data-field list.
		if (!(v instanceof List) || position < 0 || position >= ((List<?>) v).size()) {
			return null;
		}
		Map<String, Object> f = (Map<String, Object>) ((List<?>) v).get(position);
		String mode = (String) f.get("showDataAs");
		return new PivotShowDataAs(
				mode == null ? PivotShowDataAsType.NORMAL : PivotShowDataAsType.fromWire(mode),
				(String) f.get("baseField"), (String) f.get("baseItem"));
	}

	/** Add a calculated field. Throws when the engine rejects the formula. */
	public void addCalculatedField(String name, String formula) {
		require(AxyraNative.nativePivotAddCalculatedField(handle(), sheet.index(), pivotIndex, name, formula),
				"invalid calculated field: " + name + " = " + formula);
	}

	/** Remove a calculated field by name. */
	public void removeCalculatedField(String name) {
		require(AxyraNative.nativePivotRemoveCalculatedField(handle(), sheet.index(), pivotIndex, name),
				"unknown calculated field: " + name);
	}

	/** Add a calculated item of {@code field}. Throws when the engine rejects it. */
	public void addCalculatedItem(String field, String name, String formula) {
		require(AxyraNative.nativePivotAddCalculatedItem(handle(), sheet.index(), pivotIndex, field, name, formula),
				"invalid calculated item: " + field + "[" + name + "] = " + formula);
	}

	/** Remove a calculated item by field and item name. */
	public void removeCalculatedItem(String field, String name) {
		require(AxyraNative.nativePivotRemoveCalculatedItem(handle(), sheet.index(), pivotIndex, field, name),
				"unknown calculated item: " + field + "[" + name + "]");
	}

	/** The calculated items declared on this pivot, in declaration order. */
	public List<PivotCalculatedItem> calculatedItems() {
		List<PivotCalculatedItem> out = new ArrayList<>();
		Object v = m.get("calculatedItems");
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				Map<String, Object> f = (Map<String, Object>) o;
				out.add(new PivotCalculatedItem((String) f.get("field"),
						(String) f.get("name"), (String) f.get("formula")));
			}
		}
		return out;
	}

	/** The calculated fields declared on this pivot, in declaration order. */
	public List<PivotCalculatedField> calculatedFields() {
		List<PivotCalculatedField> out = new ArrayList<>();
		Object v = m.get("calculatedFields");
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				Map<String, Object> f = (Map<String, Object>) o;
				out.add(new PivotCalculatedField((String) f.get("name"), (String) f.get("formula")));
			}
		}
		return out;
	}

	/** Restrict a field to the given visible items; null is passed on as no items. */
	public boolean setItemFilter(String field, String... visibleItems) {
		boolean ok = AxyraNative.nativeSetPivotItemFilter(handle(), sheet.index(), pivotIndex, field,
				visibleItems == null ? new String[0] : visibleItems);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Get visible items for a field. */
	public String[] itemFilter(String field) {
		// This reads the engine directly instead of the snapshot, so it can see changes made since
		// the last reload. pageFilter below does the same.
		return AxyraNative.nativePivotItemFilter(handle(), sheet.index(), pivotIndex, field);
	}

	/** Set a page/report filter item. */
	public boolean setPageFilter(String field, String item) {
		boolean ok = AxyraNative.nativeSetPivotPageFilter(handle(), sheet.index(), pivotIndex, field, item);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Get a page/report filter item. */
	public String pageFilter(String field) {
		return AxyraNative.nativePivotPageFilter(handle(), sheet.index(), pivotIndex, field);
	}

	/** Label filter on a field's items. */
	public boolean setLabelFilter(String field, PivotLabelFilterType type, String value) {
		boolean ok = AxyraNative.nativeSetPivotLabelFilter(handle(), sheet.index(), pivotIndex,
				field, type.wire(), value);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Clear a field's label filter. */
	public boolean clearLabelFilter(String field) {
		// A null operator and null value are the clear request to the shared label-filter call.
		boolean ok = AxyraNative.nativeSetPivotLabelFilter(handle(), sheet.index(), pivotIndex,
				field, null, null);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Read a field's label filter, or null when none is active. */
	public PivotLabelFilter labelFilter(String field) {
		Map<String, Object> f = axisFieldMap(field);
		if (f == null) {
			return null;
		}
		Object lf = f.get("labelFilter");
		if (lf instanceof Map) {
			Map<String, Object> labelFilter = (Map<String, Object>) lf;
			return new PivotLabelFilter(PivotLabelFilterType.fromWire((String) labelFilter.get("op")),
					(String) labelFilter.get("value"));
		}
		return null;
	}

	/** Value filter on a field's aggregates; for BETWEEN use {@link #setValueFilterBetween}. */
	public boolean setValueFilter(String field, int dataField, PivotValueFilterType type,
			double value) {
		// BETWEEN is refused before any engine call because this overload has only one bound.
		if (type == PivotValueFilterType.BETWEEN) {
			throw new IllegalArgumentException("BETWEEN needs the (low, high) overload");
		}
		boolean ok = AxyraNative.nativeSetPivotValueFilter(handle(), sheet.index(), pivotIndex, field,
				dataField, type.wire(), value, 0.0);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** BETWEEN value filter on a field's aggregates. */
	public boolean setValueFilterBetween(String field, int dataField, double low, double high) {
		boolean ok = AxyraNative.nativeSetPivotValueFilter(handle(), sheet.index(), pivotIndex, field,
				dataField, PivotValueFilterType.BETWEEN.wire(), low, high);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Clear a field's value filter. */
	public boolean clearValueFilter(String field) {
		// A null operator is the clear request; the data field and both bounds are ignored filler.
		boolean ok = AxyraNative.nativeSetPivotValueFilter(handle(), sheet.index(), pivotIndex, field,
				0, null, 0.0, 0.0);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Read a field's value filter, or null when none is active. */
	public PivotValueFilter valueFilter(String field) {
		Map<String, Object> f = axisFieldMap(field);
		if (f == null) {
			return null;
		}
		Object vf = f.get("valueFilter");
		if (vf instanceof Map) {
			Map<String, Object> valueFilter = (Map<String, Object>) vf;
			Object v2 = valueFilter.get("value2");
			return new PivotValueFilter(
					((Number) valueFilter.get("dataField")).intValue(),
					PivotValueFilterType.fromWire((String) valueFilter.get("op")),
					((Number) valueFilter.get("value1")).doubleValue(),
					v2 instanceof Number ? ((Number) v2).doubleValue() : 0.0);
		}
		return null;
	}

	/** Sort a field's axis items. */
	public boolean sortField(String field, boolean ascending) {
		boolean ok = AxyraNative.nativeSetPivotFieldSort(handle(), sheet.index(), pivotIndex, field,
				ascending ? 1 : 0, -1);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Sort a field's axis items by a data-field aggregate. */
	public boolean sortFieldByValue(String field, boolean ascending, int dataField) {
		boolean ok = AxyraNative.nativeSetPivotFieldSort(handle(), sheet.index(), pivotIndex, field,
				ascending ? 1 : 0, dataField);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Clear a field's axis-item sort. */
	public boolean clearFieldSort(String field) {
		// A direction of -1 is the clear request to the shared sort call.
		boolean ok = AxyraNative.nativeSetPivotFieldSort(handle(), sheet.index(), pivotIndex, field,
				-1, -1);
		if (ok) {
			reload();
		}
		return ok;
	}

	/** Read a field's axis-item sort, or null when none is active. */
	public PivotFieldSort fieldSort(String field) {
		Map<String, Object> f = axisFieldMap(field);
		if (f == null) {
			return null;
		}
		Object s = f.get("sort");
		if (s instanceof Map) {
			Map<String, Object> sort = (Map<String, Object>) s;
			Object byValue = sort.get("byValueDataField");
			return new PivotFieldSort(Boolean.TRUE.equals(sort.get("ascending")),
					byValue instanceof Number ? ((Number) byValue).intValue() : -1);
		}
		return null;
	}

	/** Find a row/column axis entry by field name (case-insensitive). */
	private Map<String, Object> axisFieldMap(String field) {
		for (String key : new String[] { "rowFields", "columnFields" }) {
			Object v = m.get(key);
			if (v instanceof List) {
				for (Object o : (List<?>) v) {
					Map<String, Object> f = (Map<String, Object>) o;
					// Row fields are scanned before column fields, so on a name clash the row
					// entry wins. A null field throws here.
					if (field.equalsIgnoreCase((String) f.get("name"))) {
						return f;
					}
				}
			}
		}
		return null;
	}

	/** Recompute this pivot against the current source data; returns the engine's written count. */
	public int refresh() {
		int written = AxyraNative.nativePivotRefresh(handle(), sheet.index(), pivotIndex);
		// A negative count means failure. The message quotes the source reference from the current
		// snapshot, because the reload is skipped on failure.
		if (written < 0) {
			throw new AxyraException("pivot refresh failed: source range not resolvable: " + sourceRef());
		}
		// The snapshot is reloaded only after a successful refresh, so getters see the recomputed
		// state.
		reload();
		return written;
	}
}
