/*
 * Retrofit declarations for the key management service: two bodiless POSTs return the certificate
 * and the provisioned key, and two GETs return one group's key or policy by id.
 */
package com.minotia.android.data.repository

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

internal interface KmsApi {
    @POST("keymanagement/identity/v1/init")
    suspend fun certificate(): KmsCertificateResponse

    @POST("keymanagement/identity/v1/keyprov")
    suspend fun provision(): KeyProvisionResponse

    @GET("kms/v1/groups/{group_id}/gmk")
    suspend fun groupKey(@Path("group_id") groupId: String): GroupKeyResponse

    @GET("kms/v1/groups/{group_id}/policy")
    suspend fun policy(@Path("group_id") groupId: String): PolicyResponse
}
