/*
 * Immutable holder of SAKKE parameters, points, identity and key period, whose KMS identity is
 * recomputed on every read rather than stored.
 */
package com.minotia.android.data.repository

import com.minotia.android.data.crypto.EcPoint
import com.minotia.android.data.crypto.Kdf
import com.minotia.android.data.crypto.SakkeParameters
import com.minotia.android.data.crypto.SakkePoint
import java.math.BigInteger

/**
 * SAKKE key material obtained from the KMS.
 */
data class KmsMaterial(
    val kmsUri: String,
    val params: SakkeParameters,
    val kpak: EcPoint,
    val kmsPublicKey: SakkePoint,
    val keyPeriod: Int,
    val identity: BigInteger,
    val rsk: SakkePoint,
) {
    /**
     * Passing kmsUri as both arguments derives this identity from the KMS URI and key period
     * alone.
     */
    val kmsIdentity: ByteArray get() = Kdf.deriveUid(kmsUri, kmsUri, keyPeriod)
}
