package io.obrifen.axyra.sheets.template;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.Map;

/**
 * Resolves a dotted path against a nested data structure. Supports maps (by key),
 * records (by component), and beans via public no-arg accessors — {@code getX}/{@code isX},
 * with the segment capitalized or as written — plus public instance fields as a last resort.
 * Null-safe: returns null whenever the chain can't be followed rather than throwing.
 */
final class PropertyPath {

    private PropertyPath() {}

    /**
     * Resolution starts at segments[from], so from == segments.length returns root itself. It
     * stops with null as soon as a step yields null.
     */
    static Object resolve(Object root, String[] segments, int from) {
        Object cur = root;
        for (int i = from; i < segments.length; i++) {
            if (cur == null) return null;
            cur = property(cur, segments[i]);
        }
        return cur;
    }

    /** One property step: map key → record component → bean accessor/field. Null-safe. */
    static Object property(Object obj, String name) {
        // Empty segments, as from "a..b" or a trailing '.', never resolve.
        if (obj == null || name.isEmpty()) return null;
        // A map is looked up only by key. A missing key yields null with no bean fallback.
        if (obj instanceof Map<?, ?> map) return map.get(name);

        Class<?> type = obj.getClass();
        // Only a record's components are reached. Its other methods are never tried.
        if (type.isRecord()) {
            for (RecordComponent rc : type.getRecordComponents()) {
                if (rc.getName().equals(name)) return invoke(rc.getAccessor(), obj);
            }
            return null;
        }

        // For segment "name" the order is getName, getname, isName, isname. The is-forms count
        // only when they return boolean or Boolean.
        String cap = capitalize(name);
        Method getter = accessor(type, "get" + cap, false);
        if (getter == null) getter = accessor(type, "get" + name, false);
        if (getter == null) getter = accessor(type, "is" + cap, true);
        if (getter == null) getter = accessor(type, "is" + name, true);
        if (getter != null) return invoke(getter, obj);

        try {
            // getField sees public fields only, inherited ones included.
            Field f = type.getField(name);
            if (Modifier.isStatic(f.getModifiers())) return null; // never read a static field
            return f.get(obj);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A public no-arg, non-static, non-void accessor by exact name; boolean-typed if required. */
    private static Method accessor(Class<?> type, String name, boolean requireBoolean) {
        try {
            Method m = type.getMethod(name);
            if (Modifier.isStatic(m.getModifiers()) || m.getReturnType() == void.class) return null;
            if (requireBoolean && m.getReturnType() != boolean.class && m.getReturnType() != Boolean.class) {
                return null;
            }
            return m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object invoke(Method m, Object target) {
        try {
            // A public method declared on a non-public class can still fail to invoke without
            // this.
            trySetAccessible(m);
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Best-effort accessible-make; failures are ignored. */
    private static void trySetAccessible(Method m) {
        try { m.setAccessible(true); } catch (RuntimeException ignored) { /* modular/locked class: skip */ }
    }

    private static String capitalize(String name) {
        // An already-uppercase name comes back unchanged, so the capitalized and as-written
        // lookups then coincide.
        if (name.isEmpty() || Character.isUpperCase(name.charAt(0))) return name;
        char[] chars = name.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        return new String(chars);
    }
}
