package io.obrifen.axyra.sheets.content;

/**
 * The workbook's write-protection state: whether a password is set and whether the
 * recommended-read-only flag is on. The {@code readOnlyRecommended} flag only asks users to open
 * read-only and is not itself enforced.
 *
 * @param readOnlyRecommended whether the read-only-recommended flag is set
 * @param userName            the user name associated with the protection
 * @param hasPassword         whether a modify-password protects the workbook
 */
public record WriteProtection(boolean readOnlyRecommended, String userName, boolean hasPassword) {}
