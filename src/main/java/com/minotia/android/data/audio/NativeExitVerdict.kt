package com.minotia.android.data.audio

/** Coarse verdict used only by the native-quarantine state machine. */
internal enum class NativeExitVerdict { CLEAN, CRASHED_NATIVE, KILLED_BY_SYSTEM, CRASHED_MANAGED, UNKNOWN }
