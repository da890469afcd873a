package io.obrifen.axyra.sheets;

import java.util.Locale;

/** The engine's license status. */
public enum LicenseStatus {
  /** No valid license. */
  UNLICENSED,
  /** An evaluation license. */
  EVALUATION,
  /** A licensed install. */
  LICENSED,
  /** A licensed install inside its grace period. */
  GRACE;

  /** Parse the engine's {@code state} wire label (case-insensitive); unknown → {@link #UNLICENSED}. */
  public static LicenseStatus fromLabel(String label) {
    if (label == null) return UNLICENSED;
    try {
      // Trimming and Locale.ROOT mean a label like " licensed " maps to LICENSED under any default
      // locale.
      return LicenseStatus.valueOf(label.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return UNLICENSED;
    }
  }
}
