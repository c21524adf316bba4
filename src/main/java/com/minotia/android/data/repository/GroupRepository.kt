package com.minotia.android.data.repository

import com.minotia.android.data.auth.userIdFromAccessToken
import com.minotia.android.data.network.ApiClientFactory
import java.util.concurrent.CancellationException

/**
 * The signed-in user's groups and group members, sourced from group management:
 * `GET /users/{user_id}/groups`, with the user id taken from the access token.
 *
 * [myGroups] throws when group management is unreachable, and reports [GroupsSnapshot.skipped]
 * (malformed rows) so callers can work with the readable set.
 */
class GroupRepository(apiClientFactory: ApiClientFactory, private val authRepository: AuthRepository) {
    private val api = apiClientFactory.groupManagement.create(GroupManagementApi::class.java)

    /**
     * Best-effort members of a group. Any failure — the group-management host being unreachable,
     * a malformed response — degrades to an empty list rather than throwing.
     */
    suspend fun members(groupId: String): List<GroupMember> =
        runCatching { parseGroupMembers(api.getMembers(groupId)) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())

    /**
     * The group's members, as a sum type the UI reads directly — [MembersResult.Loaded] vs
     * [MembersResult.Failed]. Unlike [members], a failure reaches the caller rather than being
     * swallowed into an empty-looking list indistinguishable from a real empty group.
     * [CancellationException] is rethrown, not folded into [MembersResult.Failed].
     */
    suspend fun memberList(groupId: String): MembersResult = try {
        MembersResult.Loaded(parseGroupMembers(api.getMembers(groupId)))
    } catch (e: CancellationException) {
        // This must stay before the Exception catch. CancellationException is itself an Exception
        // and would otherwise be reported as Failed instead of cancelling the coroutine.
        throw e
    } catch (e: Exception) {
        // Only the exception's class name is kept, for example "SocketTimeoutException".
        MembersResult.Failed(e.javaClass.simpleName)
    }

    suspend fun myGroups(): GroupsSnapshot {
        // With no session or no access token, this throws NotSignedIn before any request is sent.
        val userId = authRepository.currentTokenInfo()?.accessToken?.let(::userIdFromAccessToken)
            ?: throw NotSignedIn()
        // Bad rows are counted, not thrown, so only the request itself makes this throw.
        return GroupsParser.parse(api.getGroupsForUser(userId))
    }
}
