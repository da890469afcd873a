package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.style.CellStyle;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Internal reflection-based POJO ingestion for {@link Sheet#importData(int, int, List, ImportOptions)}.
 * Records are read through their component accessors, other classes through their bean getters;
 * if a class exposes no bean getter, its public non-static declared fields are read instead.
 * Per-instance values are read once and materialised into a row list, which is then written
 * through the bulk {@link Range#setValues} path in fixed-size chunks. The optional header style
 * is applied to the header row afterwards.
 *
 * <p>Pure-Java — no native calls. Package-private; reachable only via the public
 * {@code Sheet.importData} overload.
 */
final class DataImport {

  private DataImport() {}

  /** Max rows per bulk write. */
  private static final int CHUNK_ROWS = 5_000;

  /** Day 0 of the serial-date system; anchored at 1899-12-30 to absorb the 1900 leap-year quirk. */
  private static final LocalDate EXCEL_EPOCH = LocalDate.of(1899, 12, 30);

  /** Nanoseconds per day for fractional serial-date math. */
  private static final double NANOS_PER_DAY = 86_400_000_000_000.0;

  /** A discovered property: a name plus a reader that pulls its value off a live instance. */
  private record Prop(String name, Function<Object, Object> reader) {}

  /**
   * Returns the number of rows written, counting the header row, or 0 when nothing was written.
   * The header, when present, lands on startRow and data starts one row below it.
   */
  static <T> int importInto(Sheet sheet, int startRow, int startCol,
                      List<T> items, ImportOptions options) {
    // A null list is rejected, but null options fall back to the defaults.
    if (items == null) throw new AxyraException("items list must not be null");
    ImportOptions opts = options == null ? ImportOptions.defaults() : options;

    // Empty input: no type to discover, so the header width comes from the explicit labels
    // or column names (zero columns when neither is given).
    List<Prop> included;
    String[] labels;
    int cols;
    if (items.isEmpty()) {
      included = null;
      // With no items, columnLabels is not checked against columns, and the labels are written as
      // given.
      labels = opts.columnLabels() != null ? opts.columnLabels() : opts.columns();
      cols = labels == null ? 0 : labels.length;
    } else {
      Class<?> type = requireUniformType(items);

      // resolve the columns to write: explicit names or every discovered property
      Map<String, Prop> discovered = discover(type);
      // Unknown names throw here. A name listed twice is written as two identical columns.
      included = select(discovered, opts.columns());
      cols = included.size();
      labels = resolveLabels(opts.columnLabels(), included, cols);
    }

    // materialise header + one CellValue per column per row into a single flat list
    // (the header goes in as the first row so we can chunk header+data together)
    boolean headers = opts.headers();
    List<CellValue[]> rows = new ArrayList<>();
    if (headers && cols > 0) {
      CellValue[] header = new CellValue[cols];
      for (int i = 0; i < cols; i++) header[i] = CellValue.text(labels[i]);
      rows.add(header);
    }
    if (included != null && cols > 0) {
      for (T item : items) {
        CellValue[] row = new CellValue[cols];
        for (int i = 0; i < cols; i++) {
          row[i] = toCellValue(included.get(i).reader().apply(item));
        }
        rows.add(row);
      }
    }
    // Covers both an empty list with headers off and an empty column selection; nothing is touched
    // on the sheet.
    if (rows.isEmpty() || cols == 0) return 0;

    // write in bulk chunks of CHUNK_ROWS rows
    int total = rows.size();
    for (int off = 0; off < total; off += CHUNK_ROWS) {
      // Example: 12,001 rows are written as chunks of 5,000, 5,000 and 2,001 rows at offsets 0,
      // 5,000 and 10,000.
      int n = Math.min(CHUNK_ROWS, total - off);
      CellValue[][] block = new CellValue[n][];
      for (int i = 0; i < n; i++) block[i] = rows.get(off + i);
      // Offsets count from the header row, so the header is row 0 of the first chunk.
      sheet.range(startRow + off, startCol, startRow + off + n - 1,
                  startCol + cols - 1).setValues(block);
    }

    // apply the header-row style when both headers and a style are supplied
    CellStyle headerStyle = opts.headerStyle();
    // cols is at least 1 here because the early return above has already run.
    if (headers && headerStyle != null) {
      sheet.range(startRow, startCol, startRow, startCol + cols - 1).setStyle(headerStyle);
    }
    return total;
  }

  /** Fail fast on a heterogeneous list so the row type is unambiguous for discovery. */
  private static Class<?> requireUniformType(List<?> items) {
    // The caller guarantees a non-empty list. A null first element gets its own message.
    Object first = items.get(0);
    if (first == null) {
      throw new AxyraException("first element is null; cannot infer the row type");
    }
    Class<?> type = first.getClass();
    for (int i = 1; i < items.size(); i++) {
      Object e = items.get(i);
      // Requires the exact class; a subclass instance is rejected even though it is assignable.
      if (e == null || e.getClass() != type) {
        throw new AxyraException("all elements must be of type " + type.getName()
            + " (element " + i + " is " + (e == null ? "null" : e.getClass().getName()) + ")");
      }
    }
    return type;
  }

  /**
   * Discover readable properties on a type, preserving declaration order for records and
   * alphabetical order for beans-via-bean-getters (Java's {@link Class#getMethods()} order is
   * not guaranteed). Order for the fields fallback follows {@link Class#getDeclaredFields()}.
   */
  private static Map<String, Prop> discover(Class<?> type) {
    Map<String, Prop> out = new LinkedHashMap<>();

    if (type.isRecord()) {
      for (RecordComponent rc : type.getRecordComponents()) {
        Method accessor = rc.getAccessor();
        trySetAccessible(accessor);
        out.put(rc.getName(), new Prop(rc.getName(),
            obj -> invoke(accessor, obj, rc.getName())));
      }
      return out;
    }

    // Non-record classes prefer bean accessors; only fall through to public fields when none are found.
    List<Prop> beans = beanGetters(type);
    // Records keep component order, beans are alphabetical, and fields follow getDeclaredFields.
    if (!beans.isEmpty()) {
      for (Prop p : beans) out.put(p.name(), p);
      return out;
    }

    for (Field f : type.getDeclaredFields()) {
      int mod = f.getModifiers();
      // Only fields declared on the class itself count; public fields inherited from a superclass
      // are not read.
      if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !f.isSynthetic()) {
        trySetAccessible(f);
        out.put(f.getName(), new Prop(f.getName(),
            obj -> fieldGet(f, obj, f.getName())));
      }
    }
    return out;
  }

  /** {@code public T getX()} / {@code isX()} methods, alphabetical for stable ordering. */
  private static List<Prop> beanGetters(Class<?> type) {
    Map<String, Prop> byName = new LinkedHashMap<>();
    // getMethods includes inherited public methods, so getters from superclasses and interfaces
    // become columns too.
    for (Method m : type.getMethods()) {
      int mod = m.getModifiers();
      if (Modifier.isStatic(mod) || m.getParameterCount() != 0 || m.isSynthetic()
          || m.isBridge()) continue;
      Class<?> ret = m.getReturnType();
      if (ret == void.class) continue;
      String mn = m.getName();
      if (mn.equals("getClass")) continue;
      String prop;
      // A bare "get" or "is" is skipped by the length checks, and "isX" counts only for a boolean
      // or Boolean return.
      if (mn.startsWith("get") && mn.length() > 3) prop = decapitalize(mn.substring(3));
      else if (mn.startsWith("is") && mn.length() > 2
               && (ret == boolean.class || ret == Boolean.class)) prop = decapitalize(mn.substring(2));
      else continue;
      trySetAccessible(m);
      // First getter wins when two methods map to the same property name (e.g. getName + isName).
      byName.putIfAbsent(prop, new Prop(prop, obj -> invoke(m, obj, prop)));
    }
    List<Prop> out = new ArrayList<>(byName.values());
    // Sorting happens after de-duplication, so the winner of a name clash still depends on
    // getMethods order.
    out.sort(Comparator.comparing(Prop::name));
    return out;
  }

  /** Narrow the discovered property set to the requested column names, or pass through. */
  private static List<Prop> select(Map<String, Prop> discovered, String[] columns) {
    // Null means every property, whereas an empty array selects zero columns and writes nothing.
    if (columns == null) return new ArrayList<>(discovered.values());
    List<Prop> out = new ArrayList<>(columns.length);
    for (String name : columns) {
      Prop p = discovered.get(name);
      if (p == null) {
        throw new AxyraException("unknown column '" + name + "'; available: "
            + discovered.keySet());
      }
      out.add(p);
    }
    return out;
  }

  /** Resolve header labels: explicit {@code columnLabels}, else the property names, validating length. */
  private static String[] resolveLabels(String[] columnLabels, List<Prop> included, int cols) {
    if (columnLabels == null) {
      String[] names = new String[cols];
      for (int i = 0; i < cols; i++) names[i] = included.get(i).name();
      return names;
    }
    if (columnLabels.length != cols) {
      throw new AxyraException("columnLabels length " + columnLabels.length
          + " does not match column count " + cols);
    }
    return columnLabels;
  }

  /** Map a raw field/accessor value onto a CellValue. null → blank; booleans stay booleans;
   *  numerics widen to double; java.time types and {@link Date} map to a serial-date number;
   *  anything else becomes text via its string form. */
  static CellValue toCellValue(Object v) {
    if (v == null) return CellValue.BLANK;
    if (v instanceof Boolean b) return CellValue.bool(b);
    // Every Number goes through doubleValue, so long or BigDecimal values beyond double precision
    // are rounded.
    if (v instanceof Number n) return CellValue.number(n.doubleValue());
    // Serial dates count days since 1899-12-30:
    // LocalDate → integer days; LocalDateTime → days + fractional time-of-day; legacy
    // {@link Date} → converted to a local timestamp in the system default zone.
    if (v instanceof LocalDate d) return CellValue.number(serial(d));
    if (v instanceof LocalDateTime dt) return CellValue.number(serial(dt));
    if (v instanceof Date date) return CellValue.number(serial(date));
    if (v instanceof CharSequence cs) return CellValue.text(cs.toString());
    return CellValue.text(v.toString());
  }

  /** Excel serial-date integer for a LocalDate — days since {@link #EXCEL_EPOCH}. */
  static double serial(LocalDate d) {
    // Example: 1900-01-01 gives 2.0 and 1899-12-31 gives 1.0.
    return ChronoUnit.DAYS.between(EXCEL_EPOCH, d);
  }

  /** Excel serial-date with fractional time-of-day for a LocalDateTime. Dates before
   *  {@link #EXCEL_EPOCH} produce a negative serial. */
  static double serial(LocalDateTime dt) {
    long days = ChronoUnit.DAYS
        .between(EXCEL_EPOCH, dt.toLocalDate());
    // Example: 1900-01-01T12:00 gives 2 + 0.5 = 2.5. Before the epoch the fraction still adds, so
    // 1899-12-29T06:00 gives -1 + 0.25 = -0.75.
    return days + dt.toLocalTime().toNanoOfDay() / NANOS_PER_DAY;
  }

  /** Legacy {@link Date} → serial via the instant's local-zone components. */
  static double serial(Date date) {
    // The same Date yields different serials on hosts with different default zones.
    return serial(
        LocalDateTime.ofInstant(
            Instant.ofEpochMilli(date.getTime()),
            ZoneId.systemDefault()));
  }

  private static String decapitalize(String name) {
    if (name.isEmpty()) return name;
    // JavaBeans: leave the name as is when its first two chars are both uppercase.
    // "URL" stays "URL"; "Name" becomes "name"; "X" becomes "x".
    if (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))) {
      return name;
    }
    char[] chars = name.toCharArray();
    chars[0] = Character.toLowerCase(chars[0]);
    return new String(chars);
  }

  // Tolerate setAccessible failures (e.g. under the module system); the read is attempted anyway.
  private static void trySetAccessible(AccessibleObject ao) {
    // The failure is swallowed; a read that is still not permitted fails later in invoke or
    // fieldGet.
    try { ao.setAccessible(true); } catch (RuntimeException ignored) { }
  }

  private static Object invoke(Method m, Object target, String name) {
    try {
      // An exception thrown by the getter itself arrives as InvocationTargetException and is
      // wrapped with the property name.
      return m.invoke(target);
    } catch (ReflectiveOperationException e) {
      throw new AxyraException("failed to read property '" + name + "'", e);
    }
  }

  private static Object fieldGet(Field f, Object target, String name) {
    try {
      return f.get(target);
    } catch (IllegalAccessException e) {
      throw new AxyraException("failed to read field '" + name + "'", e);
    }
  }
}
