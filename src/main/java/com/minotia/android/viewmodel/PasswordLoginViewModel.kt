/*
 * Runs a password sign-in screen through one observable state. On creation it checks pending
 * session notices and then any stored token. signIn checks the input, calls the repository and
 * publishes either success or a failure message. A sign-in already in progress makes later calls
 * do nothing until it ends. The Factory builds the view model with its repository.
 */
package com.minotia.android.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.minotia.android.R
import com.minotia.android.data.auth.AuthSessionState
import com.minotia.android.data.auth.isSessionUsable
import com.minotia.android.data.repository.AuthRepository
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.text.trim

/**
 * Password sign-in with device credentials for the beta login screen.
 */
class PasswordLoginViewModel(private val authRepository: AuthRepository) : ViewModel() {
    /**
     * Starts as SignedOut, is SigningIn while a request runs, then becomes SignedIn or Failed with
     * a message to show.
     */
    sealed interface UiState {
        data object SignedOut : UiState
        data object SigningIn : UiState
        data object SignedIn : UiState
        data class Failed(val message: UiText) : UiState
    }

    private val _uiState = MutableStateFlow<UiState>(UiState.SignedOut)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // An ended session tells the user why they are signed out; after a
            // sign-out notice the stored token is not checked.
            if (AuthSessionState.consumeEndedNotice()) {
                _uiState.value = UiState.Failed(uiText(R.string.floor_session_expired))
                return@launch
            }
            if (AuthSessionState.consumeSignedOutNotice()) return@launch
            val token = authRepository.currentTokenInfo()
            // A missing token or one that is not usable leaves the state at SignedOut.
            if (token != null && token.isSessionUsable()) {
                _uiState.value = UiState.SignedIn
            }
        }
    }

    fun signIn(username: String, password: String) {
        // Ignores repeated taps while a request is in progress, so only one sign-in coroutine runs
        // at a time.
        if (_uiState.value == UiState.SigningIn) return
        // Only the username is trimmed; a password of "  " passes this check, but a username of "
        // " does not.
        val user = username.trim()
        if (user.isEmpty() || password.isEmpty()) {
            _uiState.value = UiState.Failed(uiText(R.string.beta_login_fields_required))
            return
        }
        _uiState.value = UiState.SigningIn
        viewModelScope.launch {
            try {
                authRepository.signInWithDeviceCredentials(user, password, "minotia-android")
                _uiState.value = UiState.SignedIn
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                _uiState.value = UiState.Failed(PasswordLoginFailure.message(failure))
            }
        }
    }

    class Factory(private val authRepository: AuthRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Requests for any class that PasswordLoginViewModel cannot be assigned to throw
            // IllegalArgumentException.
            require(modelClass.isAssignableFrom(PasswordLoginViewModel::class.java)) {
                "Unknown ViewModel class: $modelClass"
            }
            return PasswordLoginViewModel(authRepository) as T
        }
    }
}
