// 替身：代替音乐后端的数据层——内存状态从 stubs/seed-catalogue.json 起步，所有回答都由状态算出。
package cn.net.rennerex.music.stubs

import cn.net.rennerex.music.android.data.model.Album
import cn.net.rennerex.music.android.data.model.CommentNotification
import cn.net.rennerex.music.android.data.model.FavoriteItem
import cn.net.rennerex.music.android.data.model.ListeningStats
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.Playlist
import cn.net.rennerex.music.android.data.model.PlayHistoryItem
import cn.net.rennerex.music.android.data.model.PrivacySettings
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

// ---- 种子文件与状态里的记录（字段名即种子 JSON 的键） ----
class StubCategory(val id: Int, val name: String)
class StubAlbum(val id: Int, val name: String, val artist: String, val description: String?, val release_date: String?,
                val genre: String?, val language: String?, val created_at: String)
class StubSong(val id: Int, val title: String, val artist: String, val album_id: Int?, val category_id: Int,
               val duration: Int, var play_count: Int, val created_at: String, val lyrics: String)
class StubPlaylist(val id: Int, val name: String, val description: String?, val user_id: Int?, val music_ids: MutableList<Int>,
                   var play_count: Int, val created_at: String, @Transient var reasons: Map<Int, String>? = null)
class StubUser(val id: Int, val username: String, var password: String, var nickname: String, var rennerexNumber: String,
               var avatar: String, var background: String, var showOnLeaderboard: Boolean, var showListeningStats: Boolean,
               var showPlayHistory: Boolean, var showFavorites: Boolean, val created_at: String)
class StubPlay(val id: Int, val user_id: Int, val music_id: Int, val duration: Int, val minutes_ago: Int = 0, var at: Long = 0)
class StubSearch(val keyword: String, var search_count: Int, var user_count: Int, var id: Int = 0, var created: Long = 0,
                 var last: Long = 0, var trend: String = "same", @Transient var users: MutableSet<String>? = null)
class StubAppVersion(val versionCode: Int, val versionName: String, val updateLog: String, val forceUpdate: Boolean)
class StubComment(val id: Int, val music_id: Int, val user_id: Int, val parent_id: Int?, val reply_to_user_id: Int?,
                  val content: String, val created_at: String)
class StubNotification(val id: Int, val to_user_id: Int, val from_user_id: Int, val comment_id: Int, val music_id: Int,
                       val content: String, var is_read: Boolean, val created_at: String)
class StubFavorite(val id: Int, val user_id: Int, val target_id: Int, val at: Long)
class StubQrCode(val code: String, val deviceName: String, val deviceType: String, var expiresAt: Long, var usedBy: Int? = null)
class StubMedia(val contentType: String, val bytes: ByteArray)

class StubSeed(val categories: List<StubCategory>, val albums: List<StubAlbum>, val songs: List<StubSong>,
               val playlists: List<StubPlaylist>, val banners: List<cn.net.rennerex.music.android.data.model.Banner>,
               val users: List<StubUser>, val plays: List<StubPlay>, val hotSearches: List<StubSearch>,
               val appVersion: StubAppVersion)

/** 后端的全部内存状态；调用方持有 [MusicServerStub] 的锁再读写。 */
class MusicStubState(seed: StubSeed) {
    private var nextId = 1000
    fun newId() = nextId++

