package com.minotia.android.data.qr

/**
 * Repacks the Y (luma) plane of a YUV_420_888 frame into a flat width*height array, stripping the
 * per-row padding that the plane's rowStride introduces between rows.
 *
 * ZXing's luminance source reads its buffer as a single contiguous block and assumes tight rows, so a
 * padded rowStride would put every row after the first out of step by its padding. The fast path
 * returns the input unchanged when there is no padding.
 *
 * This is pure array work, kept apart from the Android camera API in
 * [com.minotia.android.data.qr.QrCodeAnalyzer]. It never mutates the caller's array, so a hit - where the
 * same array is returned - aliases [yPlane]; any caller that needs a buffer it may mutate must copy
 * the result.
 */
object YuvLuminance {
    /**
     * Packs [yPlane] into [width]*[height] bytes. [rowStride] is how many bytes separate the starts of
     * consecutive rows in [yPlane] and must be >= [width] (padding is optional). The returned array has
     * length `width * height`; a caller's array is returned as-is only when it is already tight (no
     * padding and the exact expected size).
     */
    fun packRows(yPlane: ByteArray, rowStride: Int, width: Int, height: Int): ByteArray {
        require(width > 0 && height > 0) { "frame must not be empty ($width x $height)" }
        require(rowStride >= width) { "rowStride ($rowStride) must be >= width ($width)" }

        // A tight plane of the exact size is returned as the same array, without a copy.
        if (rowStride == width && yPlane.size == width * height) return yPlane

        val packed = ByteArray(width * height)
        for (row in 0 until height) {
            val src = row * rowStride
            // Rows past the end of a short plane stay zero-filled.
            if (src >= yPlane.size) break
            // The last row may lack trailing padding, so the copy is clipped to the bytes left.
            // Example: width 640, rowStride 672 means row 2 reads from offset 1344.
            System.arraycopy(yPlane, src, packed, row * width, minOf(width, yPlane.size - src))
        }
        return packed
    }
}
