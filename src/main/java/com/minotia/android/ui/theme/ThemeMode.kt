/*
 * Lists three theme modes; fromStoredValue matches trimmed names case-insensitively, else NIGHT,
 * including null.
 */
package com.minotia.android.ui.theme

enum class ThemeMode {
    DAY,
    NIGHT,
    SYSTEM,
    ;

    companion object {
        val DEFAULT = NIGHT

        fun fromStoredValue(value: String?): ThemeMode = entries.firstOrNull {
            it.name.equals(value?.trim(), ignoreCase = true)
        } ?: DEFAULT
    }
}
