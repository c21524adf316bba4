package com.minotia.android.data.repository

import com.google.gson.JsonArray
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Group management access for this client: group and member discovery ([GroupRepository]).
 *
 * Returns raw JSON arrays rather than typed models, so the repositories distinguish "the request
 * failed" (the call throws) from "there is genuinely nothing" (an empty array), and the parsing
 * lives in plain functions.
 */
internal interface GroupManagementApi {
    /**
     * Retrofit URL-encodes the path value, so an id containing a slash stays a single path
     * segment.
     */
    @GET("users/{user_id}/groups")
    suspend fun getGroupsForUser(@Path("user_id") userId: String): JsonArray

    @GET("groups/{mc_group_id}/members")
    suspend fun getMembers(@Path("mc_group_id") groupId: String): JsonArray
}
