package com.minotia.android.data.audio

/** ITU-T G.114 interactive-speech delay verdict for a [LatencyBudget]. */
enum class LatencyGrade { GOOD, ACCEPTABLE, TOO_SLOW }
