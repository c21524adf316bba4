package com.minotia.android.service

/**
 * What the attachment predicate decided, and therefore what the call panel may put on the screen.
 */
sealed interface AttachmentView {
    data object Attached : AttachmentView

    /** Still waiting, with the current stall identified. */
    data class Diagnosing(val stall: AttachmentStall) : AttachmentView

    /** The wait was given up at the given stall. */
    data class GaveUp(val stall: AttachmentStall) : AttachmentView

    /**
     * Unlike Diagnosing and GaveUp, neither Waiting nor Attached carries a stall.
     */
    data object Waiting : AttachmentView
}
