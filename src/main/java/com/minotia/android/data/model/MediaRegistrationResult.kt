/*
 * Result of parsing media registration: Registered holds a validated MediaRegistration, Rejected
 * holds a user-facing message.
 */
package com.minotia.android.data.model

import com.minotia.android.text.UiText

/** Результат разбора данных регистрации медиа-сессии. */
sealed interface MediaRegistrationResult {
    data class Registered(val registration: MediaRegistration) : MediaRegistrationResult
    data class Rejected(val message: UiText) : MediaRegistrationResult
}
