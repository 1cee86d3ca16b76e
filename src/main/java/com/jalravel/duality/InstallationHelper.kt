/*
 * Reports whether the app came from somewhere other than a store whose installer name contains
 * "com.android.vending". It uses getInstallSourceInfo on API 30 and later, and the deprecated
 * getInstallerPackageName before that.
 */
package com.jalravel.duality

import android.content.Context
import android.os.Build

fun isInstalledFromApk(context: Context): Boolean {
    return try {
        val installSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
        installSource == null || !installSource.contains("com.android.vending")
    } catch (e: Exception) {
        true
    }
}
