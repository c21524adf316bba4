package com.minotia.android.data.messages

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * DataStore allows one instance per file in a process, so this delegate stays top-level and
 * shared.
 */
private val Context.messagesDataStore: DataStore<Preferences> by preferencesDataStore(name = "messages")

/** Direct-message peers remembered on this device. */
class RememberedConversations(private val context: Context) {
    private val key = stringSetPreferencesKey("remembered_direct_user_ids")

    /** The user ids of peers previously messaged directly. */
    suspend fun all(): List<String> =
        context.messagesDataStore.data.first()[key].orEmpty().toList()

    /** Remembers [userId] as a direct-message peer. Blank ids are ignored; re-remembering is a no-op. */
    suspend fun remember(userId: String) {
        // Trimming makes padded and bare ids one entry.
        val trimmed = userId.trim()
        if (trimmed.isEmpty()) return
        context.messagesDataStore.edit { it[key] = it[key].orEmpty() + trimmed }
    }

    /** Forgets [userId]. */
    suspend fun forget(userId: String) {
        // Trimmed like remember, so an id with surrounding spaces still removes its stored entry.
        context.messagesDataStore.edit { it[key] = it[key].orEmpty() - userId.trim() }
    }
}
