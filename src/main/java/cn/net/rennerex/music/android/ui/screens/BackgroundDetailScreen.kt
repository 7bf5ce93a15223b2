package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import cn.net.rennerex.music.android.ui.components.MediaPicker
import cn.net.rennerex.music.android.ui.components.MediaPickerResult
import kotlinx.coroutines.launch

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
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val currentUrl = remember { mutableStateOf(backgroundUrl) }
    val isSaving = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    // 空字符串表示没有提示
    val successMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    var showPicker by remember { mutableStateOf(false) }

    val message = successMessage.value.ifEmpty { errorMessage.value }
    LaunchedEffect(message) {
        if (message.isNotEmpty()) {
            // 先显示再清空：清空会改变 key 并取消本次效果
            snackbarHostState.showSnackbar(message)
            successMessage.value = ""
            errorMessage.value = ""
        }
    }

    ImageDetailLayout(currentUrl.value, snackbarHostState, onBack) {
        OutlinedButton(
            onClick = { scope.launch { saveBackgroundToLocal(context, isSaving, currentUrl, successMessage, errorMessage) } },
            enabled = !isSaving.value && currentUrl.value.isNotEmpty(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
        ) { BusyLabel(isSaving.value, "保存到相册") }
        if (isOwn) {
            Button(onClick = { showPicker = true }, enabled = !isUploading.value) { BusyLabel(isUploading.value, "更换背景") }
        }
    }

    if (showPicker) {
        MediaPicker(
            onResult = { result ->
                showPicker = false
                if (result is MediaPickerResult.Success) {
                    scope.launch {
                        uploadBackgroundFromUri(context, result.uri, isUploading, onBackgroundSaved, currentUrl, successMessage, errorMessage)
                    }
                }
            },
            onDismiss = { showPicker = false }
        )
    }
}
