package com.minotia.android.service

import android.app.Application
import android.os.Build
import java.io.File

/**
 * Tells which of the app's processes the code is running in: the main process or
 * the one whose name ends in [AUDIO_SUFFIX].
 */
object CurrentProcess {

  const val AUDIO_SUFFIX = ":audio"

  /** The process name cannot change for the life of a process, so it is read once. */
  @Volatile
  private var cached: String? = null

  /** `/proc/self/cmdline` holds the process name terminated by NUL. */
  private fun readFromProc(): String? =
    runCatching { File("/proc/self/cmdline").readText().trim().trimEnd('\u0000') }
      .getOrNull()
      ?.takeIf { it.isNotBlank() }

  /**
   * A null result is never cached, so every call resolves again until a name is found. Concurrent
   * first calls only repeat the same read.
   */
  fun name(application: Application): String? = cached ?: resolve(application).also { cached = it }

  private fun resolve(application: Application): String? {
    // Application.getProcessName is only available from API 28; older releases go straight to
    // /proc.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Falls through to /proc when the call fails or yields nothing.
      runCatching { Application.getProcessName() }.getOrNull()?.let { return it }
    }
    return readFromProc()
  }

  /** An unknown process name counts as the main process. */
  fun isMain(application: Application): Boolean = name(application)?.endsWith(AUDIO_SUFFIX) != true

  /**
   * An unknown name is not audio, so isAudio and isMain always return opposite answers.
   */
  fun isAudio(application: Application): Boolean = name(application)?.endsWith(AUDIO_SUFFIX) == true

  /** Short process label for log tags. */
  fun label(application: Application): String = if (isAudio(application)) "audio" else "main"
}
