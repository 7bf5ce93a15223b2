/*
 * Suspend wrapper around Accompanist's launchPermissionRequest. Which permission is asked for
 * depends only on the PermissionState the caller passes.
 */
package cn.net.rennerex.music.android.ui.components

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState

@OptIn(ExperimentalPermissionsApi::class)
internal suspend fun requestCameraPermission(
    cameraPermissionState: PermissionState
) {
    // Returns at once; the outcome appears later in cameraPermissionState.status.
    cameraPermissionState.launchPermissionRequest()
}
