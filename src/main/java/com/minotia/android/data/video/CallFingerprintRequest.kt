/*
 * Gson request body that sends a single fingerprint string under the JSON key fingerprint.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class CallFingerprintRequest(
    @SerializedName("fingerprint") val fingerprint: String
)
