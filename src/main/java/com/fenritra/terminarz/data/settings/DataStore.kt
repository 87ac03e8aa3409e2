package com.fenritra.terminarz.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** One preferences file ("settings") for the whole process, read by [SettingsRepository]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
