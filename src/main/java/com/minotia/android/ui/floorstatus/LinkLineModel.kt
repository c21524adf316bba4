package com.minotia.android.ui.floorstatus

import com.minotia.android.ui.scaffold.LinkHealth

/** Link health and optional codec shown on the link line. */
data class LinkLineModel(val link: LinkHealth, val codec: String?)
