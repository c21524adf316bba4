package com.minotia.android.text

/**
 * A piece of user-facing text handed to the UI **unresolved**, so it can be
 * localized at display time via [resolve].
 *
 * [Res] carries a string resource id plus its format args; [Raw] carries
 * text that has no Android resource behind it.
 */
sealed interface UiText {
    /** A localizable string resource, plus the positional args for its `%1$s` / `%2$s` slots. */
    data class Res(val id: Int, val args: List<Any> = emptyList()) : UiText

    /** Pre-formed text with no resource / locale dependency. */
    data class Raw(val value: String) : UiText
}
