/*
 * Holds the route strings for detail screens that are not in the bottom navigation bar, one object
 * per screen. For screens that take arguments, `route` holds the pattern with `{placeholder}`
 * names. A `createRoute` helper fills those names in to build a concrete path. Free text and URLs
 * are URL-encoded in UTF-8 first, while numbers and booleans are inserted as they are.
 */
package cn.net.rennerex.music.android.ui.navigation

import java.net.URLEncoder

/** 详情页面（不在导航栏显示） */
sealed class DetailScreen(val route: String) {
    /** 播放页面 */
    data object Player : DetailScreen("player")

    /** 登录页面 */
    data object Login : DetailScreen("login")

    /** 注册页面 */
    data object Register : DetailScreen("register")

    /** 搜索页面 */
    data object Search : DetailScreen("search")

    /** 设置页面 */
    data object Settings : DetailScreen("settings")

    /** 关于页面 */
    data object About : DetailScreen("about")

    /** 评论页面 */
    data object Comments : DetailScreen("comments/{musicId}/{musicTitle}?commentId={commentId}&highlightReplyId={highlightReplyId}") {
        /**
         * Only non-null optional arguments become query parameters. For example, createRoute(5, "A
         * B", commentId = 9) gives "comments/5/A+B?commentId=9".
         */
        fun createRoute(
            musicId: Int,
            musicTitle: String,
            commentId: Int? = null,
            highlightReplyId: Int? = null,
        ): String {
            // The title is a path segment, so characters such as "/" or "?" are encoded and cannot
            // split the path. URLEncoder uses form encoding, so a space becomes "+".
            val musicTitleEncoded = URLEncoder.encode(musicTitle, "UTF-8")
            val params = mutableListOf<String>()
            commentId?.let { params.add("commentId=$it") }
            highlightReplyId?.let { params.add("highlightReplyId=$it") }
            // With both options null, no "?" is added and the result is just "comments/5/A+B".
            // With only highlightReplyId = 3, the suffix is "?highlightReplyId=3".
            val queryString = if (params.isNotEmpty()) "?${params.joinToString("&")}" else ""
            return "comments/$musicId/$musicTitleEncoded$queryString"
        }
    }

    /** 排行榜详情页面 */
    data object Leaderboard : DetailScreen("leaderboard")

    /** 专辑详情页面 */
    data object AlbumDetail : DetailScreen("album/{id}") {
        /**
         * The id is inserted as it is, so createRoute(12) gives "album/12".
         */
        fun createRoute(id: Int) = "album/$id"
    }

    /** 歌单详情页面 */
    data object PlaylistDetail : DetailScreen("playlist/{id}") {
        fun createRoute(id: Int) = "playlist/$id"
    }

    /** 播放历史页面 */
    data object History : DetailScreen("history")

    /** 收藏页面 */
    data object Favorites : DetailScreen("favorites")

    /** 下载音乐页面 */
    data object DownloadedMusic : DetailScreen("downloaded_music")

    /** 通知页面 */
    data object Notifications : DetailScreen("notifications")

    /** 编辑资料页面 */
    data object EditProfile : DetailScreen("edit_profile")

    /** 个人主页页面 */
    data object UserProfile : DetailScreen("user_profile/{userId}") {
        fun createRoute(userId: Int) = "user_profile/$userId"
    }

    /** 头像大图查看页面 */
    data object AvatarDetail : DetailScreen("avatar_detail?avatarUrl={avatarUrl}&isOwn={isOwn}") {
        /**
         * The URL is encoded so that its own ":", "/", "?" and "&" do not end the avatarUrl value
         * early. isOwn is written as "true" or "false".
         */
        fun createRoute(avatarUrl: String, isOwn: Boolean) =
            "avatar_detail?avatarUrl=${URLEncoder.encode(avatarUrl, "UTF-8")}&isOwn=$isOwn"
    }
    /** 背景图查看页面 */
    data object BackgroundDetail : DetailScreen("background_detail?backgroundUrl={backgroundUrl}&isOwn={isOwn}") {
        /**
         * This follows the same scheme as AvatarDetail, with backgroundUrl encoded and isOwn
         * written as it is.
         */
        fun createRoute(backgroundUrl: String, isOwn: Boolean) =
            "background_detail?backgroundUrl=${URLEncoder.encode(backgroundUrl, "UTF-8")}&isOwn=$isOwn"
    }

    /** 二维码扫描页面 */
    data object QRCodeScan : DetailScreen("qrcode_scan")

    /** 电视端遥控页面 */
    data object TVRemote : DetailScreen("tv_remote")

    /** 音乐设置页面 */
    data object PlayerSettings : DetailScreen("player_settings")

    /** 隐私设置页面 */
    data object PrivacySettings : DetailScreen("privacy_settings")

    /** 安全中心页面 */
    data object SecurityCenter : DetailScreen("security_center")

    /** 存储管理页面 */
    data object StorageManagement : DetailScreen("storage_management")
}
