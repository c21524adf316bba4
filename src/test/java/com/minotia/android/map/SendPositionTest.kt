package com.minotia.android.map

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.ExperimentalTestApi
import com.minotia.android.R
import com.minotia.stubs.StandIns
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The send button asks for the permission first, then sends the current fix. */
@OptIn(ExperimentalTestApi::class)
class SendPositionTest : MapAppTest() {
    @Test
    fun sendMyPositionAsksForPermissionThenSendsTheCurrentFix() {
        enableGps()
        fix(59.3340, 18.0630)
        openMap()
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        send()
        waitForText(R.string.map_send_no_permission)
        assertNull(StandIns.location().position("alice"))

        grantLocation()
        val granted = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        compose.runOnUiThread { a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted) }
        // Reporting starts with the grant once the main looper has run (the recomposition it asks for);
        // the button then sends the newest fix at once.
        compose.waitForIdle()
        compose.waitUntil(20_000) { StandIns.location().position("alice") != null }
        fix(59.3350, 18.0640)
        send()
        waitForText(R.string.map_send_sent)
        assertArrayEquals(doubleArrayOf(59.3350, 18.0640), StandIns.location().position("alice"), 1e-9)
    }
}
