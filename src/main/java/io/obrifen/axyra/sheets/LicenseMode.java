package io.obrifen.axyra.sheets;

/**
 * What the engine does when no license is configured.
 *
 * <ul>
 *   <li>{@code FALLBACK_TO_EVALUATION} — the engine falls back to unlicensed evaluation mode.</li>
 *   <li>{@code REQUIRED} — a license is required.</li>
 * </ul>
 */
public enum LicenseMode {
    /**
     * Listed first, so its ordinal is zero.
     */
    FALLBACK_TO_EVALUATION,
    REQUIRED
}
