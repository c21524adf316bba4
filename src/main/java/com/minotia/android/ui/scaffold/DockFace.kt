package com.minotia.android.ui.scaffold

/** What the dock shows: the giant talk button, the mini radio, or nothing. */
enum class DockFace { GIANT_PTT, MINI_RADIO, NONE }
