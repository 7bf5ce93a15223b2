package cn.net.rennerex.music.android.data.model

// 隐私设置
data class PrivacySettings(
    val showOnLeaderboard: Boolean = true,
    val showListeningStats: Boolean = true,
    val showPlayHistory: Boolean = true,
    val showFavorites: Boolean = true
)
