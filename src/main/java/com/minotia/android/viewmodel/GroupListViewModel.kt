/*
 * Loads the groups from GroupRepository and exposes them as a StateFlow that is Loading, Success
 * or Error. Each load, run once at construction and again on every loadGroups call, takes its
 * states from GroupListPresentation and passes lastGood so a failure can fall back to the last
 * list received.
 */
package com.minotia.android.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.minotia.android.data.model.Group
import com.minotia.android.data.repository.GroupRepository
import com.minotia.android.text.UiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupListViewModel(private val groupRepository: GroupRepository) : ViewModel() {
    sealed interface GroupListUiState {
        data object Loading : GroupListUiState
        data class Success(
            val groups: List<Group>,
            val notice: UiText? = null
        ) : GroupListUiState
        data class Error(val message: UiText) : GroupListUiState
    }

    private val _uiState = MutableStateFlow<GroupListUiState>(GroupListUiState.Loading)
    val uiState: StateFlow<GroupListUiState> = _uiState.asStateFlow()

    /**
     * The last successfully loaded group list, retained as the fallback when a
     * later load fails.
     */
    private var lastGood: List<Group> = emptyList()

    init {
        loadGroups()
    }

    fun loadGroups() {
        viewModelScope.launch {
            // Set before the repository call, so this state is shown while the request is pending.
            _uiState.value = GroupListPresentation.onLoadStarted(lastGood, _uiState.value)
            try {
                val snapshot = groupRepository.myGroups()
                // Updated only after myGroups returns, so a failed load keeps the previous list.
                lastGood = snapshot.groups
                _uiState.value = GroupListPresentation.onLoaded(snapshot)
            } catch (e: CancellationException) {
                // Rethrown so cancellation, such as when the ViewModel is cleared, ends the
                // coroutine instead of becoming an Error state.
                throw e
            } catch (e: Exception) {
                _uiState.value = GroupListPresentation.onFailure(e, lastGood)
            }
        }
    }

}
