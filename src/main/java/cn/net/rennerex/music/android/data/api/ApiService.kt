/*
 * Exposes the music server's HTTP API as suspend functions that each return a Result. Every
 * endpoint builds an absolute URL with url(), sends it through the raw* and execute layer on one
 * OkHttp client, and decodes the JSON envelope with Gson through parse plus unwrap, envelope or
 * done, all inside call. Endpoints that need a session go through the auth*WithRetry helpers,
 * login-optional ones through optionalGet, and file uploads through upload. upload handles a 401
 * itself using tryRefreshToken, which serializes refreshes behind a mutex and stores the new
 * tokens in SessionManager. The shared state is baseUrl, read on every request, and the
 * session-expired callback; with no callback registered, an expiry shows up only as a failed
 * Result.
 */
package cn.net.rennerex.music.android.data.api

import android.content.ContentResolver
import android.net.Uri

import cn.net.rennerex.music.android.data.model.Album
import cn.net.rennerex.music.android.data.model.AlbumListResponse
import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.Comment
import cn.net.rennerex.music.android.data.model.CommentListData
import cn.net.rennerex.music.android.data.model.CommentListResponse
import cn.net.rennerex.music.android.data.model.CommentNotification
import cn.net.rennerex.music.android.data.model.CommentReply
import cn.net.rennerex.music.android.data.model.ConnectionCodeData
import cn.net.rennerex.music.android.data.model.ConnectionCodeVerifyResponse
import cn.net.rennerex.music.android.data.model.FavoriteBatchCheckResponse
import cn.net.rennerex.music.android.data.model.FavoriteListData
import cn.net.rennerex.music.android.data.model.FavoriteListResponse
import cn.net.rennerex.music.android.data.model.GenericResponse
import cn.net.rennerex.music.android.data.model.HomeData
import cn.net.rennerex.music.android.data.model.HotArtist
import cn.net.rennerex.music.android.data.model.HotSearchItem
import cn.net.rennerex.music.android.data.model.LeaderboardResponse
import cn.net.rennerex.music.android.data.model.LeaderboardUser
import cn.net.rennerex.music.android.data.model.ListeningStats
import cn.net.rennerex.music.android.data.model.ListeningStatsResponse
import cn.net.rennerex.music.android.data.model.LoginData
import cn.net.rennerex.music.android.data.model.LoginResponse
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.NotificationListResponse
import cn.net.rennerex.music.android.data.model.PlayHistoryListData
import cn.net.rennerex.music.android.data.model.PlayHistoryListResponse
import cn.net.rennerex.music.android.data.model.Playlist
import cn.net.rennerex.music.android.data.model.PlaylistFavoriteCheckResponse
import cn.net.rennerex.music.android.data.model.PlaylistFavoriteListData
import cn.net.rennerex.music.android.data.model.PlaylistFavoriteListResponse
import cn.net.rennerex.music.android.data.model.PlaylistListResponse
import cn.net.rennerex.music.android.data.model.PrivacySettings
import cn.net.rennerex.music.android.data.model.PrivacySettingsResponse
import cn.net.rennerex.music.android.data.model.ProfileResponse
import cn.net.rennerex.music.android.data.model.PublicProfile
import cn.net.rennerex.music.android.data.model.PublicProfileResponse
import cn.net.rennerex.music.android.data.model.QRCodeParseData
import cn.net.rennerex.music.android.data.model.QRCodeParseResponse
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist
import cn.net.rennerex.music.android.data.model.RecommendationResponse
import cn.net.rennerex.music.android.data.model.RefreshTokenResponse
import cn.net.rennerex.music.android.data.model.RegisterResponse
import cn.net.rennerex.music.android.data.model.SearchResult
import cn.net.rennerex.music.android.data.model.UserInfo
import cn.net.rennerex.music.android.data.preferences.SessionManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.io.File
import java.lang.reflect.Type
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * 音乐服务器接口
 *
 * 所有接口返回信封 {code, message, data}，code == 200 为成功，其余以 message 作为失败原因。
 * 需要登录的接口经由 auth*WithRetry（401 时刷新Token并重试一次）；上传经由 postMultipartFile。
 * 所有挂起函数自行切换到 IO 线程，异常以 Result.failure 返回。
 */
