package com.minotia.android.ui.scaffold

/**
 * The two broadcast flavours. They are not interchangeable: an SOS can only be stood down by the
 * control room.
 */
enum class IncidentKind { GROUP_EMERGENCY, SOS }
