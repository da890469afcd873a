package io.obrifen.axyra.sheets;

/**
 * Metadata and verification status of a digital signature; {@link #status} reports whether the
 * signature verifies.
 */
public record SignatureInfo(
        /** Signer name. */
        String signerName,
        /** Signature algorithm. */
        String algorithm,
        /** Signing time. */
        String signedAt,
        /** Verification status. */
        SignatureInfo.Status status,
        /** Further detail on the status. */
        String detail) {

    /**
     * UNSUPPORTED means the check could not be performed. INVALID means the check ran and failed.
     */
    public enum Status {
        /** The signature verifies. */
        VALID,
        /** The signature does not verify. */
        INVALID,
        /** The signature cannot be verified. */
        UNSUPPORTED
    }
}