    val categories = seed.categories
    val albums = seed.albums
    val songs = seed.songs
    val banners = seed.banners
    val playlists = seed.playlists.toMutableList()
    val users = seed.users.toMutableList()
    val plays = seed.plays.map { StubPlay(newId(), it.user_id, it.music_id, it.duration, 0, now() - it.minutes_ago * 60_000L) }.toMutableList()
    val searches = seed.hotSearches.onEach { it.id = newId(); it.created = now(); it.last = now(); it.trend = "same"; it.users = HashSet() }.toMutableList()
    var appVersion = seed.appVersion
    val comments = mutableListOf<StubComment>()
    val notifications = mutableListOf<StubNotification>()
    val favorites = mutableListOf<StubFavorite>()
    val playlistFavorites = mutableListOf<StubFavorite>()
    /** access token → (用户id, 过期时刻 ms)；refresh token → 用户id（不轮换）。 */
    val accessTokens = HashMap<String, Pair<Int, Long>>()
    val refreshTokens = HashMap<String, Int>()
    val qrCodes = HashMap<String, StubQrCode>()
    /** 连接码 → (deviceId, deviceName)，由电视端登记。 */
    val connectionCodes = HashMap<String, Pair<String, String>>()
    val uploads = HashMap<String, StubMedia>()
    /** 推荐歌单：键 "daily:日期" 或 "personal:用户id:日期" → 歌单id。 */
    val recommendationIds = HashMap<String, Int>()
    /** 每个用户清空历史的时刻：之前的播放仍计入统计，但不再列在历史里。 */
    val historyClearedAt = HashMap<Int, Long>()

    fun song(id: Int) = songs.firstOrNull { it.id == id }
    fun album(id: Int?) = albums.firstOrNull { it.id == id }
    fun user(id: Int?) = users.firstOrNull { it.id == id }
    fun playlist(id: Int) = playlists.firstOrNull { it.id == id }
    fun comment(id: Int) = comments.firstOrNull { it.id == id }

    // ---- 令牌 ----
    fun issueTokens(user: StubUser, ttlSeconds: Int): Map<String, Any?> {
        val token = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[token] = user.id to now() + ttlSeconds * 1000L
        refreshTokens[refresh] = user.id
        return linkedMapOf("user" to userInfo(user), "token" to token, "refreshToken" to refresh, "expiresIn" to ttlSeconds)
    }

    fun userByToken(token: String?): StubUser? {
        val (userId, expiresAt) = accessTokens[token ?: return null] ?: return null
        return if (expiresAt > now()) user(userId) else null
    }

    // ---- 模型（JSON 键就是 App 模型的字段名） ----
    fun userInfo(u: StubUser) = linkedMapOf<String, Any?>(
        "id" to u.id, "username" to u.username, "rennerexNumber" to u.rennerexNumber, "nickname" to u.nickname,
        "avatar" to u.avatar, "background" to u.background, "status" to 1, "created_at" to u.created_at
    )

    fun privacy(u: StubUser) = PrivacySettings(u.showOnLeaderboard, u.showListeningStats, u.showPlayHistory, u.showFavorites)

    fun music(s: StubSong, withLyrics: Boolean = false, reason: String? = null) = Music(
        s.id, s.title, s.artist, album(s.album_id)?.name, s.album_id, s.duration, "/media/covers/${s.id}",
        "/media/audio/${s.id}", s.play_count, s.created_at, categories.firstOrNull { it.id == s.category_id }?.name,
        if (withLyrics) s.lyrics else null, reason
    )

    fun album(a: StubAlbum, withSongs: Boolean = false): Album {
        val list = songs.filter { it.album_id == a.id }
        return Album(a.id, a.name, a.artist, a.description, "/media/covers/album-${a.id}", a.release_date, a.genre, a.language,
            list.size, list.sumOf { it.play_count }, a.created_at, if (withSongs) list.map { music(it) } else null)
    }

    fun playlist(p: StubPlaylist, withSongs: Boolean = false) = Playlist(
        p.id, p.name, p.description, playlistCover(p), p.play_count, p.created_at, p.user_id, user(p.user_id)?.nickname ?: "云能音乐",
        if (withSongs) p.music_ids.mapNotNull { id -> song(id)?.let { music(it, reason = p.reasons?.get(id)) } } else null
    )

    private fun playlistCover(p: StubPlaylist) =
        if (p.reasons != null) p.music_ids.firstOrNull()?.let { "/media/covers/$it" } ?: "" else "/media/covers/playlist-${p.id}"

