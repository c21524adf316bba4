@file:JvmName("GroupKt")

package com.minotia.android.data.model

/**
 * Chip label for the group-type badge: the backend's snake_case type, spaces,
 * each word capitalized ("standard" → "Standard", "emergency_channel" →
 * "Emergency Channel"). Falls back to the raw type when nothing is left.
 */
val Group.displayType: String
    get() = type.split('_')
        .filter { it.isNotEmpty() }
        .joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase() }
        }
        .ifEmpty { type }
