package cn.net.rennerex.music.android.ui.components

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 图片来源选择器：从相册选择（[GalleryPicker]）或拍照
 * 选中的图片经类型与大小检查后以 [MediaPickerResult.Success] 交给 [onResult]；
 * 出错时先提示，确认后交出 [MediaPickerResult.Error]；取消交出 [MediaPickerResult.Cancelled]
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun MediaPicker(
    config: MediaPickerConfig = MediaPickerConfig(),
    onResult: (MediaPickerResult) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var source by remember { mutableStateOf<MediaSource?>(null) }
    val pickError = remember { mutableStateOf<String?>(null) }
    var cameraError by remember { mutableStateOf<String?>(null) }
    var showRationale by remember { mutableStateOf(false) }
    var showDenied by remember { mutableStateOf(false) }
    var cameraRequested by remember { mutableStateOf(false) }
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)

    // 检查类型与大小后交出结果
    fun checkAndReturn(uri: Uri) {
        scope.launch {
            val type = context.contentResolver.getType(uri)
            if (type != null && type !in config.allowedTypes) {
                pickError.value = "不支持的图片格式"
                return@launch
            }
            loadAvatar(context, MediaPickerResult.Success(uri, context), { bytes, _ ->
                if (bytes.size > config.maxSizeMB * 1024 * 1024) {
                    pickError.value = "图片不能超过${config.maxSizeMB}MB"
                } else {
                    onResult(MediaPickerResult.Success(uri, context))
                }
            }, pickError)
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) {
            source = null
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg").also { f ->
                        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, config.compressQuality, it) }
                    }
                }
                checkAndReturn(Uri.fromFile(file))
            } catch (e: Exception) {
                cameraError = "拍照失败: ${e.message}"
            }
        }
    }

    // 权限授予后继续拍照
    LaunchedEffect(cameraPermissionState.status.isGranted) {
        if (source == MediaSource.CAMERA && cameraPermissionState.status.isGranted) cameraLauncher.launch(null)
    }

    fun startCamera() {
        source = MediaSource.CAMERA
        when {
            cameraPermissionState.status.isGranted -> cameraLauncher.launch(null)
            cameraPermissionState.status.shouldShowRationale -> showRationale = true
            !cameraRequested -> {
                cameraRequested = true
                scope.launch { requestCameraPermission(cameraPermissionState) }
            }
            // 已拒绝且不再询问：只能去系统设置开启
            else -> showDenied = true
        }
    }

    when {
        pickError.value != null -> AlertDialog(
            onDismissRequest = {},
            icon = errorIconInDialog,
            title = tipTextInDialog,
            text = { Text(pickError.value ?: "") },
            confirmButton = {
                TextButton(onClick = {
                    val message = pickError.value ?: ""
                    pickError.value = null
                    onResult(MediaPickerResult.Error(message))
                }, content = confirmTextInDialog)
            }
        )
        cameraError != null -> AlertDialog(
            onDismissRequest = {},
            icon = errorIcon,
            title = tipText,
            text = { Text(cameraError ?: "") },
            confirmButton = {
                TextButton(onClick = {
                    val message = cameraError ?: ""
                    cameraError = null
                    onResult(MediaPickerResult.Error(message))
                }, content = confirmText)
            }
        )
        showRationale -> AlertDialog(
            onDismissRequest = { showRationale = false },
            icon = cameraIcon,
            title = cameraPermissionNeededText,
            text = cameraPermissionMessage,
            confirmButton = {
                TextButton(onClick = {
                    showRationale = false
                    scope.launch { requestCameraPermissionAfterRationale(cameraPermissionState) }
                }, content = grantPermissionText)
            },
            dismissButton = { TextButton(onClick = { showRationale = false; source = null }, content = cancelText) }
        )
        showDenied -> AlertDialog(
            onDismissRequest = { showDenied = false },
            icon = warningIcon,
            title = insufficientPermissionText,
            text = cameraPermissionMessage,
            confirmButton = {
                TextButton(onClick = {
                    showDenied = false
                    source = null
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }, content = goSettingsText)
            },
            dismissButton = { TextButton(onClick = { showDenied = false; source = null }, content = cancelTextVariant) }
        )
        source == MediaSource.GALLERY -> GalleryPicker(
            config = GalleryPickerConfig(maxSelection = 1),
            onDismiss = { source = null },
            onConfirm = { images -> images.firstOrNull()?.let { checkAndReturn(it.uri) } }
        )
        source == null -> AlertDialog(
            onDismissRequest = { onResult(MediaPickerResult.Cancelled); onDismiss() },
            title = { Text(config.title) },
            text = {
                Column {
                    SourceRow({ Icon(Icons.Default.PhotoLibrary, null, tint = MaterialTheme.colorScheme.primary) }, config.galleryLabel) {
                        source = MediaSource.GALLERY
                    }
                    SourceRow(cameraIcon, config.cameraLabel) { startCamera() }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { onResult(MediaPickerResult.Cancelled); onDismiss() }, content = cancelTextInDialog)
            }
        )
    }
}

@Composable
private fun SourceRow(icon: @Composable () -> Unit, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Spacer(Modifier.width(16.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}
