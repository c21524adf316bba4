package com.minotia.android.data.video

import com.minotia.android.data.crypto.GmkStore
import com.minotia.android.data.repository.KmsMaterial
import com.minotia.android.data.repository.KmsRepository

/**
 * Collects this device's group media key (GMK) for a video room from the KMS and holds
 * it in a [GmkStore].
 */
class VideoGroupKeySource(private val kmsRepository: KmsRepository) {

  private val keys = GmkStore()

  /** The current GMK, or null before [collect] completes. */
  val gmk: ByteArray? get() = keys.gmk

  /** The current `gmk_id`, or null before [collect]. */
  val gmkId: ByteArray? get() = keys.gmkId

  /** True once a GMK is installed. */
  val isReady: Boolean get() = keys.gmk != null

  /**
   * Provisions the KMS identity, fetches *roomId*'s GMK, and installs it into the
   * keystore. A no-op once [isReady].
   */
  suspend fun collect(roomId: String, mcServiceId: String) {
    // Once a key is installed, later calls return here even for a different roomId or mcServiceId,
    // keeping that GMK until [release].
    if (isReady) return
    // Provisioning runs before the group key fetch; if either throws, install is never reached and
    // isReady stays false.
    val material: KmsMaterial = kmsRepository.provision()
    keys.install(
      kmsRepository.fetchGroupKey(roomId),
      mcServiceId,
      material.identity,
      material.rsk,
      material.kmsPublicKey,
      material.kmsIdentity,
      material.kpak,
      material.params,
    )
  }

  /** Tear the installed keys down; a later [collect] re-provisions. */
  fun release() {
    keys.release()
  }
}
