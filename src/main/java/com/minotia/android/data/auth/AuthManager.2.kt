package com.minotia.android.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences DataStore holding the persisted auth state. */
private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_state")
