/*
 * Opt-in wrapper that forwards the given Accompanist PermissionState to launchPermissionRequest,
 * so the system dialog opens for whatever permission that state holds.
 */
package cn.net.rennerex.music.android.ui.components

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState

@OptIn(ExperimentalPermissionsApi::class)
internal suspend fun requestCameraPermissionAfterRationale(
    cameraPermissionState: PermissionState,
) {
    // Same call as requestCameraPermission; read the grant from the state afterwards.
    cameraPermissionState.launchPermissionRequest()
}
