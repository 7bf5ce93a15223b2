/*
 * Shows four privacy switches and the load state behind them. On first composition, and again
 * after each retry, an effect fetches the settings from the server. The screen shows a spinner
 * while loading, an error with a retry button if the load failed, and otherwise a card of switch
 * rows. Each row writes the new value into its MutableState straight away, then starts a save
 * coroutine in the screen's scope. loadSettings fills the same MutableState holders that the
 * screen reads.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.api.ApiService
import kotlinx.coroutines.launch

/** 从服务器加载四项隐私设置 */
internal suspend fun loadSettings(
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    showOnLeaderboard: MutableState<Boolean>,
    showListeningStats: MutableState<Boolean>,
    showPlayHistory: MutableState<Boolean>,
    showFavorites: MutableState<Boolean>
) {
    // The spinner flag and the cleared error are set before the request, so a retry shows the
    // spinner and not the old error text.
    isLoading.value = true
    loadError.value = null
    // The four flags change only on success. On failure they keep their previous values, and the
    // message falls back to a fixed text when the throwable has none.
    ApiService.getPrivacySettings()
        .onSuccess { settings ->
            showOnLeaderboard.value = settings.showOnLeaderboard
            showListeningStats.value = settings.showListeningStats
            showPlayHistory.value = settings.showPlayHistory
            showFavorites.value = settings.showFavorites
        }
        .onFailure { loadError.value = it.message ?: "加载失败" }
    // This runs after whichever branch ran, so the spinner is dismissed on both success and
    // failure.
    isLoading.value = false
}

/**
 * 隐私设置页面
 * 每个开关切换后立即保存，失败时恢复原状态并提示
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacySettingsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Starts true so the first frame shows the spinner before the effect has run.
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // The four flags default to true but are only drawn in the else branch, after loading has
    // finished without an error.
    val showOnLeaderboard = remember { mutableStateOf(true) }
    val showListeningStats = remember { mutableStateOf(true) }
    val showPlayHistory = remember { mutableStateOf(true) }
    val showFavorites = remember { mutableStateOf(true) }
    // This counter is used only as the effect key. Each increment cancels the running effect and
    // starts a new one; for example, 0 → 1 reloads once.
    val retryKey = remember { mutableStateOf(0) }

    // Runs once on entry and again whenever retryKey changes.
    LaunchedEffect(retryKey.value) {
        loadPrivacySettings(isLoading, loadError, showOnLeaderboard, showListeningStats, showPlayHistory, showFavorites)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsPrivacySettingsScreen.privacySettingsTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsPrivacySettingsScreen.backIcon) }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: loading is checked first, so the switches appear only once
            // isLoading is false and loadError is null.
            when {
                isLoading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                loadError.value != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(loadError.value ?: "", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // A retry only bumps the key; the reload itself happens in the LaunchedEffect
                    // above.
                    Button(onClick = { retryKey.value++ }, content = ComposableSingletonsPrivacySettingsScreen.retryButtonContent)
                }
                else -> Column {
                    Text(
                        "控制其他用户在你的个人主页和排行榜上能看到的内容",
                        fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
                    )
                    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(16.dp)) {
                        // The row has already stored the new value before this runs, so the save
                        // receives the value the switch now shows.
                        PrivacySwitchRow("在排行榜中显示", "关闭后你不会出现在听歌排行榜中", showOnLeaderboard) {
                            // Launched in rememberCoroutineScope, so a pending save is cancelled
                            // if the screen leaves composition.
                            scope.launch { saveShowOnLeaderboard(it, snackbarHostState, showOnLeaderboard) }
                        }
                        HorizontalDivider()
                        PrivacySwitchRow("公开听歌统计", "其他用户可在你的主页看到听歌时长", showListeningStats) {
                            scope.launch { saveShowListeningStats(it, snackbarHostState, showListeningStats) }
                        }
                        HorizontalDivider()
                        PrivacySwitchRow("公开播放历史", "其他用户可在你的主页看到最近播放", showPlayHistory) {
                            scope.launch { saveShowPlayHistory(it, snackbarHostState, showPlayHistory) }
                        }
                        HorizontalDivider()
                        PrivacySwitchRow("公开我的收藏", "其他用户可在你的主页看到收藏的歌曲", showFavorites) {
                            scope.launch { saveShowFavorites(it, snackbarHostState, showFavorites) }
                        }
                    }
                }
            }
        }
    }
}

/** 开关行：先改界面状态（乐观更新），再交给保存函数 */
@Composable
private fun PrivacySwitchRow(title: String, subtitle: String, state: MutableState<Boolean>, onSave: (Boolean) -> Unit) {
    // The whole row is toggleable, so a tap anywhere on it flips the value. Role.Switch gives
    // accessibility services the right role.
    Row(
        Modifier.fillMaxWidth()
            .toggleable(value = state.value, role = Role.Switch) { checked ->
                state.value = checked
                // The state is written before onSave, so the UI changes immediately, without
                // waiting for the server.
                onSave(checked)
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the texts take all the space left over, which pushes the Switch to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp)
            Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // With onCheckedChange null the Switch only displays the value, and taps are handled by
        // the row's toggleable.
        Switch(checked = state.value, onCheckedChange = null)
    }
}
