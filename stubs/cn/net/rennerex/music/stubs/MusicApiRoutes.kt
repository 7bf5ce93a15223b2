// 替身：代替音乐后端的 JSON 接口（路径、鉴权和业务规则），每个回答都由 MusicStubState 算出。
package cn.net.rennerex.music.stubs

import cn.net.rennerex.music.android.data.model.Comment
import cn.net.rennerex.music.android.data.model.CommentReply
import cn.net.rennerex.music.android.data.model.LeaderboardUser
import cn.net.rennerex.music.android.data.model.Pagination
import cn.net.rennerex.music.android.data.model.QRCodeParseData
import cn.net.rennerex.music.stubs.MusicStubState.Companion.fmt
import cn.net.rennerex.music.stubs.MusicStubState.Companion.now
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** 业务错误：HTTP 200，code ≠ 200，带可读的 message。 */
class ApiFail(val code: Int, override val message: String) : Exception(message)

/** access token 缺失、无效或过期：HTTP 401。 */
class Unauthorized : Exception()

class StubRoute(val method: String, val path: Regex, val handler: StubCall.() -> Any?)

/** 一次 API 调用：路径参数、查询参数、JSON 请求体和调用者。 */
class StubCall(
    val stub: MusicServerStub, private val match: MatchResult, private val query: Map<String, String>,
    authorization: String?, private val contentType: String?, private val body: ByteArray
) {
    val st: MusicStubState get() = stub.state
    private val token = authorization?.removePrefix("Bearer")?.trim()
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
    }

    /** 可选鉴权的接口：无效或过期的令牌当作未登录。 */
    val viewer: StubUser? get() = st.userByToken(token)
    fun user(): StubUser = viewer ?: throw Unauthorized()
    fun id(group: Int = 1) = match.groupValues[group].toInt()
    fun arg(group: Int = 1) = match.groupValues[group]
    fun q(name: String, default: Int) = query[name]?.toIntOrNull() ?: default
    fun q(name: String): String? = query[name]
    fun str(name: String): String? = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /** 分页：page 从 1 开始，pageSize 默认 20。 */
    fun <T> page(all: List<T>, defaultSize: Int = 20): Map<String, Any> {
        val page = q("page", 1).coerceAtLeast(1)
        val size = q("pageSize", defaultSize).coerceIn(1, 200)
        return linkedMapOf("list" to all.drop((page - 1) * size).take(size),
            "pagination" to Pagination(page, size, all.size, (all.size + size - 1) / size))
    }

    /** multipart/form-data 里名为 [field] 的文件部分：(文件名, 内容)。 */
    fun multipartFile(field: String): Pair<String, StubMedia>? {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
        return String(body, Charsets.ISO_8859_1).split("--$boundary").firstNotNullOfOrNull { part ->
            val head = part.substringBefore("\r\n\r\n")
            if (!head.contains("name=\"$field\"")) return@firstNotNullOfOrNull null
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "file"
            val type = Regex("Content-Type:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: "application/octet-stream"
            name to StubMedia(type, part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }
}

private fun fail(code: Int, message: String): Nothing = throw ApiFail(code, message)

/** 全部接口（data.md §2.2 的路径）。 */
val musicRoutes: List<StubRoute> = buildList {
    fun r(method: String, path: String, handler: StubCall.() -> Any?) = add(StubRoute(method, Regex(path), handler))

    // ---- 账号与令牌 ----
    r("POST", "/api/auth/register") {
        val username = str("username")?.trim().orEmpty()
        val password = str("password").orEmpty()
        if (username.isEmpty()) fail(400, "用户名不能为空")
        if (password.length < 6) fail(400, "密码至少 6 位")
        if (st.users.any { it.username == username }) fail(409, "用户名已存在")
        val id = (st.users.maxOfOrNull { it.id } ?: 0) + 1
        val user = StubUser(id, username, password, str("nickname")?.takeIf { it.isNotBlank() } ?: username,
            (100000 + id).toString(), "", "", true, true, true, true, fmt(now()))
        st.users.add(user)
        st.issueTokens(user, stub.tokenTtlSeconds)
    }
    r("POST", "/api/auth/login") {
        val user = st.users.firstOrNull { it.username == str("username") && it.password == str("password") }
            ?: fail(400, "用户名或密码错误")
        st.issueTokens(user, stub.tokenTtlSeconds)
    }
    r("POST", "/api/auth/refresh") {
        val userId = st.refreshTokens[str("refreshToken")] ?: fail(401, "登录已过期，请重新登录")
        val token = "at-" + java.util.UUID.randomUUID()
        st.accessTokens[token] = userId to now() + stub.tokenTtlSeconds * 1000L
        linkedMapOf("token" to token, "refreshToken" to str("refreshToken"), "expiresIn" to stub.tokenTtlSeconds)
    }
    r("POST", "/api/auth/logout") {
        val user = user()
        st.accessTokens.values.removeIf { it.first == user.id }
        st.refreshTokens.values.removeIf { it == user.id }
        null
    }

    // ---- 个人资料与隐私 ----
    r("GET", "/api/user/profile") { st.userInfo(user()) }
    r("PUT", "/api/user/profile") {
        val user = user()
        val nickname = str("nickname")?.trim()
        val number = str("rennerexNumber")?.trim()
        if (nickname != null && nickname.isEmpty()) fail(400, "昵称不能为空")
        if (number != null) {
            if (!number.matches(Regex("[A-Za-z0-9_]{4,20}"))) fail(400, "云能号只能是 4-20 位字母、数字或下划线")
            if (st.users.any { it.rennerexNumber == number && it.id != user.id }) fail(409, "该云能号已被使用")
        }
        nickname?.let { user.nickname = it }
        number?.let { user.rennerexNumber = it }
        st.userInfo(user)
    }
    for (kind in listOf("avatar", "background")) r("POST", "/api/user/$kind") {
        val user = user()
        val (name, media) = multipartFile("file") ?: fail(400, "缺少文件")
        if (media.bytes.isEmpty()) fail(400, "文件为空")
        val url = "/uploads/${kind}s/${user.id}-${st.newId()}.${name.substringAfterLast('.', "bin")}"
        st.uploads[url] = media
        if (kind == "avatar") user.avatar = url else user.background = url
        linkedMapOf("url" to url)
    }
    r("GET", "/api/user/privacy") { st.privacy(user()) }
    r("PUT", "/api/user/privacy") {
        val user = user()
        fun flag(name: String) = json.get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean
        if (listOf("showOnLeaderboard", "showListeningStats", "showPlayHistory", "showFavorites").none { json.has(it) })
            fail(400, "没有可更新的隐私设置")
        flag("showOnLeaderboard")?.let { user.showOnLeaderboard = it }
        flag("showListeningStats")?.let { user.showListeningStats = it }
        flag("showPlayHistory")?.let { user.showPlayHistory = it }
        flag("showFavorites")?.let { user.showFavorites = it }
        st.privacy(user)
    }
    r("GET", "/api/users/(\\d+)/profile") {
        val owner = st.user(id()) ?: fail(404, "用户不存在")
        val self = viewer?.id == owner.id
        linkedMapOf("user" to st.userInfo(owner), "privacy" to st.privacy(owner),
            "stats" to if (self || owner.showListeningStats) st.stats(owner.id) else null,
            "favorites" to if (self || owner.showFavorites) st.favorites.filter { it.user_id == owner.id }.sortedByDescending { it.at }
                .mapNotNull { st.favoriteItem(it) } else null,
            "history" to if (self || owner.showPlayHistory) st.history(owner.id) else null)
    }

    // ---- 首页、曲库、专辑、歌单 ----
    r("GET", "/api/home") {
        linkedMapOf("banners" to st.banners, "categories" to categories(st),
            "playlists" to st.playlists.filter { it.reasons == null }.sortedByDescending { it.play_count }.map { st.playlist(it) },
            "rankings" to st.songs.sortedByDescending { it.play_count }.take(10).map { st.music(it) },
            "newSongs" to st.songs.sortedByDescending { it.created_at }.take(6).map { st.music(it) },
            "daily_playlist" to st.recommendation(daily(st)))
    }
    r("GET", "/api/music/rank") { st.songs.sortedByDescending { it.play_count }.take(q("limit", 50)).map { st.music(it) } }
    r("GET", "/api/music/new") { st.songs.sortedByDescending { it.created_at }.take(q("limit", 20)).map { st.music(it) } }
    r("GET", "/api/music/(\\d+)") { st.music(st.song(id()) ?: fail(404, "歌曲不存在"), withLyrics = true) }
    r("GET", "/api/artists/hot") {
        st.songs.groupBy { it.artist }.map { (name, list) ->
            val top = list.maxBy { it.play_count }
            linkedMapOf("name" to name, "total_play_count" to list.sumOf { it.play_count.toLong() }, "song_count" to list.size,
                "cover" to "/media/covers/${top.id}", "sample_url" to "/media/audio/${top.id}")
        }.sortedByDescending { it["total_play_count"] as Long }.take(q("limit", 20))
    }
    r("GET", "/api/artists/([^/]+)/music") { st.songs.filter { it.artist == arg() }.map { st.music(it) } }
    r("GET", "/api/albums") { page(st.albums.map { st.album(it) }) }
    r("GET", "/api/albums/(\\d+)") { st.album(st.album(id()) ?: fail(404, "专辑不存在"), withSongs = true) }
    r("GET", "/api/playlists") { page(st.playlists.filter { it.reasons == null }.map { st.playlist(it) }) }
    r("GET", "/api/playlists/(\\d+)") { st.playlist(st.playlist(id()) ?: fail(404, "歌单不存在"), withSongs = true) }

    // ---- 搜索 ----
    r("GET", "/api/search") {
        val keyword = q("keyword")?.trim().orEmpty()
        if (keyword.isEmpty()) fail(400, "请输入搜索关键词")
        st.recordSearch(keyword, viewer?.let { "u${it.id}" } ?: "guest")
        fun hit(vararg texts: String?) = texts.any { it != null && it.contains(keyword, ignoreCase = true) }
        val type = q("type") ?: "all"
        fun item(id: Int, title: String, artist: String?, duration: Int?, cover: String, plays: Int, kind: String) =
            linkedMapOf("id" to id, "title" to title, "artist" to artist, "duration" to duration, "cover" to cover,
                "play_count" to plays, "type" to kind)
        linkedMapOf(
            "musics" to if (type == "all" || type == "music") st.songs.filter { hit(it.title, it.artist, st.album(it.album_id)?.name) }
                .map { item(it.id, it.title, it.artist, it.duration, "/media/covers/${it.id}", it.play_count, "music") } else emptyList(),
            "albums" to if (type == "all" || type == "album") st.albums.filter { hit(it.name, it.artist) }.map { st.album(it) }
                .map { item(it.id, it.name, it.artist, null, it.cover, it.play_count, "album") } else emptyList(),
            "playlists" to if (type == "all" || type == "playlist") st.playlists.filter { it.reasons == null && hit(it.name, it.description) }
                .map { item(it.id, it.name, st.user(it.user_id)?.nickname, null, "/media/covers/playlist-${it.id}", it.play_count, "playlist") }
                else emptyList())
    }
    r("GET", "/api/search/hot") {
        st.rankedSearches().take(q("limit", 20)).mapIndexed { i, s ->
            linkedMapOf("id" to s.id, "keyword" to s.keyword, "search_count" to s.search_count, "user_count" to s.user_count,
                "rank" to i + 1, "trend" to s.trend, "category" to st.searchCategory(s.keyword), "created_at" to fmt(s.created),
                "last_search_time" to fmt(s.last))
        }
    }

    // ---- 推荐 ----
    r("GET", "/api/recommendations/daily") { recommendationData(st, "daily", daily(st)) }
    r("GET", "/api/recommendations/personal") {
        val user = user()
        recommendationData(st, "personal", st.recommendationPlaylist("personal:${user.id}", "私人推荐") {
            val liked = (st.favorites.filter { it.user_id == user.id }.map { it.target_id } +
                st.plays.filter { it.user_id == user.id }.map { it.music_id }).mapNotNull { st.song(it) }
            val artists = liked.map { it.artist }.toSet()
            st.songs.filter { it !in liked }.sortedWith(compareByDescending<StubSong> { it.artist in artists }.thenByDescending { it.play_count })
                .take(6).map { it to if (it.artist in artists) "因为你喜欢 ${it.artist}" else "大家都在听" }
        })
    }

    // ---- 收藏 ----
    r("GET", "/api/favorites") {
        val user = user()
        page(st.favorites.filter { it.user_id == user.id }.sortedByDescending { it.at }.mapNotNull { st.favoriteItem(it) }, 50)
    }
    r("POST", "/api/favorites") {
        val user = user()
        val musicId = json.get("music_id")?.asInt ?: fail(400, "缺少 music_id")
        st.song(musicId) ?: fail(404, "歌曲不存在")
        if (st.favorites.none { it.user_id == user.id && it.target_id == musicId })
            st.favorites.add(StubFavorite(st.newId(), user.id, musicId, now()))
        null
    }
    r("DELETE", "/api/favorites/(\\d+)") { val u = user(); st.favorites.removeIf { it.user_id == u.id && it.target_id == id() }; null }
    r("POST", "/api/favorites/check") {
        val u = user()
        val ids = json.getAsJsonArray("music_ids")?.map { it.asInt } ?: emptyList()
        linkedMapOf("favorites" to ids.associate { id -> id.toString() to st.favorites.any { it.user_id == u.id && it.target_id == id } })
    }
    r("POST", "/api/playlists/(\\d+)/favorite") {
        val u = user()
        st.playlist(id()) ?: fail(404, "歌单不存在")
        if (st.playlistFavorites.none { it.user_id == u.id && it.target_id == id() })
            st.playlistFavorites.add(StubFavorite(st.newId(), u.id, id(), now()))
        null
    }
    r("DELETE", "/api/playlists/(\\d+)/favorite") { val u = user(); st.playlistFavorites.removeIf { it.user_id == u.id && it.target_id == id() }; null }
    r("GET", "/api/playlists/(\\d+)/favorite") { val u = user(); linkedMapOf("isFavorited" to st.playlistFavorites.any { it.user_id == u.id && it.target_id == id() }) }
    r("GET", "/api/playlist-favorites") {
        val u = user()
        page(st.playlistFavorites.filter { it.user_id == u.id }.sortedByDescending { it.at }.mapNotNull { f -> st.playlist(f.target_id)?.let { st.playlist(it) } }, 50)
    }

    // ---- 播放历史、统计、排行榜 ----
    r("GET", "/api/history") { page(st.history(user().id), 50) }
    r("POST", "/api/history") {
        val user = user()
        val song = st.song(json.get("music_id")?.asInt ?: fail(400, "缺少 music_id")) ?: fail(404, "歌曲不存在")
        val seconds = (json.get("duration")?.asInt ?: 0).coerceIn(0, song.duration)
        st.plays.add(StubPlay(st.newId(), user.id, song.id, seconds, 0, now()))
        song.play_count++
        null
    }
    r("DELETE", "/api/history") { st.historyClearedAt[user().id] = now(); null }
    r("GET", "/api/stats/listening") { st.stats(user().id) }
    r("GET", "/api/stats/leaderboard") {
        st.users.filter { it.showOnLeaderboard }.map { it to st.stats(it.id) }.filter { it.second.totalSeconds > 0 }
            .sortedByDescending { it.second.totalSeconds }.take(q("limit", 50)).mapIndexed { i, (u, s) ->
                LeaderboardUser(i + 1, u.id, u.username, u.rennerexNumber, u.nickname, u.avatar, s.totalSeconds, s.totalSongs)
            }
    }

    // ---- 评论、回复、通知 ----
    r("GET", "/api/music/(\\d+)/comments") {
        val musicId = id()
        page(st.comments.filter { it.music_id == musicId && it.parent_id == null }.sortedByDescending { it.id }.map { comment(st, it) })
    }
    r("POST", "/api/music/(\\d+)/comments") {
        val user = user()
        st.song(id()) ?: fail(404, "歌曲不存在")
        val content = str("content")?.trim().orEmpty().ifEmpty { fail(400, "评论内容不能为空") }
        comment(st, StubComment(st.newId(), id(), user.id, null, null, content, fmt(now())).also { st.comments.add(it) })
    }
    r("POST", "/api/comments/(\\d+)/replies") {
        val user = user()
        val target = st.comment(id()) ?: fail(404, "评论不存在")
        val content = str("content")?.trim().orEmpty().ifEmpty { fail(400, "回复内容不能为空") }
        // 回复一条回复：挂到它的顶层评论下，并记下被回复的人
        val reply = StubComment(st.newId(), target.music_id, user.id, target.parent_id ?: target.id,
            if (target.parent_id != null) target.user_id else null, content, fmt(now()))
        st.comments.add(reply)
        if (target.user_id != user.id) {
            val n = StubNotification(st.newId(), target.user_id, user.id, reply.id, reply.music_id, content, false, reply.created_at)
            st.notifications.add(n)
            stub.push(target.user_id, linkedMapOf("type" to "reply", "data" to st.notification(n)))
        }
        reply(st, reply)
    }
    r("DELETE", "/api/comments/(\\d+)") {
        val user = user()
        val c = st.comment(id()) ?: fail(404, "评论不存在")
        if (c.user_id != user.id) fail(403, "只能删除自己的评论")
        st.comments.removeIf { it.id == c.id || it.parent_id == c.id }
        null
    }
    r("GET", "/api/notifications") {
        val u = user()
        st.notifications.filter { it.to_user_id == u.id }.sortedByDescending { it.id }.map { st.notification(it) }
    }
    r("PUT", "/api/notifications/read") { val u = user(); st.notifications.filter { it.to_user_id == u.id }.forEach { it.is_read = true }; null }

    // ---- 扫码登录电视、连接码 ----
    r("GET", "/api/auth/qrcode/([^/]+)") {
        val qr = st.qrCodes[arg()]
        when {
            qr == null -> QRCodeParseData(false, null, null, 0, "invalid")
            qr.usedBy != null -> QRCodeParseData(false, qr.deviceName, qr.deviceType, 0, "used")
            qr.expiresAt <= now() -> QRCodeParseData(false, qr.deviceName, qr.deviceType, 0, "expired")
            else -> QRCodeParseData(true, qr.deviceName, qr.deviceType, ((qr.expiresAt - now()) / 1000).toInt(), null)
        }
    }
    r("POST", "/api/auth/qrcode/([^/]+)/confirm") {
        val user = user()
        val qr = st.qrCodes[arg()] ?: fail(404, "二维码无效")
        if (qr.usedBy != null) fail(400, "该二维码已被使用")
        if (qr.expiresAt <= now()) fail(400, "二维码已过期")
        qr.usedBy = user.id
        null
    }
    r("POST", "/api/tv/connection-code/verify") {
        val user = user()
        val (deviceId, deviceName) = st.connectionCodes[str("code")?.trim()] ?: fail(404, "连接码无效或已过期")
        linkedMapOf("deviceId" to deviceId, "deviceName" to deviceName, "userId" to user.id)
    }

    // ---- 应用更新 ----
    r("GET", "/api/app/version") {
        val v = st.appVersion
        linkedMapOf("versionCode" to v.versionCode, "versionName" to v.versionName,
            "downloadUrl" to "/media/apk/yunneng-${v.versionCode}.apk", "updateLog" to v.updateLog,
            "forceUpdate" to v.forceUpdate, "fileSize" to StubMediaBytes.apk(v.versionCode, v.versionName).size.toLong())
    }
}

private fun categories(st: MusicStubState) = st.categories.map { linkedMapOf("id" to it.id, "name" to it.name, "cover" to "/media/covers/category-${it.id}") }

/** 今日推荐：按日期轮换的一份真实歌单。 */
private fun daily(st: MusicStubState) = st.recommendationPlaylist("daily", "每日推荐") {
    val shift = MusicStubState.today().hashCode().mod(st.songs.size)
    (st.songs.drop(shift) + st.songs.take(shift)).take(6).map { it to "今日为你挑选" }
}

private fun recommendationData(st: MusicStubState, type: String, p: StubPlaylist) =
    linkedMapOf("type" to type, "playlist" to st.recommendation(p), "list" to st.playlist(p, withSongs = true).musicList)

private fun comment(st: MusicStubState, c: StubComment): Comment {
    val author = st.user(c.user_id)
    val replies = st.comments.filter { it.parent_id == c.id }.sortedBy { it.id }.map { reply(st, it) }
    return Comment(c.id, c.music_id, c.user_id, author?.nickname ?: "", author?.avatar ?: "", c.content, 0, replies.size,
        c.created_at, replies)
}

private fun reply(st: MusicStubState, c: StubComment): CommentReply {
    val author = st.user(c.user_id)
    return CommentReply(c.id, c.parent_id ?: 0, c.user_id, author?.nickname ?: "", author?.avatar ?: "",
        st.user(c.reply_to_user_id)?.nickname, c.reply_to_user_id, c.content, c.created_at)
}
