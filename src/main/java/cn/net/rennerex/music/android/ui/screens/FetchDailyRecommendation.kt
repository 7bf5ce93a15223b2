/*
 * Suspends to fetch the daily recommendation playlist from HomeDataManager, wrapped in a Result.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

/**
 * 获取每日推荐歌单
 */
internal suspend fun fetchDailyRecommendation(): Result<RecommendationPlaylist> {
    // The Result is passed through unchanged, so the caller handles any failure.
    return HomeDataManager.getDailyRecommendations()
}
