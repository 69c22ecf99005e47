/*
 * Defines the typed DataStore keys used by Prefs. The quoted names are what is saved on disk, so
 * renaming one loses any value already stored.
 */
package com.obtalor.warboardnative

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object PrefsKeys {
        val TORN_API_KEY = stringPreferencesKey("torn_api_key")
        val WARBOARD_BASE = stringPreferencesKey("warboard_base_url")
        val LAST_WAR_ID = stringPreferencesKey("last_war_id")
        val LINK_OPEN_IN_APP = booleanPreferencesKey("link_open_in_app")
    }
