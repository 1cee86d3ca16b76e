@file:JvmName("DualityConfigStoreKt")

package com.jalravel.duality

internal const val TAG = "DualityConfigStore"

/**
 * Plaintext fallback file, named apart from the encrypted one.
 */
internal const val PREFS_FILE = "com.jalravel.duality.config"

internal const val SECURE_PREFS_FILE = "com.jalravel.duality.config.secure"

internal const val KEY_LAST_CONFIG = "last_vpn_config"

internal const val KEY_HAS_SUCCESSFUL_CONNECTION = "has_successful_connection"

internal const val KEY_LAST_CONNECTION_TIME = "last_connection_time"

internal const val KEY_IS_AUTO_RECONNECT_ENABLED = "auto_reconnect_enabled"
