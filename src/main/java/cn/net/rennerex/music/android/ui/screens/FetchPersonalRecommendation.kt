/*
 * Suspends to fetch the personal recommendation playlist from HomeDataManager, wrapped in a Result
 * for the caller.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

/**
 * 获取个人推荐歌单
 */
internal suspend fun fetchPersonalRecommendation(): Result<RecommendationPlaylist> {
    // Nothing is unwrapped here, so a failure reaches the caller inside the Result.
    return HomeDataManager.getPersonalRecommendations()
}
