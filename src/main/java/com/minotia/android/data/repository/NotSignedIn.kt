package com.minotia.android.data.repository

/** Thrown when groups are requested with no signed-in user. */
class NotSignedIn : IllegalStateException("no signed-in user to list groups for")
