package com.solroro.studio.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun CheckPermission(
    permission: String,
    onPermissionDenied: () -> Unit,
    content: @Composable () -> Unit
) {
    val permissionState =
        rememberPermissionState(permission)

    // content is composed only while the permission is granted.
    if (permissionState.status.isGranted) {
        content()
    } else {
        // When a rationale is due, the denial goes to the caller instead of a new request. Either
        // effect runs once per entry into composition.
        if (permissionState.status.shouldShowRationale) {
            LaunchedEffect(Unit) {
                onPermissionDenied()
            }
        } else {
            LaunchedEffect(Unit) {
                permissionState.launchPermissionRequest()
            }
        }
    }
}
