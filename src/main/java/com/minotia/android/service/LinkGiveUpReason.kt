package com.minotia.android.service

/**
 * Why the link gave up.
 */
enum class LinkGiveUpReason { SESSION_EXPIRED, NOT_A_MEMBER, NOT_SIGNED_IN, REFUSED }
