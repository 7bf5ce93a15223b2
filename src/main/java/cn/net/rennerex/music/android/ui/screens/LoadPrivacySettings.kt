/*
 * Forwards all six screen states unchanged, by name, to loadSettings, so the privacy screen has
 * its own entry point while loadSettings does the loading.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Returns whatever loadSettings returns; its Boolean flags keep their argument order.
 */
internal suspend fun loadPrivacySettings(
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    showOnLeaderboard: MutableState<Boolean>,
    showListeningStats: MutableState<Boolean>,
    showPlayHistory: MutableState<Boolean>,
    showFavorites: MutableState<Boolean>,
) = loadSettings(
    isLoading = isLoading,
    loadError = loadError,
    showOnLeaderboard = showOnLeaderboard,
    showListeningStats = showListeningStats,
    showPlayHistory = showPlayHistory,
    showFavorites = showFavorites
)
