package com.minotia.android.data.video

/** A resolved ICE (STUN/TURN) server. */
data class VideoIceServer(
  val urls: List<String>,
  val username: String?,
  val credential: String?,
)
