package com.galrelin.elder

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.data.prefsDataStore
import com.galrelin.elder.data.api.ElderApi
import com.galrelin.elder.data.repo.LocationRepo
import com.galrelin.elder.data.repo.MedicationRepo

import kotlinx.coroutines.flow.Flow

object AppContainer {
    private var appContext: Context? = null

    /**
     * Stores the application context, not the caller's, so this singleton never holds an Activity;
     * it must run before any property below is first read.
     */
    fun init(context: Context) { appContext = context.applicationContext }

    val dataStore: DataStore<Preferences> by lazy {
        // Because access is lazy, a skipped init fails on first use rather than at startup.
        val ctx = appContext ?: error("AppContainer.init(context) must be called before accessing dependencies")
        ctx.prefsDataStore
    }

    val prefsFlow: Flow<Preferences> by lazy { dataStore.data }

    val api: ElderApi by lazy { createApi(dataStore) }

    /**
     * Each dependency is built once on first access.
     */
    val locationRepo: LocationRepo by lazy { LocationRepo(api, prefsFlow) }

    val medicationRepo: MedicationRepo by lazy { MedicationRepo(api) }

    fun getElderPrefs() = ElderPrefs
}
