/*
 * Levels a Check can carry; PqcProofs only produces PASS and INCONCLUSIVE.
 */
package com.peldetor.android.verify

enum class Verdict { PASS, FAIL, INCONCLUSIVE }
