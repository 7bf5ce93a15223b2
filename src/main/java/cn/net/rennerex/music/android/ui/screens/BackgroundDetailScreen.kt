/*
 * Shows a background image full screen on the shared ImageDetailPage, with save for everyone and
 * change for the owner. Its messages are kept as empty-string states and shown by a local effect,
 * not ShowMessages. The change button stays visible but disabled, with a spinner, while an upload
 * runs.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** 保存背景图到相册 */
internal suspend fun saveBgToGallery(context: Context, url: String) = saveImageToGallery(context, url, "background")

/**
 * 背景图大图页面
 * 保存到相册；本人背景图可重新选择并上传
 */
@Composable
fun BackgroundDetailScreen(
    backgroundUrl: String,
    isOwn: Boolean,
    onBack: () -> Unit,
    onBackgroundSaved: (String) -> Unit
) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Seeded once from backgroundUrl; later changes to the parameter are ignored.
    val currentUrl = remember { mutableStateOf(backgroundUrl) }
    val isSaving = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    // 空字符串表示没有提示
    val successMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    // Success wins when both are set; for example, success "" and error "x" gives "x".
    val message = successMessage.value.ifEmpty { errorMessage.value }
    LaunchedEffect(message) {
        if (message.isNotEmpty()) {
            // 先显示再清空：清空会改变 key 并取消本次效果
            snackbarHostState.showSnackbar(message)
            // Both are cleared after showing, so an error pending alongside a success is never
            // shown.
            successMessage.value = ""
            errorMessage.value = ""
        }
    }

    ImageDetailPage(
        currentUrl.value, snackbarHostState, onBack, isOwn, isSaving.value,
        onSave = { saveBackgroundToLocal(context, isSaving, currentUrl, successMessage, errorMessage) },
        onUpload = { uri -> uploadBackgroundFromUri(context, uri, isUploading, onBackgroundSaved, currentUrl, successMessage, errorMessage) }
    ) { openPicker ->
        Button(onClick = openPicker, enabled = !isUploading.value) { BusyLabel(isUploading.value, "更换背景") }
    }
}
