package com.minotia.android.service

/**
 * The PTT session service under its own component name; all behaviour lives in
 * [PttSessionService].
 */
class IsolatedPttSessionService : PttSessionService()