    fun recommendation(p: StubPlaylist) = RecommendationPlaylist(p.id, p.name, playlistCover(p), p.play_count, p.music_ids.size)

    /** 按顺序拼出一份推荐歌单（真实歌单，可经 /api/playlists/{id} 取到）；同一天同一键只生成一次。 */
    fun recommendationPlaylist(key: String, name: String, picks: () -> List<Pair<StubSong, String>>): StubPlaylist {
        val fullKey = "$key:${today()}"
        recommendationIds[fullKey]?.let { id -> playlist(id)?.let { return it } }
        val chosen = picks()
        val p = StubPlaylist(newId(), name, "根据你的口味每天更新", null, chosen.map { it.first.id }.toMutableList(), 0,
            fmt(now()), chosen.associate { it.first.id to it.second })
        playlists.add(p)
        recommendationIds[fullKey] = p.id
        return p
    }

    fun favoriteItem(f: StubFavorite): FavoriteItem? = song(f.target_id)?.let {
        FavoriteItem(f.id, it.id, it.title, it.artist, "/media/covers/${it.id}", "/media/audio/${it.id}", it.duration,
            album(it.album_id)?.name, fmt(f.at))
    }

    /** 播放历史：每首歌只列最近一次，最新在前。 */
    fun history(userId: Int): List<PlayHistoryItem> {
        val after = historyClearedAt[userId] ?: 0L
        return plays.filter { it.user_id == userId && it.at > after }.sortedByDescending { it.at }.distinctBy { it.music_id }
            .mapNotNull { p ->
                song(p.music_id)?.let {
                    PlayHistoryItem(p.id, it.id, it.title, it.artist, "/media/covers/${it.id}", "/media/audio/${it.id}",
                        it.duration, fmt(p.at), p.at, fmt(p.at))
                }
            }
    }

    fun stats(userId: Int): ListeningStats {
        val mine = plays.filter { it.user_id == userId }
        val today = today()
        return ListeningStats(mine.sumOf { it.duration.toLong() }, mine.map { it.music_id }.distinct().size.toLong(),
            mine.filter { fmt(it.at).startsWith(today) }.sumOf { it.duration.toLong() })
    }

    fun notification(n: StubNotification): CommentNotification {
        val from = user(n.from_user_id)
        return CommentNotification(n.id, n.from_user_id, from?.nickname ?: "", from?.avatar ?: "", n.comment_id, n.music_id,
            song(n.music_id)?.title ?: "", "reply", n.content, n.is_read, n.created_at)
    }

    /** 记一次搜索：次数、去重人数、最近时间；随后按新排名给每个词标出走势。 */
    fun recordSearch(keyword: String, who: String) {
        val before = rankedSearches().mapIndexed { i, s -> s.keyword to i + 1 }.toMap()
        val s = searches.firstOrNull { it.keyword == keyword }
            ?: StubSearch(keyword, 0, 0, newId(), now(), now(), "new", HashSet()).also { searches.add(it) }
        s.search_count++
        if (s.users!!.add(who)) s.user_count++
        s.last = now()
        rankedSearches().forEachIndexed { i, item ->
            val old = before[item.keyword]
            item.trend = when {
                old == null -> "new"
                old > i + 1 -> "up"
                old < i + 1 -> "down"
                else -> "same"
            }
        }
    }

    fun rankedSearches() = searches.sortedWith(compareByDescending<StubSearch> { it.search_count }.thenByDescending { it.last })

    fun searchCategory(keyword: String) = when {
        songs.any { it.artist == keyword } -> "artist"
        songs.any { it.title == keyword } -> "music"
        else -> "general"
    }

    companion object {
        fun now() = System.currentTimeMillis()
        fun fmt(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))
        fun today(): String = fmt(now()).substring(0, 10)
    }
}
