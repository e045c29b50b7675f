package com.peldetor.android.crypto

/**
 * Why the client refused a derivation offer. Carried on
 * [PqcDerivationException].
 */
enum class DerivationRejection {
    /** Exit did not offer PQC, and [requirePqc][Pqc.resolveDerivation] was set. */
    NOT_OFFERED,

    /** Exit offered v1 while v2 is required. */
    DOWNGRADED,

    /** Exit offered a derivation version this client does not implement. */
    UNKNOWN_VERSION,

    /** The response carries PQ fields without a PQ exchange. */
    CONTRADICTORY_OFFER,

    /** A PQ exchange was offered with a missing field. */
    PARTIAL_OFFER,
}
