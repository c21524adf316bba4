/*
 * Gson-mapped result of ending a session, with ended and alreadyEnded as separate nullable flags.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class EndResponse(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("ended") val ended: Boolean?,
    @SerializedName("already_ended") val alreadyEnded: Boolean?
)
