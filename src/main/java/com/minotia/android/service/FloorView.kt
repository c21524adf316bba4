package com.minotia.android.service

import com.minotia.android.data.model.FloorEmergency
import com.minotia.android.data.model.FloorSpeaker

/** Floor state as shown: the current speaker, the waiting queue and any emergency. */
data class FloorView(
    val currentSpeaker: FloorSpeaker? = null,
    val queue: List<FloorSpeaker> = emptyList(),
    val emergency: FloorEmergency? = null,
)
