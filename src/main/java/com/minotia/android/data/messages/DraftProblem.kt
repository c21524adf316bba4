package com.minotia.android.data.messages

/** Why a draft is rejected — machine-readable. */
enum class DraftProblem { TOO_MANY_FILES, TYPE_NOT_ALLOWED, FILE_TOO_LARGE, FILE_EMPTY, TOTAL_TOO_LARGE, NOTHING_TO_SEND }
