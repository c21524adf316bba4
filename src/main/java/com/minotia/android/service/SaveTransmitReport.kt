/*
 * Saves a snapshot of the service's current diagnostics through TransmitReporter and returns the
 * String that TransmitReporter.save produces.
 */
package com.minotia.android.service

import com.minotia.android.diagnostics.TransmitReporter

/**
 * Diagnostics are read once per call, so the saved report reflects their value at the moment of
 * calling.
 */
suspend fun PttSessionService.saveTransmitReport(): String = TransmitReporter
    .save(this, _diagnostics.value)
