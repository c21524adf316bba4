/*
 * Rejects a repeated packet index by keeping the highest index seen and a bitmap of indices just
 * below it; indices at least size behind the highest are also rejected.
 */
package com.minotia.android.data.crypto

/** Sliding-window replay protection over packet indices. */
class ReplayWindow(private val size: Int = 64) {

    private var highest = -1L
    private var bitmap = 0L

    fun checkAndUpdate(index: Long): Boolean {
        if (index > highest) {
            val shift = index - highest
            // Bit i marks index highest minus i; for example, with highest 10, index 12 shifts the
            // bitmap by 2 and sets bit 0 for 12.
            bitmap = if (shift < size) (bitmap shl shift.toInt()) or 1L else 1L
            highest = index
            return true
        }
        val offset = highest - index
        if (offset >= size) return false
        val mask = 1L shl offset.toInt()
        if (bitmap and mask != 0L) return false
        bitmap = bitmap or mask
        return true
    }
}
