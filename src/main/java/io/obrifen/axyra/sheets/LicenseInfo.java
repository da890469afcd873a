package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.internal.Json;

import java.util.List;
import java.util.Map;

/**
 * Snapshot of the engine's license state, returned by {@link License#status()}.
 *
 * @param state     the license status; an unknown or missing label reads as {@code UNLICENSED}.
 * @param edition   the edition identifier, or {@code null} when absent.
 * @param licensee  the licensee name, or {@code null} when absent.
 * @param features  the granted feature set ({@code "*"} = every feature); empty when absent.
 * @param expiresAt the expiration value, or {@code null} when absent.
 */
public record LicenseInfo(
    LicenseStatus state,
    String edition,
    String licensee,
    List<String> features,
    Long expiresAt
) {

  /** Whether {@code feature} is granted — {@code "*"} in {@link #features()} grants everything. */
  public boolean hasFeature(String feature) {
    // A null list grants nothing, and "*" anywhere in the list grants every feature.
    return features != null && (features.contains("*") || features.contains(feature));
  }

  /** {@code true} for the {@code LICENSED} and {@code GRACE} states. */
  public boolean isLicensed() {
    return state == LicenseStatus.LICENSED || state == LicenseStatus.GRACE;
  }

  /** Decode the engine's {@code nativeLicenseStatus} JSON. */
  @SuppressWarnings("unchecked")
  static LicenseInfo fromJson(String json) {
    Map<String, Object> m = Json.decode(json, "license status");
    LicenseStatus state = LicenseStatus.fromLabel((String) m.get("state"));
    // A non-string value here throws ClassCastException.
    String edition = (String) m.get("edition");
    String licensee = (String) m.get("licensee");
    Object rawFeatures = m.get("features");
    // The cast does not check the element types, and a non-list value becomes an empty list.
    List<String> features = rawFeatures instanceof List<?> l
        ? (List<String>) l
        : List.of();
    Object rawExpires = m.get("expiresAt");
    // Any JSON number is truncated to long; a missing or non-numeric value becomes null.
    Long expiresAt = rawExpires instanceof Number n ? n.longValue() : null;
    return new LicenseInfo(state, edition, licensee, features, expiresAt);
  }
}
