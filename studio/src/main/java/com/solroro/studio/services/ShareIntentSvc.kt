/*
 * Shares files and text through the system chooser. For files, shareFile turns the file into a
 * FileProvider content URI under the authority of the package name plus ".provider", grants read
 * access on it to the home launcher apps, this app and the system UI package, then sends it with
 * ACTION_SEND. shareText sends plain text the same way without a URI.
 */
package com.solroro.studio.services

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class ShareIntentSvc( private val context: Context ) {

    fun shareFile(file: File, mediaType: String, displayName: String? = null, extraText: String? = null ) {
        val authority = context.packageName + ".provider"
        // Passing a display name changes the file name the receiving app sees, not the file on
        // disk.
        val uri = if( displayName == null ) {
            FileProvider.getUriForFile(context, authority, file)
        } else {
            FileProvider.getUriForFile(context, authority, file, displayName)
        }

        grantUriPermissions( context, uri )
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = mediaType
            putExtra(Intent.EXTRA_STREAM, uri)
            if ( extraText != null ) putExtra(Intent.EXTRA_TEXT, extraText)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val title = null
        val chooserIntent = Intent.createChooser(shareIntent, title).apply {
            // Needed because the context may not be an Activity; the assignment also replaces any
            // other flags on the chooser intent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(chooserIntent)
    }

    fun shareText( extraText: String ) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, extraText)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val title = null
        val chooserIntent = Intent.createChooser(shareIntent, title).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(chooserIntent)
    }

    private fun grantUriPermissions(context: Context, uri: Uri) {
        val packageName = context.packageName
        val homeLauncherPackage = "com.android.systemui"
        // Finds the packages that handle the home screen so they can read the URI too.
        val resInfoList = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY
        )

        val packageNames = resInfoList.map { it.activityInfo.packageName } + packageName + homeLauncherPackage
        packageNames.forEach { packageName ->
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
