package com.minotia.android.data.repository

import com.google.gson.annotations.SerializedName
import com.minotia.android.data.network.ApiClientFactory
import java.util.concurrent.CancellationException
import retrofit2.http.GET
import retrofit2.http.Path

/** Fetches the set of online members of a group. */
class PresenceRepository(apiClientFactory: ApiClientFactory) {

    private val api = apiClientFactory.floorControl.create(PresenceApi::class.java)

    /** The online member ids, or null when the GET fails or the reply is for another group. */
    suspend fun online(groupId: String): Set<String>? = try {
        val reply = api.presence(groupId)
        // A reply naming a different group is discarded, but a reply with no group_id is accepted.
        if (reply.groupId != null && reply.groupId != groupId) null
        else reply.online?.toSet()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a null result.
        throw e
    } catch (e: Exception) {
        // Any other failure, network or parsing, reads as "unknown" rather than an empty set.
        null
    }

    /** Floor presence endpoint. */
    private interface PresenceApi {
        @GET("floor/presence/{groupId}")
        suspend fun presence(@Path("groupId") groupId: String): PresenceBody
    }

    private data class PresenceBody(
        @SerializedName("group_id") val groupId: String?,
        @SerializedName("online") val online: List<String>?,
    )

    companion object {
        /** Presence poll interval. */
        const val POLL_MILLIS = 10_000L
    }
}
