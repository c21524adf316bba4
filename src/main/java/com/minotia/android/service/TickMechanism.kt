package com.minotia.android.service

/** What is beating over a kept session: a coroutine or an exact alarm. */
enum class TickMechanism { COROUTINE, EXACT_ALARM }