object ApiService {

    /** 服务器地址（设置项），测试与本地运行指向替身服务器 */
    @Volatile
    var baseUrl: String = "https://music-api.example"

    /**
     * One Gson instance is shared by every request and response; Gson is thread-safe, so
     * concurrent coroutines can use it together.
     */
    private val gson = Gson()
    /**
     * Attached to every POST and PUT body; those bodies are always JSON text, either from
     * gson.toJson or a literal "{}".
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * One shared client, so connections are pooled across calls; a connect taking over 15 s, or a
     * single read stalling for 30 s, fails the call with an exception.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // ==================== 信封类型 ====================

    private val homeDataType: Type = object : TypeToken<ApiResponse<HomeData>>() {}.type
    /**
     * Each TypeToken keeps the generic argument that erasure would drop, so Gson builds data as
     * the right class instead of a generic map; each one is built once and reused.
     */
    private val playlistType: Type = object : TypeToken<ApiResponse<Playlist>>() {}.type
    private val playlistListType: Type = object : TypeToken<ApiResponse<PlaylistListResponse>>() {}.type
    private val albumListType: Type = object : TypeToken<ApiResponse<AlbumListResponse>>() {}.type
    private val albumType: Type = object : TypeToken<ApiResponse<Album>>() {}.type
    private val musicListType: Type = object : TypeToken<ApiResponse<List<Music>>>() {}.type
    private val musicType: Type = object : TypeToken<ApiResponse<Music>>() {}.type
    private val hotSearchListType: Type = object : TypeToken<ApiResponse<List<HotSearchItem>>>() {}.type
    private val hotArtistListType: Type = object : TypeToken<ApiResponse<List<HotArtist>>>() {}.type
    private val searchResultType: Type = object : TypeToken<ApiResponse<SearchResult>>() {}.type
    private val commentType: Type = object : TypeToken<ApiResponse<Comment>>() {}.type
    private val commentReplyType: Type = object : TypeToken<ApiResponse<CommentReply>>() {}.type
    /**
     * Upload replies carry data as a string map, and upload reads only its url entry.
     */
    private val uploadType: Type = object : TypeToken<ApiResponse<Map<String, String>>>() {}.type

    // ==================== 基础请求 ====================

    /** GET，返回 (HTTP状态码, 响应文本)；网络错误抛出 */
    suspend fun rawGet(url: String, token: String?): Pair<Int, String> =
        execute(Request.Builder().url(url).get(), token)

    /**
     * Sends body as JSON; a null token sends no Authorization header, as the refresh and public
     * calls do.
     */
    suspend fun rawPost(url: String, body: String, token: String?): Pair<Int, String> =
        execute(Request.Builder().url(url).post(body.toRequestBody(jsonType)), token)

    suspend fun rawPut(url: String, body: String, token: String?): Pair<Int, String> =
        execute(Request.Builder().url(url).put(body.toRequestBody(jsonType)), token)

    suspend fun rawDelete(url: String, token: String?): Pair<Int, String> =
        execute(Request.Builder().url(url).delete(), token)

    /**
     * Shared by all raw* methods: it runs the blocking OkHttp call on the IO dispatcher and
     * returns the status with the whole body text. A 4xx or 5xx status is returned, not thrown, so
     * each caller decides what counts as an error; I/O failures propagate as exceptions.
     */
    private suspend fun execute(builder: Request.Builder, token: String?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // Adds the bearer header only when a token is given.
            token?.let { builder.header("Authorization", "Bearer $it") }
            // use closes the response even if reading the body throws; a missing body becomes an
            // empty string.
            client.newCall(builder.build()).execute().use { it.code to (it.body?.string() ?: "") }
        }

    // ==================== Token 刷新与会话过期 ====================

    private val refreshMutex = Mutex()

