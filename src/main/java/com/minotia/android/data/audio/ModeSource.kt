package com.minotia.android.data.audio

/** Why a mode read answered what it answered. */
enum class ModeSource { STORED, NEVER_SET, UNREADABLE, UNRECOGNISED }
