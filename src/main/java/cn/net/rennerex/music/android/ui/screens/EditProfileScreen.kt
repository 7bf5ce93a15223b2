/*
 * Shows the session user's profile from SessionManager.currentUser and lets the avatar, background
 * image, nickname and number be changed. Tapping a row sets either pickTarget, which composes
 * MediaPicker, or editing, which composes a text dialog; clearing that state removes the overlay
 * again. Image uploads go through helpers that report into per-image success and error states, and
 * one LaunchedEffect turns whichever of those is set into a snackbar and then clears them all.
 * Text edits call update helpers, then judge success by reading the session again.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.ui.components.MediaPicker
import cn.net.rennerex.music.android.ui.components.MediaPickerResult
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** 正在编辑的资料项 */
private enum class ProfileField { NICKNAME, RENNEREX }

/** 图片选择的用途 */
private enum class PickTarget { AVATAR, BACKGROUND }

/**
 * 编辑资料页面
 * 头像与背景图经图片选择器上传；昵称与编号经服务器更新后写回会话
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(onBack: () -> Unit) {
    // The context is captured for the upload helpers, which receive it together with the picked
    // image's URI.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val user by SessionManager.currentUser.collectAsState()
    // editing and pickTarget each stand for an open overlay: non-null shows the text dialog or the
    // picker, and null hides it.
    var editing by remember { mutableStateOf<ProfileField?>(null) }
    var pickTarget by remember { mutableStateOf<PickTarget?>(null) }

    // Shared by both uploads; while it is true, a progress row appears under the card.
    val isUploading = remember { mutableStateOf(false) }
    // Seeded from the user once, at first composition, because remember has no key; later session
    // changes do not update these.
    val avatarUrl = remember { mutableStateOf(user?.avatar ?: "") }
    val avatarSuccess = remember { mutableStateOf<String?>(null) }
    val avatarError = remember { mutableStateOf<String?>(null) }
    val backgroundUrl = remember { mutableStateOf(user?.background ?: "") }
    // Background messages use the empty string for "no message", while avatar messages use null;
    // the combined message below maps both to null.
    val backgroundSuccess = remember { mutableStateOf("") }
    val backgroundError = remember { mutableStateOf("") }

    // Priority order is avatar success, avatar error, background success, then background error,
    // and only the first one set is shown. Example: an avatar error with an empty background error
    // yields the avatar error text.
    val message = avatarSuccess.value ?: avatarError.value
        ?: backgroundSuccess.value.ifEmpty { null } ?: backgroundError.value.ifEmpty { null }
    LaunchedEffect(message) {
        if (message != null) {
            // 先显示再清空：清空会改变 key 并取消本次效果
            snackbarHostState.showSnackbar(message)
            // showSnackbar suspends until the snackbar is dismissed or times out, so these clears
            // wait for it. All four are reset, so any lower-priority message set at the same time
            // is dropped.
            avatarSuccess.value = null; avatarError.value = null
            backgroundSuccess.value = ""; backgroundError.value = ""
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("编辑资料") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Images and texts read the collected user directly, so they change as soon as the
            // session does.
            Card(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(16.dp)) {
                ProfileRow("头像", onClick = { pickTarget = PickTarget.AVATAR }) {
                    ProfileImage(user?.avatar ?: "", CircleShape)
                }
                HorizontalDivider()
                ProfileRow("背景图", onClick = { pickTarget = PickTarget.BACKGROUND }) {
                    ProfileImage(user?.background ?: "", RoundedCornerShape(8.dp))
                }
                HorizontalDivider()
                ProfileRow("昵称", onClick = { editing = ProfileField.NICKNAME }) {
                    Text(user?.nickname ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                HorizontalDivider()
                ProfileRow("编号", onClick = { editing = ProfileField.RENNEREX }) {
                    // An empty number shows 未设置, and a missing user shows nothing.
                    Text(user?.rennerexNumber?.ifEmpty { "未设置" } ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                HorizontalDivider()
                // The username has no click handler, so its row is not clickable and shows a
                // spacer where the arrow would be.
                ProfileRow("用户名", onClick = null) {
                    Text(user?.username ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Shown for either upload, since both share isUploading.
            if (isUploading.value) {
                Row(Modifier.padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("正在上传...")
                }
            }
        }
    }

    // target is captured before pickTarget is cleared, so the upload still knows which image it
    // serves after the picker closes. Results other than Success only close the picker.
    pickTarget?.let { target ->
        MediaPicker(
            onResult = { result ->
                pickTarget = null
                if (result is MediaPickerResult.Success) {
                    scope.launch {
                        if (target == PickTarget.AVATAR) {
                            // Each upload gets a callback that writes the resulting URL into the
                            // session and fills only its own field. It also gets the state holders
                            // for progress, the URL and its messages.
                            uploadAvatar(context, result.uri, isUploading, { url ->
                                SessionManager.updateProfile(nickname = null, avatar = url, background = null, rennerexNumber = null)
                            }, avatarUrl, avatarSuccess, avatarError)
                        } else {
                            uploadBackgroundFromUri(context, result.uri, isUploading, { url ->
                                SessionManager.updateProfile(nickname = null, avatar = null, background = url, rennerexNumber = null)
                            }, backgroundUrl, backgroundSuccess, backgroundError)
                        }
                    }
                }
            },
            onDismiss = { pickTarget = null }
        )
    }

    editing?.let { field ->
        val isNickname = field == ProfileField.NICKNAME
        // remember keyed on the field resets the text and the saving flag when the other field is
        // opened; the text starts from the current session value.
        var text by remember(field) {
            mutableStateOf(if (isNickname) user?.nickname ?: "" else user?.rennerexNumber ?: "")
        }
        var isSaving by remember(field) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (isNickname) "修改昵称" else "修改编号") },
            text = {
                OutlinedTextField(
                    value = text, onValueChange = { text = it }, singleLine = true,
                    label = { Text(if (isNickname) "昵称" else "编号") }
                )
            },
            confirmButton = {
                TextButton(enabled = !isSaving, onClick = {
                    isSaving = true
                    scope.launch {
                        // Input is trimmed before saving, so "  abc " is sent as "abc" and also
                        // compared as "abc" below.
                        val value = text.trim()
                        if (isNickname) updateNickname(value) else updateRennerex(value)
                        // 失败时会话资料不变，据此判断是否保存成功
                        val saved = SessionManager.currentUser.value?.let {
                            if (isNickname) it.nickname == value else it.rennerexNumber == value
                        } == true
                        // The dialog closes only after the update finishes, and the result
                        // snackbar follows it; the screen scope keeps running after the dialog
                        // leaves composition.
                        isSaving = false
                        editing = null
                        snackbarHostState.showSnackbar(if (saved) "已保存" else "保存失败")
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } }
        )
    }
}

@Composable
private fun ProfileRow(label: String, onClick: (() -> Unit)?, value: @Composable () -> Unit) {
    // The clickable modifier is added only when a handler exists, and it comes before padding so
    // the whole padded row responds.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        value()
        // The 24 dp spacer stands in for the trailing icon on rows that cannot be tapped.
        if (onClick != null) EnterIcon() else Spacer(Modifier.width(24.dp))
    }
}

@Composable
private fun ProfileImage(url: String, shape: Shape) {
    // A 44 dp clipped box with the surfaceVariant fill serves as the placeholder; with an empty
    // URL, nothing is loaded over it.
    Box(Modifier.size(44.dp).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant)) {
        if (url.isNotEmpty()) {
            AsyncImage(
                model = ApiService.getFullUrl(url),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
