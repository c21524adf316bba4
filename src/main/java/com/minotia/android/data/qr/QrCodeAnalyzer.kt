package com.minotia.android.data.qr

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * CameraX [ImageAnalysis.Analyzer] that pulls the QR payload out of a frame's luma plane with ZXing
 * core and hands it to [onDecoded] for every frame that decodes.
 *
 * All exceptions are caught and logged so one bad frame can never crash the preview. [onDecoded] may
 * fire more than once for the same QR if it stays in view.
 */
class QrCodeAnalyzer(private val onDecoded: (String) -> Unit) : ImageAnalysis.Analyzer {

    /**
     * Hints are set once and limited to QR_CODE so each frame skips every other barcode format;
     * the reader is reused across frames.
     */
    private val reader: MultiFormatReader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    override fun analyze(image: ImageProxy) {
        try {
            val value = decode(image)
            if (value != null) {
                onDecoded(value)
            }
        } catch (e: Exception) {
            // A frame we can't decode must never crash the preview.
            Log.v(TAG, "frame not decodable", e)
        } finally {
            // Closing in finally covers every path, including early null returns and exceptions;
            // CameraX delivers no further frames to the analyzer until this image is closed.
            image.close()
        }
    }

    /**
     * Returns the decoded QR text for [image], or `null` if no QR code was found in this frame, or if
     * the Y-plane layout is unusual (see below).
     *
     * Only the first (luma) plane is read, which is all ZXing needs to decode a QR code. ZXing reads
     * it as a single contiguous block, so the row padding from the plane's rowStride is stripped in
     * front of the decode - see [YuvLuminance].
     */
    private fun decode(image: ImageProxy): String? {
        val plane = image.planes.firstOrNull() ?: return null
        // The luma plane is expected to be packed bytes (pixelStride == 1); any other layout is
        // dropped rather than mis-decoded. The frame is still closed in analyze()'s finally block.
        if (plane.pixelStride != 1) {
            Log.w(TAG, "unexpected Y pixelStride ${plane.pixelStride}, skipping frame")
            return null
        }

        val buffer = plane.buffer
        // get() reads from the buffer's current position and advances it, so only the bytes still
        // remaining are copied.
        val luma = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val rows = YuvLuminance.packRows(luma, plane.rowStride, image.width, image.height)

        // The crop covers the whole frame; false means no horizontal mirroring.
        val source = PlanarYUVLuminanceSource(
            rows, image.width, image.height,
            0, 0, image.width, image.height,
            false
        )
        return try {
            // decodeWithState keeps the QR-only hints set at construction.
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: NotFoundException) {
            null // no QR in this frame - the common case
        } finally {
            // Runs after every attempt, found or not, so reader state never carries over to the
            // next frame.
            reader.reset()
        }
    }

    private companion object {
        const val TAG = "QrCodeAnalyzer"
    }
}
