package com.minotia.android.ui.member

/**
 * The two-way call action for a member. [onCall] raises the two-way call request, with an optional
 * [notice]. [onVideoCall] raises a two-way video request; it is null when video is not offered.
 */
data class TwoWayCallAction(
    val onCall: () -> Unit,
    val notice: String = "",
    val onVideoCall: (() -> Unit)? = null,
)
