package com.minotia.android.data.audio

import com.minotia.android.text.UiText

/** The chosen encoder, and why Opus is unavailable when it is. */
data class EncoderSelection(val encoder: AudioEncoder, val opusUnavailableReason: UiText?)
