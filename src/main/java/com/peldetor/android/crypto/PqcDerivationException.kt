package com.peldetor.android.crypto

/**
 * A PQC failure caused by refusing a derivation offer; [rejection] says why.
 */
class PqcDerivationException(
    val rejection: DerivationRejection,
    message: String,
) : PqcException(message)
