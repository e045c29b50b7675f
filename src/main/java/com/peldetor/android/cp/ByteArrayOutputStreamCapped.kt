/*
 * Buffers bytes from array writes up to cap and silently drops anything past it.
 */
package com.peldetor.android.cp

import java.io.ByteArrayOutputStream

internal class ByteArrayOutputStreamCapped(private val cap: Int) :
    ByteArrayOutputStream() {
    override fun write(b: ByteArray, off: Int, len: Int) {
        // Example: cap 10, count 8, len 5 keeps 2 bytes.
        val remaining = cap - count
        if (remaining <= 0) return
        super.write(b, off, minOf(len, remaining))
    }
}
