/*
 * Holds the building blocks for full-screen image pages and the avatar page built on them.
 * saveImageToGallery downloads an image and writes it to the system gallery. ImageDetailLayout
 * draws the image on black with a back button, a snackbar and a bottom action row. ImageDetailPage
 * adds a save button and, for the owner, a change button that opens a picker; save and upload run
 * in a main-dispatcher scope. ShowMessages feeds pending text to the snackbar and clears it. The
 * avatar page keeps the current URL, busy flags and message states, and passes them to
 * saveAvatarLocally and uploadAvatar.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.ui.components.GalleryPickerSingletons
import cn.net.rennerex.music.android.ui.components.MediaPicker
import cn.net.rennerex.music.android.ui.components.MediaPickerResult
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/** 下载图片并写入系统相册（Pictures 目录），失败时抛出异常 */
internal suspend fun saveImageToGallery(context: Context, url: String, prefix: String) = withContext(Dispatchers.IO) {
    // The whole image is read into memory on the IO dispatcher before any gallery entry is
    // created, so a failed download creates no entry.
    val bytes = URL(url).openStream().use { it.readBytes() }
    val values = ContentValues().apply {
        // The name is the prefix plus the current epoch millis, for example "avatar_<millis>.jpg";
        // the MIME type is always JPEG.
        put(MediaStore.Images.Media.DISPLAY_NAME, "${prefix}_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH exists only from Android Q on; older versions use the default image
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
    }
    // A null insert result or a null output stream throws with a message, which reaches the caller
    // of this suspend function.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw Exception("无法创建图片文件")
    (context.contentResolver.openOutputStream(uri) ?: throw Exception("无法写入图片")).use { it.write(bytes) }
}

/** 保存头像到相册 */
internal suspend fun saveAvatarToGallery(context: Context, url: String) = saveImageToGallery(context, url, "avatar")

/**
 * 大图查看页共用的布局：黑色背景上的整张图片、返回按钮、底部操作按钮与提示
 */
@Composable
internal fun ImageDetailLayout(
    imageUrl: String,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    actions: @Composable () -> Unit
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // An empty URL shows a grey person placeholder; any other URL is resolved with getFullUrl
        // and fitted inside the screen.
        if (imageUrl.isNotEmpty()) {
            AsyncImage(
                model = ApiService.getFullUrl(imageUrl),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Icon(Icons.Default.Person, null, tint = Color.Gray, modifier = Modifier.size(120.dp).align(Alignment.Center))
        }
        // Drawn after the image so it sits on top; statusBarsPadding keeps it below the status
        // bar.
        IconButton(onClick = onBack, modifier = Modifier.statusBarsPadding().padding(4.dp)) { BackIcon() }
        // The snackbar sits directly above the action row, and both clear the navigation bar.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(24.dp)) {
            SnackbarHost(snackbarHostState)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally)) {
                actions()
            }
        }
    }
}

/**
 * 大图查看页共用的操作：“保存到相册”按钮；本人时再放 [changeButton]，
 * 点它打开图片选择器，选中的图片交给 [onUpload]
 */
@Composable
internal fun ImageDetailPage(
    imageUrl: String,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    isOwn: Boolean,
    isSaving: Boolean,
    onSave: suspend () -> Unit,
    onUpload: suspend (Uri) -> Unit,
    changeButton: @Composable (openPicker: () -> Unit) -> Unit
) {
    // 保存和上传的结果在主线程写回：提示和资料更新一起完成
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Set by the openPicker lambda handed to changeButton, and cleared on any picker result or
    // dismissal.
    var showPicker by remember { mutableStateOf(false) }

    ImageDetailLayout(imageUrl, snackbarHostState, onBack) {
        // Disabled while saving or when there is no image. This page never sets isSaving itself;
        // the caller's onSave does.
        OutlinedButton(
            onClick = { scope.launch { onSave() } },
            enabled = !isSaving && imageUrl.isNotEmpty(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
        ) { BusyLabel(isSaving, "保存到相册") }
        // Only the owner gets the change button; others see just the save button.
        if (isOwn) {
            changeButton { showPicker = true }
        }
    }

    if (showPicker) {
        // The picker closes on every result. Only a Success launches onUpload with its URI; any
        // other result is dropped with no message.
        MediaPicker(
            onResult = { result ->
                showPicker = false
                if (result is MediaPickerResult.Success) {
                    scope.launch { onUpload(result.uri) }
                }
            },
            onDismiss = { showPicker = false }
        )
    }
}

/** 保存/上传中显示进度，否则显示按钮文字 */
@Composable
internal fun BusyLabel(busy: Boolean, label: String) {
    // Busy callers may pass an empty label, since it is not shown while the spinner is.
    if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White) else Text(label)
}

/** 把成功/失败提示交给 snackbar 后清空 */
@Composable
internal fun ShowMessages(snackbarHostState: SnackbarHostState, vararg messages: MutableState<String?>) {
    // The first non-null message in argument order wins, so when both are set, success is shown
    // before error.
    val current = messages.firstNotNullOfOrNull { it.value }
    // Keyed on the text: a new message restarts the effect. Showing the same text again works
    // because clearing sets the key back to null in between.
    LaunchedEffect(current) {
        if (current != null) {
            // 先显示再清空：清空会改变 key 并取消本次效果
            snackbarHostState.showSnackbar(current)
            // Every passed state is cleared, including any that was not shown. For example, if
            // success and error were both set, the error is dropped.
            messages.forEach { it.value = null }
        }
    }
}

/**
 * 头像大图页面
 * 保存到相册；本人头像可重新选择并上传
 */
@Composable
fun AvatarDetailScreen(
    avatarUrl: String,
    isOwn: Boolean,
    onBack: () -> Unit,
    onAvatarSaved: (String) -> Unit
) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Seeded once from avatarUrl; later changes to the parameter are ignored while this screen is
    // composed.
    val currentUrl = remember { mutableStateOf(avatarUrl) }
    val isSaving = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Success is listed before error, so it takes priority when both are set.
    ShowMessages(snackbarHostState, successMessage, errorMessage)

    ImageDetailPage(
        currentUrl.value, snackbarHostState, onBack, isOwn, isSaving.value,
        onSave = { saveAvatarLocally(context, isSaving, currentUrl, successMessage, errorMessage) },
        onUpload = { uri -> uploadAvatar(context, uri, isUploading, onAvatarSaved, currentUrl, successMessage, errorMessage) }
    ) { openPicker ->
        if (isUploading.value) {
            // While uploading, a disabled button shows only a spinner; its empty label is never
            // drawn.
            Button(onClick = {}, enabled = false) { BusyLabel(true, "") }
        } else {
            Button(onClick = openPicker, content = GalleryPickerSingletons.changeAvatarButtonContent)
        }
    }
}
