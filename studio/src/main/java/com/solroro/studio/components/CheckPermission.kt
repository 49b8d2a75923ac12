package com.solroro.studio.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
    var requestDenied by remember { mutableStateOf(false) }
    val permissionState =
        rememberPermissionState(permission) { granted -> requestDenied = !granted }

    // content is composed only while the permission is granted.
    if (permissionState.status.isGranted) {
        content()
    } else {
        // When a rationale is due, or a request came back denied, the denial goes to the caller
        // instead of a new request. Each effect runs once per entry into composition.
        if (permissionState.status.shouldShowRationale) {
            LaunchedEffect(Unit) {
                onPermissionDenied()
            }
        } else if (requestDenied) {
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
