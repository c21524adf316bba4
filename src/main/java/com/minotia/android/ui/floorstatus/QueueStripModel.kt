package com.minotia.android.ui.floorstatus

import com.minotia.android.data.model.FloorSpeaker

/** State describing the floor-queue strip. */
data class QueueStripModel(val queue: List<FloorSpeaker>, val myUserId: String?)
