/*
 * Shows the player settings as one scrolling list: a radio group of disk styles, a
 * notification-progress switch and a radio group of bottom bar styles. Current values are
 * collected from SettingsManager flows, so a selection moves only after the matching flow emits.
 * Style choices are written through SettingsManager setters, while the notification switch goes
 * through MusicPlayer.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import cn.net.rennerex.music.android.data.preferences.SettingsManager.BottomNavStyle
import cn.net.rennerex.music.android.data.preferences.SettingsManager.PlayerDiskStyle
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textPrimary
import cn.net.rennerex.music.android.ui.theme.textSecondary

/** 播放盘样式的显示名称 */
private val diskStyleNames = mapOf(
    PlayerDiskStyle.CIRCLE_ROTATE to "圆形旋转",
    PlayerDiskStyle.CIRCLE_STATIC to "圆形静态",
    PlayerDiskStyle.SQUARE_ROTATE to "方形旋转",
    PlayerDiskStyle.SQUARE_STATIC to "方形静态",
    PlayerDiskStyle.RECORD_PLAYER to "唱片机",
    PlayerDiskStyle.CIRCLE_RECORD_PLAYER to "圆形唱片机"
)

/** 底部导航栏样式的显示名称 */
private val bottomNavStyleNames = mapOf(
    BottomNavStyle.FLAT to "扁平",
    BottomNavStyle.FLOATING_GLASS to "浮动玻璃"
)

/**
 * 播放设置页面
 * 播放盘样式、通知栏进度、底部导航栏样式，保存在 SettingsManager
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerSettingsScreen(onBack: () -> Unit) {
    // Only flows are read here and no local state is kept, so the screen always shows whatever
    // SettingsManager currently holds.
    val diskStyle by SettingsManager.playerDiskStyle.collectAsState()
    val showNotificationProgress by SettingsManager.showNotificationProgress.collectAsState()
    val bottomNavStyle by SettingsManager.bottomNavStyle.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("播放设置") },
                navigationIcon = { IconButton(onClick = onBack) { PlayerSettingsBackIcon() } }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item { SectionHeader("播放盘样式") }
            // One row per enum entry, in declaration order. getValue throws when an entry has no
            // display name in diskStyleNames, so the map must cover every entry.
            PlayerDiskStyle.entries.forEach { style ->
                item {
                    ChoiceRow(diskStyleNames.getValue(style), diskStyle == style) {
                        SettingsManager.setPlayerDiskStyle(style)
                    }
                }
            }
            item { SectionHeader("通知栏") }
            // Tapping the row or the switch both call MusicPlayer.setShowNotificationProgress. The
            // switch position comes from SettingsManager.showNotificationProgress, so it moves
            // only when that flow emits the new value.
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { MusicPlayer.getInstance().setShowNotificationProgress(!showNotificationProgress) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("通知栏显示播放进度", color = textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    Switch(
                        checked = showNotificationProgress,
                        onCheckedChange = { MusicPlayer.getInstance().setShowNotificationProgress(it) },
                        colors = SwitchDefaults.colors(checkedTrackColor = primary)
                    )
                }
            }
            item { SectionHeader("底部导航栏样式") }
            // Same pattern as the disk styles, using bottomNavStyleNames, which must likewise name
            // every entry.
            BottomNavStyle.entries.forEach { style ->
                item {
                    ChoiceRow(bottomNavStyleNames.getValue(style), bottomNavStyle == style) {
                        SettingsManager.setBottomNavStyle(style)
                    }
                }
            }
        }
    }
}

/**
 * Grey caption that separates the setting groups.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        color = textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp)
    )
}

/**
 * The row click and the radio button share onClick, so either one selects the option. selected is
 * just the caller's comparison with the current value.
 */
@Composable
private fun ChoiceRow(title: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        RadioButton(selected = selected, onClick = onClick, colors = RadioButtonDefaults.colors(selectedColor = primary))
    }
}
