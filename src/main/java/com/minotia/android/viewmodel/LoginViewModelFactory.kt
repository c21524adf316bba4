/*
 * Creates LoginViewModel for ViewModelProvider, handing each instance the AuthRepository given to
 * this factory.
 */
package com.minotia.android.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.minotia.android.data.repository.AuthRepository

class LoginViewModelFactory(
    private val authRepository: AuthRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only LoginViewModel or one of its supertypes passes; any other class makes require throw
        // IllegalArgumentException before the unchecked cast.
        require(modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            "Unknown ViewModel class: $modelClass"
        }
        return LoginViewModel(authRepository) as T
    }
}
