package com.minotia.android.data.locale

/** The two languages the app ships. */
enum class AppLanguage(val tag: String, val direction: TextDirection) {
    /**
     * Tags must be lowercase primary subtags, since appLanguageFromTags matches them exactly.
     */
    ARABIC("ar", TextDirection.RTL),
    ENGLISH("en", TextDirection.LTR),
    ;

    /** The other language. */
    val other: AppLanguage
        get() = if (this == ARABIC) ENGLISH else ARABIC
}
