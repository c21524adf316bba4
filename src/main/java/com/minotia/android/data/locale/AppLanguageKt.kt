@file:JvmName("AppLanguageKt")

package com.minotia.android.data.locale

/** The default language, and the fallback for anything unrecognised. */
val DEFAULT_APP_LANGUAGE: AppLanguage = AppLanguage.ARABIC

/**
 * Resolves the effective language from a comma-separated list of language tags. Only the primary
 * language subtag is compared; the first recognised tag wins, otherwise the default is returned.
 */
fun appLanguageFromTags(tags: String?): AppLanguage {
    // Null, empty or whitespace-only input yields the default.
    if (tags.isNullOrBlank()) return DEFAULT_APP_LANGUAGE
    return tags.split(',')
        .asSequence()
        .map { it.trim().substringBefore('-').substringBefore('_').lowercase() }
        .firstNotNullOfOrNull { tag -> AppLanguage.entries.firstOrNull { it.tag == tag } }
        ?: DEFAULT_APP_LANGUAGE
}
