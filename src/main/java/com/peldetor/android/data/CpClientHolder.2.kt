/*
 * Decides from a thrown error alone whether a failed connect attempt may still have left the
 * control plane provisioned.
 */
package com.peldetor.android.data

import com.peldetor.android.cp.CpApiException

// connectFailureMayHaveProvisioned: could the control plane have provisioned
// this device even though the connect attempt failed on our side?
//
// A CpApiException with a 4xx status is a definite refusal, so nothing was
// provisioned. A status of 0, a 5xx status, or any other throwable (no HTTP
// response at all) is ambiguous and is treated as possibly-provisioned.
internal fun connectFailureMayHaveProvisioned(t: Throwable): Boolean {
    // Every status from 1 to 499 counts as a refusal, so 404 gives false, while 503 or 0 gives
    // true.
    return when (t) {
        is CpApiException -> t.httpStatus == 0 || t.httpStatus >= 500
        else -> true  // no HTTP response at all, so the CP state is unknown
    }
}
