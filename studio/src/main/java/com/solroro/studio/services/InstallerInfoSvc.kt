package com.solroro.studio.services

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class InstallerInfoSvc(val context: Context) {
    /**
     * The package of the store that installed the app, or "" when it was not installed by a store.
     */
    fun getInstallerPackageName(): String = try {
        val packageManager = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(context.packageName)
        } ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
