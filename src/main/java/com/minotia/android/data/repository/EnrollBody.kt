package com.minotia.android.data.repository

import com.google.gson.annotations.SerializedName

/**
 * Request body of `POST devices/enroll`.
 *
 * Internal to the data layer.
 *
 * @property activationCode Organization-issued enrolment code.
 */
internal data class EnrollBody(
    @SerializedName("activation_code")
    val activationCode: String,
)
