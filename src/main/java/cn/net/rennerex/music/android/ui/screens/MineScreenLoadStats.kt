/*
 * Fetches the user profile and the listening stats concurrently in the caller's scope, then
 * applies each result. The profile reaches the session only when its id matches the current user;
 * the stats fill the caller's Compose states, or set an error message on failure.
 */
package cn.net.rennerex.music.android.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.preferences.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** 同时加载资料和听歌统计数据 */
internal suspend fun CoroutineScope.loadMineStats(
    currentUserId: Int,
    totalSeconds: MutableState<Long>, todaySeconds: MutableState<Long>,
    totalSongs: MutableState<Long>, hasLoadedStats: MutableState<Boolean>,
    ownStatsError: MutableState<String?>
) {
    val profileDeferred = async { fetchProfile() }
    val statsDeferred = async { HomeDataManager.getListeningStats() }

    // The profile is awaited first, so the stats are applied only after it completes; only a
    // successful profile result is handled.
    profileDeferred.await().onSuccess { serverProfile ->
        if (serverProfile.id == currentUserId) {
            SessionManager.updateProfileFromServer(serverProfile)
        } else {
            Log.w("MineScreen", "忽略不匹配的用户数据: 返回id=${serverProfile.id}, 当前用户id=${currentUserId}")
        }
    }

    statsDeferred.await().onSuccess { stats ->
        totalSeconds.value = stats.totalSeconds
        todaySeconds.value = stats.todaySeconds
        totalSongs.value = stats.totalSongs
        // This flag is set only after all three values are written.
        hasLoadedStats.value = true
    }.onFailure { err ->
        ownStatsError.value = err.message ?: "加载失败"
    }
}
