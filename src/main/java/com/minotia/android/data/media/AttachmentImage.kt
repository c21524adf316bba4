package com.minotia.android.data.media

import android.graphics.Bitmap

import com.minotia.android.text.UiText

/**
 * A decoded attachment preview, or why one is unavailable. The bitmap is what
 * the UI paints.
 */
sealed interface AttachmentImage {
    data class Loaded(val bitmap: Bitmap) : AttachmentImage

    /**
     * message is shown to the user. detail is raw error text and may be null.
     */
    data class Failed(val message: UiText, val detail: String?) : AttachmentImage
}
