package com.minotia.android.ui.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.minotia.android.data.AppGraph
import com.minotia.android.data.auth.userIdFromAccessToken
import com.minotia.android.data.model.callsShouldRun
import com.minotia.android.service.PttSessionService

/**
 * Attachment point for the 1:1 call listener. It currently emits nothing; the branch that would
 * start calls on the running service is disabled.
 */
@Composable
fun DirectCallsAttachment() {
    if (false) {
        val context = LocalContext.current
        // Keyed on Unit, so the effect runs once while this composable stays in the composition.
        LaunchedEffect(Unit) {
            // A failure reading the token or extracting the user id becomes a null userId.
            val userId = runCatching {
                AppGraph.authManager(context).currentTokenInfo()?.accessToken?.let(::userIdFromAccessToken)
            }.getOrNull()
            if (callsShouldRun(false, userId)) {
                PttSessionService.startCalls(context.applicationContext, userId!!)
            }
        }
    }
}
