package io.obrifen.axyra.sheets.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.obrifen.axyra.sheets.AxyraException;

import java.util.List;
import java.util.Map;

/**
 * Shared JSON encode/decode helpers for the boundary with the native core.
 *
 * <p>Delegates to a single process-wide Jackson {@link ObjectMapper} and centralizes error
 * wrapping so callers only deal with {@link AxyraException}.</p>
 */
public final class Json {

    /**
     * One shared mapper serves every thread. Jackson's ObjectMapper is thread-safe for reading and
     * writing once configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {}

    /** Serialize a map to a JSON string. {@code what} names the value in error messages. */
    public static String encode(Map<String, Object> map, String what) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (Exception e) {
            throw new AxyraException("failed to serialize " + what, e);
        }
    }

    /** Serialize a list to a JSON array string. {@code what} names the value in error messages. */
    public static String encodeList(List<?> list, String what) {
        try {
            return MAPPER.writeValueAsString(list);
        } catch (Exception e) {
            throw new AxyraException("failed to serialize " + what, e);
        }
    }

    /** Parse a JSON array string of objects into a list of maps. {@code what} names it in error messages. */
    public static List<Map<String, Object>> decodeList(String json, String what) {
        try {
            // Elements decode to plain maps holding Jackson's default value types, such as
            // strings, numbers, lists and nested maps. A top-level value that is not an array
            // fails and is wrapped.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, Map.class));
        } catch (Exception e) {
            throw new AxyraException("failed to parse " + what + " JSON", e);
        }
    }

    /** Parse a JSON string into a map. {@code what} names the value in error messages. */
    public static Map<String, Object> decode(String json, String what) {
        try {
            // Map.class is raw, so this assignment is unchecked. The keys of a JSON object are
            // always strings.
            Map<String, Object> parsed = MAPPER.readValue(json, Map.class);
            return parsed;
        } catch (Exception e) {
            throw new AxyraException("failed to parse " + what + " JSON", e);
        }
    }
}
