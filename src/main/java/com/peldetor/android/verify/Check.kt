package com.peldetor.android.verify

/** Result of one verification check. */
data class Check(val label: String, val verdict: Verdict, val reason: String)