    /**
     * 用 refreshToken 换取新的双Token并保存。
     * 串行执行：等锁期间已被其他协程刷新过时直接返回成功，避免重复使用已轮换的 refreshToken。
     */
    suspend fun tryRefreshToken(): Boolean {
        // Read before waiting on the lock, so a token that differs after the lock is taken shows
        // another coroutine already refreshed. Example: two requests get 401 with token A; the
        // first refreshes to B, and the second then sees B != A and returns true without a second
        // refresh request.
        val tokenBefore = SessionManager.token
        return refreshMutex.withLock {
            val current = SessionManager.token
            if (current != null && current != tokenBefore) return@withLock true
            // With no stored refresh token there is nothing to exchange, so the caller treats the
            // session as expired.
            val refresh = SessionManager.refreshToken ?: return@withLock false
            try {
                // Sent without a bearer token, since the old access token is the one that failed.
                val (code, body) = rawPost(url("/api/auth/refresh"), gson.toJson(mapOf("refreshToken" to refresh)), null)
                if (code != 200) return@withLock false
                // Only a body whose own code is also 200 and that has data counts; anything else
                // is a failed refresh.
                val data = gson.fromJson(body, RefreshTokenResponse::class.java)
                    ?.takeIf { it.code == 200 }?.data ?: return@withLock false
                SessionManager.updateTokens(data.token, data.refreshToken)
                // Success only if SessionManager now holds the new token, so an update the store
                // did not keep counts as a failure.
                SessionManager.token == data.token
            } catch (e: Exception) {
                // Network and parse errors give false instead of propagating, so callers take the
                // expired-session path.
                false
            }
        }
    }

    /**
     * Set through setOnSessionExpired and read through onSessionExpired; while it is null, an
     * expiry is reported only as a failed Result.
     */
    private var sessionExpiredCallback: (() -> Unit)? = null

    /** 会话过期回调（可能在 IO 线程调用） */
    val onSessionExpired: (() -> Unit)? get() = sessionExpiredCallback

    fun setOnSessionExpired(callback: () -> Unit) {
        sessionExpiredCallback = callback
    }

    // ==================== 地址 ====================

    /** 相对路径拼接服务器地址；完整URL与本地文件路径原样返回 */
    fun getFullUrl(url: String): String = when {
        // Empty input stays empty instead of turning into the bare server address.
        url.isEmpty() -> ""
        url.startsWith("http://") || url.startsWith("https://") -> url
        isLocalFile(url) -> url
        else -> baseUrl.trimEnd('/') + "/" + url.trimStart('/')
    }

    /** 是否本地文件的绝对路径（已下载的歌曲与封面）；服务器相对路径如 /uploads/x.jpg 不算 */
    fun isLocalFile(url: String): Boolean =
        url.startsWith("/storage/") || url.startsWith("/sdcard/") || url.startsWith("/data/") ||
            (url.startsWith("/") && File(url).isFile)

    private fun url(path: String): String = baseUrl.trimEnd('/') + path

