/*
 * Whether the probe got a reply, got none, or couldn't run.
 */
package com.peldetor.android.verify

enum class ProbeOutcome { ANSWERED, NO_ANSWER, UNOBSERVABLE }
