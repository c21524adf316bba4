@file:JvmName("KmsRepositoryKt")

package com.minotia.android.data.repository

import java.util.concurrent.CancellationException

/**
 * The encryption policy a deployment must answer. A lookup that produced no `encrypted` field is
 * a failed lookup, never a policy: defaulting a missing answer to `false` would silently run a
 * call in plaintext when the server may have asked for the opposite.
 */
internal fun encryptionPolicyOrRefuse(encrypted: Boolean?): Boolean =
  encrypted ?: throw KmsException("the key management service did not say whether this group is encrypted")

/**
 * Run a KMS protocol call and fold every failure into one human message. Cancellation is passed
 * through unchanged.
 */
internal inline fun <T> kmsCall(failure: String, block: () -> T): T = try {
  // Inline, so the block may call suspend API functions within the caller's coroutine.
  block()
} catch (error: CancellationException) {
  throw error
} catch (error: Exception) {
  // The underlying failure is kept as the cause.
  throw KmsException(failure, error)
}
