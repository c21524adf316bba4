package com.minotia.android.gated

import android.Manifest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.minotia.android.R
import com.minotia.android.testing.PttApp
import com.minotia.android.testing.PttAppTest
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Group video stops at its gate, the beta target's cleared video URL. */
@OptIn(ExperimentalTestApi::class)
class GroupVideoTest : PttAppTest() {
    @Test
    fun streamVideoOpensTheVideoScreenWhichFindsNoVideoService() {
        val a = compose.activity
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        PttApp.signIn(compose)
        // Bravo Secure (the second card) is encrypted, so the KMS holds its key and the request
        // reaches the video service, which this target does not name.
        compose.onAllNodes(hasText(a.getString(R.string.group_list_stream_video)) and hasClickAction())[1].performClick()
        compose.waitUntilAtLeastOneExists(hasText("Live video — grp-bravo"), 10_000)
        compose.onNode(hasText("Start streaming") and hasClickAction()).performClick()
        compose.waitUntilAtLeastOneExists(hasText("video_service_unreachable"), 30_000)
    }
}
