package com.obtalor.warboardnative

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one DataStore per process for this name; creating a second instance on the
 * same file is not allowed.
 */
val Context.prefsDataStore by preferencesDataStore(name = "warboard_prefs")
