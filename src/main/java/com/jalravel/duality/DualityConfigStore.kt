/*
 * Persists VPN connection state in app-private preferences: the last config JSON, a success flag,
 * a timestamp and an auto-reconnect flag. init must run first, because context is lateinit. Before
 * that, getPrefs throws out of its own catch, so reads return their defaults and writes are
 * dropped. Every method builds the preferences afresh through getPrefs and wraps the call in
 * try/catch. Read failures return null, false, 0L or true, and write failures are only logged.
 */
package com.jalravel.duality

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal const val TAG = "DualityConfigStore"

internal const val PREFS_FILE = "com.jalravel.duality.config"

internal const val SECURE_PREFS_FILE = "com.jalravel.duality.config.secure"

internal const val KEY_LAST_CONFIG = "last_vpn_config"

internal const val KEY_HAS_SUCCESSFUL_CONNECTION = "has_successful_connection"

internal const val KEY_LAST_CONNECTION_TIME = "last_connection_time"

internal const val KEY_IS_AUTO_RECONNECT_ENABLED = "auto_reconnect_enabled"

object DualityConfigStore {

    private lateinit var context: Context

    /**
     * Uses AES256_SIV for key names, which is deterministic so lookups by name still match, and
     * AES256_GCM for values. If creation throws, it falls back to PREFS_FILE, a separate file from
     * SECURE_PREFS_FILE, so values saved in one are not read from the other.
     */
    private fun getPrefs(): SharedPreferences {
        return try {
            EncryptedSharedPreferences.create(
                context,
                SECURE_PREFS_FILE,
                MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create encrypted preferences, using plaintext fallback: ${e.message}")
            // Fallback to regular SharedPreferences (still private to app)
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        }
    }

    fun init(context: Context) {
        Log.d(TAG, "Initialize DualityConfigStore")
        // The application context is kept because it lives as long as this singleton; an Activity
        // passed in would be held past its end.
        this.context = context.applicationContext
    }

    /**
     * Save the last successful VPN configuration
     */
    fun saveLastConfig(configJson: String) {
        Log.d(TAG, "Saving last successful config (${configJson.length} chars)")
        try {
            // All three values go through one editor so they are applied together. apply() writes
            // to disk asynchronously, so the try and the success log cover only staging the edit,
            // not the disk write.
            getPrefs().edit()
                .putString(KEY_LAST_CONFIG, configJson)
                .putBoolean(KEY_HAS_SUCCESSFUL_CONNECTION, true)
                .putLong(KEY_LAST_CONNECTION_TIME, System.currentTimeMillis())
                .apply()

            Log.i(TAG, "✅ Last config saved successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save last config: ${e.message}")
        }
    }

    /**
     * Retrieve the last successful VPN configuration
     */
    fun getLastConfig(): String? {
        return try {
            // The null default lets callers tell "never saved" apart from a stored value.
            val config = getPrefs().getString(KEY_LAST_CONFIG, null)
            if (config != null) {
                Log.d(TAG, "Retrieved last config (${config.length} chars)")
            } else {
                Log.d(TAG, "No last config found")
            }
            config
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get last config: ${e.message}")
            null
        }
    }

    /**
     * Check if a successful connection has been recorded
     */
    fun hasSuccessfulConnection(): Boolean {
        return try {
            val hasConnection = getPrefs().getBoolean(KEY_HAS_SUCCESSFUL_CONNECTION, false)
            Log.d(TAG, "Has successful connection: $hasConnection")
            hasConnection
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check successful connection: ${e.message}")
            false
        }
    }

    /**
     * Get the timestamp of the last successful connection
     */
    fun getLastConnectionTime(): Long {
        return try {
            // 0L doubles as "no connection recorded", both when the key is missing and on failure.
            getPrefs().getLong(KEY_LAST_CONNECTION_TIME, 0L)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get last connection time: ${e.message}")
            0L
        }
    }

    /**
     * Clear all stored data
     */
    fun clearConfig() {
        Log.d(TAG, "Clearing stored configuration")
        try {
            // clear() empties the whole active file, including the auto-reconnect flag, which then
            // reads back as true.
            getPrefs().edit()
                .clear()
                .apply()
            Log.i(TAG, "✅ Configuration cleared successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear config: ${e.message}")
        }
    }

    /**
     * Store a flag indicating if auto-reconnect is enabled
     */
    fun setAutoReconnectEnabled(enabled: Boolean) {
        Log.d(TAG, "Setting auto-reconnect enabled: $enabled")
        try {
            getPrefs().edit()
                .putBoolean(KEY_IS_AUTO_RECONNECT_ENABLED, enabled)
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set auto-reconnect: ${e.message}")
        }
    }

    /**
     * Check if auto-reconnect is enabled
     */
    fun isAutoReconnectEnabled(): Boolean {
        return try {
            // A missing key counts as enabled, so auto-reconnect is on until
            // setAutoReconnectEnabled(false) is stored.
            getPrefs().getBoolean(KEY_IS_AUTO_RECONNECT_ENABLED, true) // Default enabled
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check auto-reconnect: ${e.message}")
            true // Default to enabled if error
        }
    }

    /**
     * Log current state for debugging
     */
    fun logStoredState() {
        try {
            // Logs only whether a config exists, never its content. Each getter rebuilds the
            // preferences and catches its own errors.
            val hasConfig = getLastConfig() != null
            val hasSuccessfulConnection = hasSuccessfulConnection()
            val lastConnectionTime = getLastConnectionTime()
            val autoReconnectEnabled = isAutoReconnectEnabled()

            Log.d(TAG, "Stored state:")
            Log.d(TAG, "  - Has config: $hasConfig")
            Log.d(TAG, "  - Has successful connection: $hasSuccessfulConnection")
            Log.d(TAG, "  - Last connection: $lastConnectionTime")
            Log.d(TAG, "  - Auto-reconnect: $autoReconnectEnabled")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log stored state: ${e.message}")
        }
    }
}
