package com.minotia.android.ui.scaffold

/**
 * The three faces of a call on the dock slot.
 */
internal enum class CallFace { INCOMING, OUTGOING, ACTIVE }
