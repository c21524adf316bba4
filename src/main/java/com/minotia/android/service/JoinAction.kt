package com.minotia.android.service

/**
 * What to do with an observed session plan.
 */
internal enum class JoinAction {
    /** No usable plan, or an unchanged plan: do not touch the live session. */
    IGNORE,

    /** No session running yet: start from the plan. */
    START,

    /** A plan for a *different* group: stop the old session and start the new one. */
    REPLACE,
}
