package com.galrelin.elder.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences file, shared by ElderPrefs and AppContainer. */
val Context.prefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "elder_prefs")
