@file:JvmName("GroupRepositoryKt")

package com.minotia.android.data.repository

import com.google.gson.JsonArray

/**
 * Parses the group-management `GET /groups/{mc_group_id}/members` response. Rows that are not
 * objects or have a blank/missing `user_id` are dropped; a missing `role` defaults to empty rather
 * than dropping the row. `functional_alias_name` is surfaced as [GroupMember.displayName] when
 * present and non-blank — absence, a `null` value, or a whitespace-only value all map to `null`.
 * Duplicate `user_id`s keep only the first row.
 */
fun parseGroupMembers(array: JsonArray): List<GroupMember> =
    array.mapNotNull { element ->
        val obj = element.takeIf { it.isJsonObject }?.asJsonObject
            ?: return@mapNotNull null
        // The id is trimmed, so padded and unpadded copies of one id collapse in the distinctBy
        // below. A whitespace-only id drops the row.
        val userId = obj["user_id"]?.takeUnless { it.isJsonNull }?.asString?.trim()?.ifEmpty { null }
            ?: return@mapNotNull null
        // Unlike the id, role is not trimmed.
        val role = obj["role"]?.takeUnless { it.isJsonNull }?.asString ?: ""
        val displayName = obj["functional_alias_name"]?.takeUnless { it.isJsonNull }?.asString
            ?.trim()?.takeIf(String::isNotEmpty)
        GroupMember(userId = userId, role = role, displayName = displayName)
    }.distinctBy { it.userId }
