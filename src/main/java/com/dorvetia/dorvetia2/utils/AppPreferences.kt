package com.dorvetia.dorvetia2.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin wrapper over the app's one preferences file. Every instance, whatever context created it,
 * reads and writes the same file, so a value saved by one screen is seen by every other screen and
 * by AppConfig. The key names live in AppConfig.PrefKeys.
 */
class AppPreferences(context: Context) {

    companion object {
        const val PREFERENCES_FILE = "dorvetia_preferences"
    }

    // The application context keeps the file independent of the activity that made this wrapper.
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)

    fun getString(key: String, defValue: String?): String? = preferences.getString(key, defValue)

    // A null value removes the key, so a later read returns the caller's default.
    fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int = preferences.getInt(key, defValue)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getLong(key: String, defValue: Long): Long = preferences.getLong(key, defValue)

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    /**
     * Wipes every saved value, language and country included.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }
}
