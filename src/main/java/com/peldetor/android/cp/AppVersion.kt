/*
 * Compares app version strings by their dot-separated numeric release, ignoring any "-" or "+"
 * suffix such as build metadata.
 */
package com.peldetor.android.cp

object AppVersion {
    /**
     * True only when [latest] is strictly newer than [current]. Missing parts count as 0, so
     * "1.2" equals "1.2.0"; null, blank or unparseable input gives false.
     * Example: "0.2.0" is newer than "0.1.0+1226.gae6d3a1-debug".
     */
    fun isNewer(latest: String?, current: String): Boolean {
        fun release(v: String?): List<Int>? {
            val parts = v?.substringBefore('+')?.substringBefore('-')?.split('.') ?: return null
            return parts.map { it.toIntOrNull() ?: return null }
        }
        val l = release(latest) ?: return false
        val c = release(current) ?: return false
        for (i in 0 until maxOf(l.size, c.size)) {
            val a = l.getOrElse(i) { 0 }
            val b = c.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }
}
