package com.minotia.android.data.repository

import com.minotia.android.data.auth.userIdFromAccessToken
import com.minotia.android.data.network.ApiClientFactory
import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Location reporting, group rosters and geofences.
 */
class LocationRepository(
    apiClientFactory: ApiClientFactory,
    private val authRepository: AuthRepository,
) {
    /**
     * Every call below goes through the location client from the factory, not the other API
     * clients.
     */
    private val api = apiClientFactory.location.create(LocationApi::class.java)

    /** Reports our own position; returns false when no user id is known. */
    suspend fun reportMyLocation(latitude: Double, longitude: Double): Boolean {
        val userId = myUserId() ?: return false
        // A failed request throws to the caller here. Only a missing user id turns into false.
        api.updateLocation(userId, LocationBody(latitude, longitude))
        return true
    }

    /** The member list of a group; a 403 maps to [RosterResult.NotPermitted]. */
    suspend fun groupRoster(groupId: String): RosterResult = try {
        RosterResult.Loaded(api.groupRoster(groupId).map { it.toModel() })
    } catch (error: HttpException) {
        // Only 403 is treated specially. Any other HTTP status becomes Failed with the status
        // message from Retrofit.
        if (error.code() == HTTP_FORBIDDEN) RosterResult.NotPermitted else RosterResult.Failed(error.message())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        RosterResult.Failed(error.message)
    }

    /** Another member's last reported position, or null for a blank id or on any failure. */
    suspend fun memberLocation(userId: String): MemberLocation? {
        if (userId.isBlank()) return null
        return runCatching { api.location(userId).toModel() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
    }

    /** Our own last reported position, or null when no user id is known or on any failure. */
    suspend fun myLocation(): MemberLocation? {
        val userId = myUserId() ?: return null
        return runCatching { api.location(userId).toModel() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
    }

    /**
     * Any failure gives an empty list, which looks the same as having no fences. Malformed fences
     * are dropped one by one.
     */
    suspend fun geoFences(): List<GeoFence> = runCatching {
        api.geoFences().mapNotNull { it.toModel() }
    }.onFailure { if (it is CancellationException) throw it }.getOrElse { emptyList() }

    /**
     * Null when there is no current token info or no access token.
     */
    private suspend fun myUserId(): String? {
        val token = authRepository.currentTokenInfo()?.accessToken ?: return null
        return userIdFromAccessToken(token)
    }

    private companion object {
        const val HTTP_FORBIDDEN = 403
    }
}