    /**
     * Percent-encodes user text for query strings and path segments; URLEncoder uses form
     * encoding, so a space becomes "+" and "&" becomes "%26".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    // ==================== 公共辅助 ====================

    /** 在 IO 线程执行，异常转为 Result.failure */
    private suspend fun <T> call(block: suspend () -> Result<T>): Result<T> = withContext(Dispatchers.IO) {
        // Runs block on IO and returns its Result as is; HTTP, parse and envelope exceptions
        // thrown inside all become Result.failure.
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so cancelling the caller's coroutine still stops it,
            // instead of being reported as an ordinary failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 无需登录的 GET */
    private suspend fun publicGet(url: String): String {
        val (code, body) = rawGet(url, null)
        // Any status of 400 or above throws before the body is parsed, so a message in an error
        // body is never read; call turns the exception into a failure.
        if (code >= 400) throw Exception("服务器错误 ($code)")
        return body
    }

    /**
     * Serializes body, usually a map, to JSON and posts it without a token; the same 400-and-above
     * rule as publicGet applies.
     */
    private suspend fun publicPost(url: String, body: Any): String {
        val (code, text) = rawPost(url, gson.toJson(body), null)
        if (code >= 400) throw Exception("服务器错误 ($code)")
        return text
    }

    /** 登录可选的 GET：有Token时带上（失效时刷新），否则匿名 */
    private suspend fun optionalGet(url: String): String =
        if (SessionManager.token != null) authGetWithRetry(url) else publicGet(url)

    /**
     * Maps an envelope to a Result: code 200 with data succeeds, code 200 without data fails with
     * a fixed empty-data message, and any other code fails with the server message. A null or
     * empty message falls back to one that includes the code, e.g. code 403 with message "" gives
     * "请求失败 (403)".
     */
    private fun <T> unwrap(code: Int, message: String?, data: T?): Result<T> = when {
        code == 200 && data != null -> Result.success(data)
        code == 200 -> Result.failure(Exception("返回数据为空"))
        else -> Result.failure(Exception(message?.ifEmpty { null } ?: "请求失败 ($code)"))
    }

    private fun <T> envelope(body: String, type: Type): Result<T> {
        // Gson returns null for an empty body, which is reported as empty data instead of
        // throwing.
        val resp: ApiResponse<T>? = gson.fromJson(body, type)
        return if (resp == null) Result.failure(Exception("返回数据为空")) else unwrap(resp.code, resp.message, resp.data)
    }

    /** 无数据的响应，仅看 code */
    private fun done(body: String): Result<Unit> {
        // For endpoints where only success matters: a null parse or a non-200 code fails, using
        // the server message when it is non-empty.
        val resp = gson.fromJson(body, GenericResponse::class.java)
        return if (resp?.code == 200) Result.success(Unit)
        else Result.failure(Exception(resp?.message?.ifEmpty { null } ?: "请求失败"))
    }

    /**
     * reified R lets callers name the response class directly; a null parse, as from an empty
     * body, throws, and call turns that into a failure.
     */
    private inline fun <reified R : Any> parse(body: String): R =
        gson.fromJson(body, R::class.java) ?: throw Exception("返回数据为空")

    // ==================== 认证 ====================

    suspend fun login(username: String, password: String): Result<LoginData> = call {
        // Login and register post without a token, since no session exists yet.
        val response = parse<LoginResponse>(publicPost(url("/api/auth/login"), mapOf("username" to username, "password" to password)))
        unwrap(response.code, response.message, response.data)
    }

    suspend fun register(username: String, password: String, nickname: String? = null): Result<LoginData> = call {
        // nickname is left out of the body when null, not sent as a JSON null.
        val req = buildMap { put("username", username); put("password", password); nickname?.let { put("nickname", it) } }
        val response = parse<RegisterResponse>(publicPost(url("/api/auth/register"), req))
        unwrap(response.code, response.message, response.data)
    }

    /** 通知服务器注销；本地会话由调用方清理 */
    suspend fun logout(): Result<Unit> = call { done(authPostWithRetry(url("/api/auth/logout"), "{}")) }

    // ==================== 用户 ====================

    suspend fun getProfile(): Result<UserInfo> = call {
        val response = parse<ProfileResponse>(authGetWithRetry(url("/api/user/profile")))
        unwrap(response.code, response.message, response.data)
    }

    /** 只提交非空字段；rennerex 对应服务器字段 rennerexNumber */
    suspend fun updateProfile(nickname: String? = null, rennerex: String? = null): Result<UserInfo> = call {
        // Only non-null arguments go into the body, so fields not given are not sent at all; with
        // both null the body is {}.
        val req = buildMap { nickname?.let { put("nickname", it) }; rennerex?.let { put("rennerexNumber", it) } }
        val response = parse<ProfileResponse>(authPutWithRetry(url("/api/user/profile"), gson.toJson(req)))
        unwrap(response.code, response.message, response.data)
    }

    suspend fun uploadAvatar(uri: Uri, fileName: String, mimeType: String, contentResolver: ContentResolver): Result<String> =
        upload("/api/user/avatar", uri, fileName, mimeType, contentResolver)

    suspend fun uploadBackground(uri: Uri, fileName: String, mimeType: String, contentResolver: ContentResolver): Result<String> =
        upload("/api/user/background", uri, fileName, mimeType, contentResolver)

    /**
     * 上传单个文件（字段 file），返回服务器保存后的地址。
     * postMultipartFile 不返回状态码，因此按 JSON 的 code 判断 401：刷新Token后重试一次。
     */
    private suspend fun upload(
        path: String, uri: Uri, fileName: String, mimeType: String, contentResolver: ContentResolver
    ): Result<String> = call {
        // A lambda, so the same multipart request can be sent again with a refreshed token; each
        // send passes the same uri.
        val send = { token: String -> postMultipartFile(url(path), token, "file", fileName, mimeType, contentResolver, uri) }
        // Uploads need a session; with no token the call fails before any request is sent.
        val token = SessionManager.token ?: throw Exception("请先登录")
        // If the reply does not parse, resp stays null and the call ends in the upload failure
        // below.
        var resp: ApiResponse<Map<String, String>>? = gson.fromJson(send(token), uploadType)
        if (resp?.code == 401) {
            // When the refresh fails, the session-expired callback runs before the failure is
            // returned.
            if (!tryRefreshToken()) {
                onSessionExpired?.invoke()
                throw Exception("登录已过期，请重新登录")
            }
            // Retried exactly once with the token the refresh stored; a second 401 means the new
            // token is also rejected and is treated as expiry.
            resp = gson.fromJson(send(SessionManager.token!!), uploadType)
            if (resp?.code == 401) {
                onSessionExpired?.invoke()
                throw Exception("登录已过期，请重新登录")
            }
        }
        // The saved address is the url entry of data; a 200 reply without it fails as empty data.
        if (resp == null) Result.failure(Exception("上传失败")) else unwrap(resp.code, resp.message, resp.data?.get("url"))
    }

    suspend fun getPrivacySettings(): Result<PrivacySettings> = call {
        val response = parse<PrivacySettingsResponse>(authGetWithRetry(url("/api/user/privacy")))
        unwrap(response.code, response.message, response.data)
    }

    /** 更新单个隐私开关：showOnLeaderboard / showListeningStats / showPlayHistory / showFavorites */
    suspend fun updateSinglePrivacyField(field: String, value: Boolean): Result<PrivacySettings> = call {
        // field is sent as the only key, e.g. "showFavorites" with false gives
        // {"showFavorites":false}; the reply is decoded as the full settings object.
        val response = parse<PrivacySettingsResponse>(authPutWithRetry(url("/api/user/privacy"), gson.toJson(mapOf(field to value))))
        unwrap(response.code, response.message, response.data)
    }

    suspend fun getPublicProfile(userId: Int): Result<PublicProfile> = call {
        // Through optionalGet, a logged-in viewer's token is sent while anonymous users can still
        // fetch the profile.
        val response = parse<PublicProfileResponse>(optionalGet(url("/api/users/$userId/profile")))
        unwrap(response.code, response.message, response.data)
    }

    // ==================== 首页与发现 ====================

    suspend fun getHomeData(): Result<HomeData> = call { envelope(optionalGet(url("/api/home")), homeDataType) }

    /**
     * Endpoints decoded with envelope use a TypeToken because data is generic; the public ones
     * send no token.
     */
    suspend fun getMusicDetail(id: Int): Result<Music> = call { envelope(publicGet(url("/api/music/$id")), musicType) }

    suspend fun getMusicRank(limit: Int): Result<List<Music>> = call {
        envelope(publicGet(url("/api/music/rank?limit=$limit")), musicListType)
    }

    suspend fun getHotArtists(limit: Int = 20): Result<List<HotArtist>> = call {
        envelope(publicGet(url("/api/artists/hot?limit=$limit")), hotArtistListType)
    }

    suspend fun getAlbumList(page: Int = 1, pageSize: Int = 20): Result<AlbumListResponse> = call {
        envelope(publicGet(url("/api/albums?page=$page&pageSize=$pageSize")), albumListType)
    }

    suspend fun getAlbumDetail(albumId: Int): Result<Album> = call { envelope(publicGet(url("/api/albums/$albumId")), albumType) }

    suspend fun getPlaylistList(page: Int = 1, pageSize: Int = 20): Result<PlaylistListResponse> = call {
        envelope(publicGet(url("/api/playlists?page=$page&pageSize=$pageSize")), playlistListType)
    }

    /** 歌单详情（含 musicList），推荐歌单也按此获取 */
    suspend fun getPlaylistDetail(playlistId: Int): Result<Playlist> = call {
        envelope(optionalGet(url("/api/playlists/$playlistId")), playlistType)
    }

    // ==================== 搜索 ====================

    suspend fun search(keyword: String): Result<SearchResult> = call {
        // The keyword is encoded so spaces, "&" and non-ASCII text stay inside the keyword
        // parameter; e.g. "a&b" is sent as a%26b.
        envelope(optionalGet(url("/api/search?keyword=${enc(keyword)}")), searchResultType)
    }

    suspend fun getHotSearches(limit: Int): Result<List<HotSearchItem>> = call {
        envelope(publicGet(url("/api/search/hot?limit=$limit")), hotSearchListType)
    }

    // ==================== 推荐 ====================

    suspend fun getDailyRecommendations(): Result<RecommendationPlaylist> = call {
        val response = parse<RecommendationResponse>(optionalGet(url("/api/recommendations/daily")))
        // The playlist sits one level inside data; a missing data or a missing playlist both fail
        // as empty data.
        unwrap(response.code, response.message, response.data?.playlist)
    }

    suspend fun getPersonalRecommendations(): Result<RecommendationPlaylist> = call {
        // Needs a session, unlike the daily list, which falls back to an anonymous request.
        val response = parse<RecommendationResponse>(authGetWithRetry(url("/api/recommendations/personal")))
        unwrap(response.code, response.message, response.data?.playlist)
    }

    // ==================== 收藏 ====================

    suspend fun getFavorites(page: Int = 1, pageSize: Int = 50): Result<FavoriteListData> = call {
        val response = parse<FavoriteListResponse>(authGetWithRetry(url("/api/favorites?page=$page&pageSize=$pageSize")))
        unwrap(response.code, response.message, response.data)
    }

    suspend fun addFavorite(musicId: Int): Result<Unit> = call {
        // These bodies use snake_case keys such as music_id, while the profile and privacy bodies
        // use camelCase.
        done(authPostWithRetry(url("/api/favorites"), gson.toJson(mapOf("music_id" to musicId))))
    }

    suspend fun removeFavorite(musicId: Int): Result<Unit> = call { done(authDeleteWithRetry(url("/api/favorites/$musicId"))) }

    suspend fun checkFavorites(musicIds: List<Int>): Result<Map<Int, Boolean>> = call {
        // All ids go in one request; the map sends each id to its state, and a missing favorites
        // field fails as empty data.
        val response = parse<FavoriteBatchCheckResponse>(authPostWithRetry(url("/api/favorites/check"), gson.toJson(mapOf("music_ids" to musicIds))))
        unwrap(response.code, response.message, response.data?.favorites)
    }

    suspend fun addPlaylistFavorite(playlistId: Int): Result<Unit> = call {
        // The playlist id is in the path, so the body is an empty JSON object.
        done(authPostWithRetry(url("/api/playlists/$playlistId/favorite"), "{}"))
    }

    suspend fun removePlaylistFavorite(playlistId: Int): Result<Unit> = call {
        done(authDeleteWithRetry(url("/api/playlists/$playlistId/favorite")))
    }

    suspend fun checkPlaylistFavorite(playlistId: Int): Result<Boolean> = call {
        val response = parse<PlaylistFavoriteCheckResponse>(authGetWithRetry(url("/api/playlists/$playlistId/favorite")))
        // A missing data fails instead of being read as not favorited.
        unwrap(response.code, response.message, response.data?.isFavorited)
    }

    suspend fun getPlaylistFavorites(page: Int = 1, pageSize: Int = 50): Result<PlaylistFavoriteListData> = call {
        val response = parse<PlaylistFavoriteListResponse>(authGetWithRetry(url("/api/playlist-favorites?page=$page&pageSize=$pageSize")))
        unwrap(response.code, response.message, response.data)
    }

    // ==================== 播放历史与统计 ====================

    suspend fun getPlayHistory(page: Int = 1, pageSize: Int = 50): Result<PlayHistoryListData> = call {
        val response = parse<PlayHistoryListResponse>(authGetWithRetry(url("/api/history?page=$page&pageSize=$pageSize")))
        unwrap(response.code, response.message, response.data)
    }

    /** 上报一次播放（收听秒数），服务器据此更新历史、统计、排行与播放次数 */
    suspend fun reportPlay(musicId: Int, durationSeconds: Int): Result<Unit> = call {
        // duration is whole seconds; MusicPlayer sends only positive values.
        done(authPostWithRetry(url("/api/history"), gson.toJson(mapOf("music_id" to musicId, "duration" to durationSeconds))))
    }

    suspend fun clearHistory(): Result<Unit> = call { done(authDeleteWithRetry(url("/api/history"))) }

    suspend fun getListeningStats(): Result<ListeningStats> = call {
        val response = parse<ListeningStatsResponse>(authGetWithRetry(url("/api/stats/listening")))
        unwrap(response.code, response.message, response.data)
    }

    suspend fun getLeaderboard(limit: Int = 50): Result<List<LeaderboardUser>> = call {
        // optionalGet sends the token when present, so the leaderboard also works for anonymous
        // users.
        val response = parse<LeaderboardResponse>(optionalGet(url("/api/stats/leaderboard?limit=$limit")))
        unwrap(response.code, response.message, response.data)
    }

    // ==================== 评论与通知 ====================

    suspend fun getComments(musicId: Int, page: Int = 1, pageSize: Int = 20): Result<CommentListData> = call {
        // Comments can be read without logging in; a stored token is sent when present.
        val response = parse<CommentListResponse>(optionalGet(url("/api/music/$musicId/comments?page=$page&pageSize=$pageSize")))
        unwrap(response.code, response.message, response.data)
    }

    suspend fun createComment(musicId: Int, content: String): Result<Comment> = call {
        // The created comment comes back in data and is returned as is.
        envelope(authPostWithRetry(url("/api/music/$musicId/comments"), gson.toJson(mapOf("content" to content))), commentType)
    }

    /** 回复评论；parentId 可以是顶层评论或某条回复 */
    suspend fun replyComment(parentId: Int, content: String): Result<CommentReply> = call {
        envelope(authPostWithRetry(url("/api/comments/$parentId/replies"), gson.toJson(mapOf("content" to content))), commentReplyType)
    }

    suspend fun deleteComment(commentId: Int): Result<Unit> = call { done(authDeleteWithRetry(url("/api/comments/$commentId"))) }

    suspend fun getNotifications(): Result<List<CommentNotification>> = call {
        val response = parse<NotificationListResponse>(authGetWithRetry(url("/api/notifications")))
        unwrap(response.code, response.message, response.data)
    }

    /**
     * Marks notifications read with one PUT and an empty body; no notification id is sent.
     */
    suspend fun markNotificationsRead(): Result<Unit> = call { done(authPutWithRetry(url("/api/notifications/read"), "{}")) }

    // ==================== 电视扫码登录与连接码 ====================

    /** 解析电视登录二维码（无需登录）；过期或已使用时 valid=false 并带 reason */
    suspend fun parseQRCode(code: String): Result<QRCodeParseData> = call {
        // The scanned code is URL-encoded before going into the path; no session is needed, so
        // this works before login.
        val response = parse<QRCodeParseResponse>(publicGet(url("/api/auth/qrcode/${enc(code)}")))
        unwrap(response.code, response.message, response.data)
    }

    suspend fun confirmTVLogin(loginCode: String): Result<Unit> = call {
        // Confirmation is authenticated, so the TV login goes to the account whose token is sent.
        done(authPostWithRetry(url("/api/auth/qrcode/${enc(loginCode)}/confirm"), "{}"))
    }

    suspend fun verifyConnectionCode(code: String): Result<ConnectionCodeData> = call {
        // The connection code goes in a JSON body with the user's token, not in the path.
        val response = parse<ConnectionCodeVerifyResponse>(authPostWithRetry(url("/api/tv/connection-code/verify"), gson.toJson(mapOf("code" to code))))
        unwrap(response.code, response.message, response.data)
    }
}
