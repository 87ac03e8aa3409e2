/*
 * Builds the three ViewModels with the Application, picking one by checking the requested class
 * against each in turn. Any other class throws IllegalArgumentException.
 */
package com.fenritra.terminarz.ui.vm

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Fabryka ręcznie składająca ViewModele. */
class VmFactory(private val app: Application) : ViewModelProvider.Factory {
    /**
     * Each branch returns a subclass of modelClass, so the cast to T holds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // The branches are tested in order, so asking for ViewModel itself matches here and yields
        // a TaskViewModel.
        modelClass.isAssignableFrom(TaskViewModel::class.java) -> TaskViewModel(app) as T
        modelClass.isAssignableFrom(MessageViewModel::class.java) -> MessageViewModel(app) as T
        modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(app) as T
        else -> throw IllegalArgumentException("Nieznany ViewModel: ${modelClass.name}")
    }
}
