/*
 * Pairs a post-quantum Check with an optional strict-failure message.
 */
package com.peldetor.android.verify

data class PqcProof(val check: Check, val strictFailure: String?)
