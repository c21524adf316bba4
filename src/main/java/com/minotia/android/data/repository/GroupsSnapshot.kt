/*
 * Pairs a group list with an unreadable count that defaults to zero.
 */
package com.minotia.android.data.repository

import com.minotia.android.data.model.Group

data class GroupsSnapshot(
    val groups: List<Group>,
    val unreadable: Int = 0,
)
