package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.HomeData

/**
 * 获取首页数据
 * 这是一个挂起函数，使用 suspend 关键字来确保在协程中调用
 * 
 * @return Result<HomeData> 包含成功或失败的结果
 */
internal suspend fun fetchHomeData(): Result<HomeData> {
    // Passes the manager's Result through unchanged, so callers must handle failure.
    return HomeDataManager.getHomeData()
}
