/*
 * Fetches home data, daily and personal recommendations, playlist songs, listening stats and
 * public profiles from ApiService, and keeps the latest successful result of each in its own
 * MemoryCache. Only getPlaylistSongs checks its cache before calling the network. The other
 * suspend getters always fetch and then overwrite their cache. The getCached methods only read and
 * never fetch. Each cache holds a single value, so the id-keyed ones remember just the last id
 * stored.
 */
package cn.net.rennerex.music.android.data.cache

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.HomeData
import cn.net.rennerex.music.android.data.model.ListeningStats
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.Playlist
import cn.net.rennerex.music.android.data.model.PublicProfile
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

/**
 * 首页数据管理器（单例）
 * 统一管理首页数据、推荐歌单、歌单歌曲、听歌统计与公开个人主页的数据缓存
 */
object HomeDataManager {

    /**
     * Each cache uses the default five-minute TTL, and reads return null once that time has
     * passed.
     */
    private val homeDataCache = MemoryCache<HomeData>()
    private val dailyRecCache = MemoryCache<RecommendationPlaylist>()
    private val personalRecCache = MemoryCache<RecommendationPlaylist>()
    // playlistId -> songs 的缓存（避免重复请求歌单详情）
    private val playlistSongsCache = MemoryCache<Pair<Int, List<Music>>>()
    // 听歌统计缓存
    private val listeningStatsCache = MemoryCache<ListeningStats>()
    // 公开个人主页缓存（userId -> PublicProfile）
    private val publicProfileCache = MemoryCache<Pair<Int, PublicProfile>>()

    // ==================== 首页数据 ====================

    suspend fun getHomeData(): Result<HomeData> {
        val result = ApiService.getHomeData()
        if (result.isSuccess) {
            // isSuccess was checked just above, so getOrThrow returns the value here instead of
            // throwing. Failures leave the previous cached value in place.
            homeDataCache.set(result.getOrThrow())
        }
        return result
    }

    fun getCachedHomeData(): HomeData? = homeDataCache.get()

    // ==================== 推荐歌单 ====================

    suspend fun getDailyRecommendations(): Result<RecommendationPlaylist> {
        val result = ApiService.getDailyRecommendations()
        if (result.isSuccess) {
            dailyRecCache.set(result.getOrThrow())
        }
        return result
    }

    fun getCachedDailyRec(): RecommendationPlaylist? = dailyRecCache.get()

    suspend fun getPersonalRecommendations(): Result<RecommendationPlaylist> {
        val result = ApiService.getPersonalRecommendations()
        if (result.isSuccess) {
            personalRecCache.set(result.getOrThrow())
        }
        return result
    }

    fun getCachedPersonalRec(): RecommendationPlaylist? = personalRecCache.get()

    // ==================== 歌单歌曲 ====================

    suspend fun getPlaylistSongs(playlistId: Int): Result<List<Music>> {
        // A hit needs both a live entry and the same id. For example, loading playlist 7 and then
        // 9 replaces 7, so asking for 7 again goes back to the network.
        val cached = playlistSongsCache.get()
        if (cached != null && cached.first == playlistId) {
            return Result.success(cached.second)
        }
        val result = ApiService.getPlaylistDetail(playlistId)
        if (result.isSuccess) {
            val playlist: Playlist = result.getOrThrow()
            // A null musicList becomes an empty list, which is cached and returned as a success.
            val songs = playlist.musicList ?: emptyList()
            playlistSongsCache.set(Pair(playlistId, songs))
            return Result.success(songs)
        }
        // A failed Result always carries an exception, so the non-null assertion holds. The
        // failure is re-wrapped because the element type differs.
        return Result.failure(result.exceptionOrNull()!!)
    }

    fun getCachedPlaylistSongs(playlistId: Int): List<Music>? {
        val cached = playlistSongsCache.get()
        // An entry for a different id gives null even when it is still within its TTL.
        return if (cached != null && cached.first == playlistId) cached.second else null
    }

    // ==================== 听歌统计 ====================

    suspend fun getListeningStats(): Result<ListeningStats> {
        val result = ApiService.getListeningStats()
        if (result.isSuccess) {
            listeningStatsCache.set(result.getOrThrow())
        }
        return result
    }

    fun getCachedListeningStats(): ListeningStats? = listeningStatsCache.get()

    // ==================== 公开个人主页 ====================

    suspend fun getPublicProfile(userId: Int): Result<PublicProfile> {
        val result = ApiService.getPublicProfile(userId)
        if (result.isSuccess) {
            // Stores the userId with the profile, which replaces any profile cached for another
            // user.
            publicProfileCache.set(Pair(userId, result.getOrThrow()))
        }
        return result
    }

    fun getCachedPublicProfile(userId: Int): PublicProfile? {
        val cached = publicProfileCache.get()
        return if (cached != null && cached.first == userId) cached.second else null
    }

    // ==================== 清除全部缓存 ====================

    fun clearAll() {
        // Clears every cache, so the next read of any kind returns null until a fetch succeeds
        // again.
        homeDataCache.clear()
        dailyRecCache.clear()
        personalRecCache.clear()
        playlistSongsCache.clear()
        listeningStatsCache.clear()
        publicProfileCache.clear()
    }
}
