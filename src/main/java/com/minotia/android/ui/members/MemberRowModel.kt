package com.minotia.android.ui.members

/**
 * One row of the Members tab: pure data with no Compose or domain types. The derived flags
 * (`isSelf`, `speaking`) come from the app's own id and the current speaker. [online] is a
 * presence input: `true` = online, `false` = not, and `null` = unknown.
 */
data class MemberRowModel(
    val userId: String,
    val label: String,
    val detail: String?,
    val isSelf: Boolean,
    val speaking: Boolean,
    /** false for your own row. */
    val tappable: Boolean,
    /** null = presence unknown; true/false = known presence. */
    val online: Boolean? = null,
)
