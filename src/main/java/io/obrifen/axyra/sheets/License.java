package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.internal.AxyraNative;

/**
 * Product-licensing read API for Axyra-Sheets. Both methods are synchronous reads of the
 * license state reported by the native engine.
 */
public final class License {

  static {
    // Loads the native library before any method runs; if loading fails, class initialisation
    // fails.
    AxyraNative.load();
  }

  private License() {}

  /**
   * Report the current license state, decoded from the engine's license status.
   */
  public static LicenseInfo status() {
    return LicenseInfo.fromJson(AxyraNative.nativeLicenseStatus());
  }

  /**
   * {@code true} when the engine reports the given feature as allowed.
   */
  public static boolean isFeatureEnabled(String feature) {
    // Asks the engine directly instead of consulting LicenseInfo.hasFeature.
    return AxyraNative.nativeFeatureAllowed(feature);
  }
}
