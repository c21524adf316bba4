package com.minotia.android.data.locale

/** The direction text reads. */
enum class TextDirection { LTR, RTL }
