package com.minotia.android.data.repository

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit service for the Device Registry's enrolment endpoint.
 *
 * `internal`: only [DeviceEnrollmentRepository] drives it.
 */
internal interface DeviceRegistryApi {
    /**
     * Enrols this device with an activation code.
     *
     * @param body The activation code the operator entered.
     * @return The issued SIP-register credential
     *   ([EnrollResponseDto]).
     */
    @POST("devices/enroll")
    suspend fun enroll(@Body body: EnrollBody): EnrollResponseDto
}
