package com.minotia.android.service

/** Exports the persistent session trace. */
internal class ExportSessionLogCommand(private val service: PttSessionService) {

    /**
     * Suspends until the binder returns the exported trace as a string.
     */
    suspend fun execute(): String = service.binder.exportSessionLog()
}
