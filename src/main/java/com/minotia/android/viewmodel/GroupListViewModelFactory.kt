/*
 * Lets a ViewModelProvider build a GroupListViewModel with its repository argument, which the
 * provider cannot supply by itself.
 */
package com.minotia.android.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.minotia.android.data.repository.GroupRepository

/**
 * Creates [GroupListViewModel] instances backed by the injected repository.
 */
class GroupListViewModelFactory(
    private val groupRepository: GroupRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class that GroupListViewModel can be assigned to, including ViewModel
        // itself, gets a new instance, and any other class throws.
        if (modelClass.isAssignableFrom(GroupListViewModel::class.java)) {
            return GroupListViewModel(groupRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: $modelClass")
    }
}
