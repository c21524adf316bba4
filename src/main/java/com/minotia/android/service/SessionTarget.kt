/*
 * Names the group and user a session is for.
 */
package com.minotia.android.service

/**
 * Reducer commands apply only when both fields equal the current target.
 */
data class SessionTarget(
    val groupId: String,
    val userId: String,
)
