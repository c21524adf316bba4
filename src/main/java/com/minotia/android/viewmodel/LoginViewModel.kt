package com.minotia.android.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.minotia.android.R
import com.minotia.android.data.auth.AuthSessionState
import com.minotia.android.data.auth.accessTokenPreview
import com.minotia.android.data.auth.isSessionUsable
import com.minotia.android.data.config.ActiveServer
import com.minotia.android.data.repository.AuthRepository
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the login screen.
 *
 * Flow:
 * 1. [prepareLoginIntent] builds the login intent
 * 2. The caller launches that intent
 * 3. The caller passes the result to [onLoginResult]
 * 4. [onLoginResult] completes the login with the returned intent
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    sealed interface LoginUiState {
        data object SignedOut : LoginUiState
        data object LoggingIn : LoginUiState
        data class SignedIn(val tokenPreview: String) : LoginUiState
        data class Error(val message: UiText) : LoginUiState
    }

    /**
     * Starts signed out; init may replace this once its coroutine runs.
     */
    private val _uiState = MutableStateFlow<LoginUiState>(LoginUiState.SignedOut)
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    init {
        // A one-shot notice flagged on AuthSessionState takes precedence over the
        // token restore: consume it here and skip restoring the signed-in preview.
        viewModelScope.launch {
            when {
                // The ended notice is checked first; when it fires, the signed-out notice is left
                // unconsumed, since when stops at the first true branch.
                AuthSessionState.consumeEndedNotice() -> {
                    _uiState.value = LoginUiState.Error(
                        uiText(R.string.floor_session_expired),
                    )
                }
                AuthSessionState.consumeSignedOutNotice() -> {
                    // The user signed out. Stay on the signed-out state and never reach
                    // the token-restore preview below.
                }
                else -> authRepository.currentTokenInfo()
                    ?.takeIf { it.isSessionUsable() }
                    ?.let { info ->
                        _uiState.value = LoginUiState.SignedIn(info.accessTokenPreview())
                    }
            }
        }
    }

    /**
     * Builds the [Intent] that should be launched to begin login.
     *
     * @return Intent to launch, or null if preparation failed
     */
    suspend fun prepareLoginIntent(): Intent? {
        // Stays LoggingIn after a successful build; only onLoginResult or a failure here moves it
        // on.
        _uiState.value = LoginUiState.LoggingIn
        return try {
            authRepository.buildLoginIntent()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            _uiState.value = LoginUiState.Error(reachabilityMessage(cause))
            null
        }
    }

    /**
     * Reads the active server label at failure time, so the message names whichever server was
     * current then.
     */
    private fun reachabilityMessage(cause: Exception): UiText =
        LoginFailure.message(cause, ActiveServer.current.label)

    /**
     * Called with the result intent of the login flow; completes the login and
     * publishes the signed-in state or an error.
     */
    fun onLoginResult(intent: Intent) {
        viewModelScope.launch {
            try {
                val tokenInfo = authRepository.completeLogin(intent)
                _uiState.value = LoginUiState.SignedIn(tokenInfo.accessTokenPreview())
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Shows the exception message as-is when present, otherwise the generic
                // unknown-error text.
                _uiState.value = LoginUiState.Error(
                    cause.message?.let(UiText::Raw) ?: uiText(R.string.error_unknown),
                )
            }
        }
    }
}
