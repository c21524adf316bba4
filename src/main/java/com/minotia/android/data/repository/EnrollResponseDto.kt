package com.minotia.android.data.repository

import com.google.gson.annotations.SerializedName

/**
 * Wire shape of the `POST devices/enroll` response.
 *
 * Internal to the data layer. [DeviceEnrollmentRepository] maps it to
 * [DeviceCredentials] before anything else sees it.
 *
 * @property deviceUsername SIP-register username.
 * @property password SIP-register secret.
 * @property userId Opaque user identifier.
 * @property domain SIP domain.
 */
internal data class EnrollResponseDto(
    @SerializedName("device_username")
    val deviceUsername: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("domain")
    val domain: String,
)
