package com.minotia.android.ui.scaffold

/**
 * Who may stand down an emergency.
 */
enum class StandDownAudience {
    /** The emergency's initiator or a control-room principal. */
    INITIATOR_OR_CONTROL_ROOM,

    /** Only a control-room principal. */
    CONTROL_ROOM_ONLY,
}
