/*
 * Hosts the app's single navigation graph inside a Scaffold and shows a bottom bar only on the
 * three tab routes. Four LaunchedEffects watch app-wide state: pending share links, a pending QR
 * login code, pushed notifications and session expiry. Each turns a value into a navigation or a
 * Toast and consumes it so it is not handled again. Every screen receives lambdas that call
 * navigate or popBackStack on the one controller, so screens never hold the controller themselves.
 * BottomBar picks its look from a settings flow and switches tabs through one shared onSelect.
 * TabItem draws one tab with an optional notification dot.
 */
package cn.net.rennerex.music.android.ui.navigation

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import cn.net.rennerex.music.android.DeepLinkHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import cn.net.rennerex.music.android.QRCodeDeepLinkHandler
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import cn.net.rennerex.music.android.data.remote.NotificationWebSocketClient
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.screens.AboutScreen
import cn.net.rennerex.music.android.ui.screens.AlbumDetailScreen
import cn.net.rennerex.music.android.ui.screens.CommentScreen
import cn.net.rennerex.music.android.ui.screens.FavoritesScreen
import cn.net.rennerex.music.android.ui.screens.HistoryScreen
import cn.net.rennerex.music.android.ui.screens.LeaderboardScreen
import cn.net.rennerex.music.android.ui.screens.NotificationsScreen
import cn.net.rennerex.music.android.ui.screens.AvatarDetailScreen
import cn.net.rennerex.music.android.ui.screens.BackgroundDetailScreen
import cn.net.rennerex.music.android.ui.screens.DiscoverScreen
import cn.net.rennerex.music.android.ui.screens.DownloadedMusicScreen
import cn.net.rennerex.music.android.ui.screens.EditProfileScreen
import cn.net.rennerex.music.android.ui.screens.HomeScreen
import cn.net.rennerex.music.android.ui.screens.LoginScreen
import cn.net.rennerex.music.android.ui.screens.MineScreen
import cn.net.rennerex.music.android.ui.screens.PlayerScreen
import cn.net.rennerex.music.android.ui.screens.PlayerSettingsScreen
import cn.net.rennerex.music.android.ui.screens.PlaylistDetailScreen
import cn.net.rennerex.music.android.ui.screens.PrivacySettingsScreen
import cn.net.rennerex.music.android.ui.screens.RegisterScreen
import cn.net.rennerex.music.android.ui.screens.SearchScreen
import cn.net.rennerex.music.android.ui.screens.UserProfileScreen
import cn.net.rennerex.music.android.ui.screens.SecurityCenterScreen
import cn.net.rennerex.music.android.ui.screens.SettingsScreen
import cn.net.rennerex.music.android.ui.screens.StorageManagementScreen
import cn.net.rennerex.music.android.ui.screens.QRCodeScanScreen
import cn.net.rennerex.music.android.ui.screens.TVRemoteScreen
import cn.net.rennerex.music.android.ui.theme.AppTextStyles
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import java.net.URLDecoder

/** 底部导航栏的三个页面 */
private val bottomTabs = listOf(Screen.Home, Screen.Discover, Screen.Mine)

/**
 * 应用导航
 * 底部导航栏 + 各页面路由；处理 Deep Link、扫码登录链接和登录过期
 */
@Composable
fun MainNavigation() {
    // The controller is remembered across recompositions. This same instance is captured by every
    // effect, the bottom bar and all screen lambdas below.
    val navController = rememberNavController()
    val context = LocalContext.current
    // Observed as state, so every navigation recomposes this function and currentRoute,
    // showBottomBar and the selected tab follow. The route is the destination's route pattern,
    // with argument placeholders, not the filled-in values.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Collected here so changing the style in settings redraws the bar at once.
    val bottomNavStyle by SettingsManager.bottomNavStyle.collectAsState()
    val hasPendingQrCode by QRCodeDeepLinkHandler.hasPendingCode.collectAsState()
    // Read as a boolean trigger. The effect below resets it through SessionManager after handling,
    // which lets a later expiry fire again.
    val sessionExpired by SessionManager.sessionExpired.collectAsState()

    // 分享链接：歌曲 → 播放并打开播放页；歌单 → 歌单详情
    // 在同一个协程里逐个处理（消费后值变为 null，不会打断正在进行的请求）
    LaunchedEffect(Unit) {
        // 导航图由 Scaffold 内的 NavHost 设置：冷启动带链接时，等到第一个返回栈条目出现再导航
        navController.currentBackStackEntryFlow.first()
        // Types other than music and playlist fall through the when and are dropped, since the
        // link is already consumed. The music branch suspends this single collector on a network
        // call, so no other link is handled until the current one finishes.
        DeepLinkHandler.pendingDeepLink.filterNotNull().collect { link ->
            DeepLinkHandler.consumePendingDeepLink()
            when (link.type) {
                "music" -> {
                    // The call returns a Result, so the outcome is split with onSuccess and
                    // onFailure. On failure the error message is put into the Toast text.
                    val result = ApiService.getMusicDetail(link.id)
                    // 导航只能在主线程
                    withContext(Dispatchers.Main) {
                        result.onSuccess { music ->
                            MusicPlayer.getInstance().setPlaylist(listOf(music))
                            navController.navigate(DetailScreen.Player.route)
                        }.onFailure { error ->
                            Toast.makeText(context, "打开歌曲失败：${error.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                "playlist" -> navController.navigate(DetailScreen.PlaylistDetail.createRoute(link.id))
            }
        }
    }

    // 扫码登录链接：打开扫码页，由扫码页消费登录码
    LaunchedEffect(hasPendingQrCode) {
        // Keyed on the flag, so this runs again each time it flips. Only true acts, and it first
        // waits for the graph the same way as the share-link effect. The flag is not reset here.
        // launchSingleTop stops a second scan page from stacking if the scan page is already on
        // top.
        if (hasPendingQrCode) {
            navController.currentBackStackEntryFlow.first()
            navController.navigate(DetailScreen.QRCodeScan.route) { launchSingleTop = true }
        }
    }

    // 运行中推送来的通知：显示一次发送者和内容
    val latestNotification by NotificationWebSocketClient.latestNotification.collectAsState()
    // Keyed on the latest value, so it runs on each new notification. It shows whatever
    // consumeLatestNotification returns, and a null return shows nothing, so a value already
    // consumed is not shown twice.
    LaunchedEffect(latestNotification) {
        // The Toast text is the sender's from_nickname and the content, joined by a colon.
        NotificationWebSocketClient.consumeLatestNotification()?.let {
            Toast.makeText(context, "${it.from_nickname}：${it.content}", Toast.LENGTH_SHORT).show()
        }
    }

    // 登录过期：提示并打开登录页
    LaunchedEffect(sessionExpired) {
        // The steps run in order: Toast, navigate to login, then mark the expiry handled so the
        // flag drops back. launchSingleTop keeps a second login page off the stack if login is
        // already showing.
        if (sessionExpired) {
            Toast.makeText(context, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
            navController.navigate(DetailScreen.Login.route) { launchSingleTop = true }
            SessionManager.onSessionExpiredHandled()
        }
    }

    // Compares against the three tab routes only, so every detail page hides the bar. Before the
    // graph is set currentRoute is null, so the first frame has no bar either.
    val showBottomBar = bottomTabs.any { it.route == currentRoute }
    // innerPadding is applied to the NavHost so page content is not drawn under the bar. The
    // floating style sits in the same bottomBar slot, so its height is reserved too.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                BottomBar(navController, currentRoute, bottomNavStyle)
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            // 各页面用 navController.navigate(DetailScreen.X.createRoute(...)) 前进，navController.popBackStack() 返回。

            // 首页、发现页，专辑详情和歌单详情
            composable(Screen.Home.route) {
                // Ids for playlists and albums become path arguments through createRoute. The
                // player and search pages take no arguments.
                HomeScreen(
                    onNavigateToSearch = { navController.navigate(DetailScreen.Search.route) },
                    onNavigateToPlaylist = { navController.navigate(DetailScreen.PlaylistDetail.createRoute(it)) },
                    onNavigateToAlbum = { navController.navigate(DetailScreen.AlbumDetail.createRoute(it)) },
                    onNavigateToPlayer = { navController.navigate(DetailScreen.Player.route) }
                )
            }
            composable(Screen.Discover.route) {
                DiscoverScreen(
                    onNavigateToPlayer = { navController.navigate(DetailScreen.Player.route) },
                    onNavigateToAlbum = { navController.navigate(DetailScreen.AlbumDetail.createRoute(it)) },
                    onNavigateToPlaylist = { navController.navigate(DetailScreen.PlaylistDetail.createRoute(it)) }
                )
            }
            // The id argument is typed IntType. If the bundle is missing it, 0 is passed to the
            // screen.
            composable(
                DetailScreen.AlbumDetail.route,
                arguments = listOf(navArgument("id") { type = NavType.IntType })
            ) { entry ->
                AlbumDetailScreen(
                    albumId = entry.arguments?.getInt("id") ?: 0,
                    onBack = { navController.popBackStack() },
                    onNavigateToPlayer = { navController.navigate(DetailScreen.Player.route) }
                )
            }
            // Same pattern as album detail: an IntType id, with 0 when absent.
            composable(
                DetailScreen.PlaylistDetail.route,
                arguments = listOf(navArgument("id") { type = NavType.IntType })
            ) { entry ->
                PlaylistDetailScreen(
                    playlistId = entry.arguments?.getInt("id") ?: 0,
                    onBack = { navController.popBackStack() },
                    onNavigateToPlayer = { navController.navigate(DetailScreen.Player.route) }
                )
            }

            // 搜索页和播放页
            composable(DetailScreen.Search.route) {
                // Search is the only page besides Mine that can open the QR scanner directly.
                SearchScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToPlayer = { navController.navigate(DetailScreen.Player.route) },
                    onNavigateToAlbum = { navController.navigate(DetailScreen.AlbumDetail.createRoute(it)) },
                    onNavigateToPlaylist = { navController.navigate(DetailScreen.PlaylistDetail.createRoute(it)) },
                    onNavigateToQRCodeScan = { navController.navigate(DetailScreen.QRCodeScan.route) }
                )
            }
            // The player route has no arguments. The comments route is built from the id and title
            // that the player passes up.
            composable(DetailScreen.Player.route) {
                PlayerScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToComments = { id, title ->
                        navController.navigate(DetailScreen.Comments.createRoute(id, title))
                    },
                    onNavigateToHistory = { navController.navigate(DetailScreen.History.route) },
                    onNavigateToTVRemote = { navController.navigate(DetailScreen.TVRemote.route) },
                    onNavigateToPlayerSettings = { navController.navigate(DetailScreen.PlayerSettings.route) }
                )
            }

            // 我的页面、登录、注册、编辑资料、个人主页、头像和背景图查看、隐私设置
            composable(Screen.Mine.route) {
                // Mine reaches most secondary pages. Avatar and background links carry the image
                // URL and an isOwn flag through createRoute.
                MineScreen(
                    onNavigateToLogin = { navController.navigate(DetailScreen.Login.route) },
                    onNavigateToEditProfile = { navController.navigate(DetailScreen.EditProfile.route) },
                    onNavigateToHistory = { navController.navigate(DetailScreen.History.route) },
                    onNavigateToFavorites = { navController.navigate(DetailScreen.Favorites.route) },
                    onNavigateToDownloaded = { navController.navigate(DetailScreen.DownloadedMusic.route) },
                    onNavigateToNotifications = { navController.navigate(DetailScreen.Notifications.route) },
                    onNavigateToLeaderboard = { navController.navigate(DetailScreen.Leaderboard.route) },
                    onNavigateToSettings = { navController.navigate(DetailScreen.Settings.route) },
                    onNavigateToTVRemote = { navController.navigate(DetailScreen.TVRemote.route) },
                    onNavigateToQRCodeScan = { navController.navigate(DetailScreen.QRCodeScan.route) },
                    onNavigateToAvatarDetail = { url, isOwn -> navController.navigate(DetailScreen.AvatarDetail.createRoute(url, isOwn)) },
                    onNavigateToBackgroundDetail = { url, isOwn ->
                        navController.navigate(DetailScreen.BackgroundDetail.createRoute(url, isOwn))
                    }
                )
            }
            // 登录与注册互相切换时替换当前页，成功后回到来源页面
            composable(DetailScreen.Login.route) {
                // Going to register pops Login itself, inclusive. The stack Mine, Login becomes
                // Mine, Register, so Back or a successful register returns to Mine instead of to
                // the login page.
                LoginScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToRegister = {
                        navController.navigate(DetailScreen.Register.route) { popUpTo(DetailScreen.Login.route) { inclusive = true } }
                    },
                    onLoginSuccess = { navController.popBackStack() }
                )
            }
            // Mirror of the login rule. Switching to login removes Register, so only one of the
            // two is ever on the stack from this path.
            composable(DetailScreen.Register.route) {
                RegisterScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToLogin = {
                        navController.navigate(DetailScreen.Login.route) { popUpTo(DetailScreen.Register.route) { inclusive = true } }
                    },
                    onRegisterSuccess = { navController.popBackStack() }
                )
            }
            composable(DetailScreen.EditProfile.route) {
                // Edit profile only needs a way back, and any saving happens inside the screen.
                EditProfileScreen(onBack = { navController.popBackStack() })
            }
            // Reached from the leaderboard. userId is IntType and falls back to 0.
            composable(
                DetailScreen.UserProfile.route,
                arguments = listOf(navArgument("userId") { type = NavType.IntType })
            ) { entry ->
                UserProfileScreen(
                    userId = entry.arguments?.getInt("userId") ?: 0,
                    onBack = { navController.popBackStack() },
                    onNavigateToFavorites = { navController.navigate(DetailScreen.Favorites.route) },
                    onNavigateToHistory = { navController.navigate(DetailScreen.History.route) },
                    onNavigateToAvatarDetail = { url, isOwn -> navController.navigate(DetailScreen.AvatarDetail.createRoute(url, isOwn)) },
                    onNavigateToBackgroundDetail = { url, isOwn ->
                        navController.navigate(DetailScreen.BackgroundDetail.createRoute(url, isOwn))
                    }
                )
            }
            // Both arguments have defaults ("" and false), so the route still resolves when they
            // are absent, and the screen gets an empty URL and isOwn false.
            composable(
                DetailScreen.AvatarDetail.route,
                arguments = listOf(
                    navArgument("avatarUrl") { type = NavType.StringType; defaultValue = "" },
                    navArgument("isOwn") { type = NavType.BoolType; defaultValue = false }
                )
            ) { entry ->
                AvatarDetailScreen(
                    avatarUrl = entry.arguments?.getString("avatarUrl") ?: "",
                    isOwn = entry.arguments?.getBoolean("isOwn") ?: false,
                    onBack = { navController.popBackStack() },
                    onAvatarSaved = { url ->
                        SessionManager.updateProfile(nickname = null, avatar = url, background = null, rennerexNumber = null)
                    }
                )
            }
            // Same shape as the avatar page, with backgroundUrl and isOwn defaulting to "" and
            // false.
            composable(
                DetailScreen.BackgroundDetail.route,
                arguments = listOf(
                    navArgument("backgroundUrl") { type = NavType.StringType; defaultValue = "" },
                    navArgument("isOwn") { type = NavType.BoolType; defaultValue = false }
                )
            ) { entry ->
                BackgroundDetailScreen(
                    backgroundUrl = entry.arguments?.getString("backgroundUrl") ?: "",
                    isOwn = entry.arguments?.getBoolean("isOwn") ?: false,
                    onBack = { navController.popBackStack() },
                    onBackgroundSaved = { url ->
                        SessionManager.updateProfile(nickname = null, avatar = null, background = url, rennerexNumber = null)
                    }
                )
            }
            composable(DetailScreen.PrivacySettings.route) {
                // Reached only from the settings page's privacy entry.
                PrivacySettingsScreen(onBack = { navController.popBackStack() })
            }

            // 评论（标题参数用 URLDecoder.decode(.., "UTF-8") 解码）、通知、排行榜、播放历史、收藏
            composable(
                DetailScreen.Comments.route,
                arguments = listOf(
                    navArgument("musicId") { type = NavType.IntType },
                    navArgument("musicTitle") { type = NavType.StringType },
                    navArgument("commentId") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("highlightReplyId") { type = NavType.StringType; nullable = true; defaultValue = null }
                )
            ) { entry ->
                val args = entry.arguments
                // The title is percent-decoded, so Hello%20World becomes Hello World, and a + also
                // becomes a space. The highlight ids travel as nullable strings, and toIntOrNull
                // turns an absent or non-numeric value into null, meaning nothing is highlighted.
                CommentScreen(
                    musicId = args?.getInt("musicId") ?: 0,
                    musicTitle = URLDecoder.decode(args?.getString("musicTitle") ?: "", "UTF-8"),
                    highlightCommentId = args?.getString("commentId")?.toIntOrNull(),
                    highlightReplyId = args?.getString("highlightReplyId")?.toIntOrNull(),
                    onBack = { navController.popBackStack() },
                    onNavigateToLogin = { navController.navigate(DetailScreen.Login.route) }
                )
            }
            composable(DetailScreen.Notifications.route) {
                // Notifications pass a comment id as the third route argument, so the comment page
                // opens with that comment highlighted.
                NotificationsScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToComments = { musicId, musicTitle, commentId ->
                        navController.navigate(DetailScreen.Comments.createRoute(musicId, musicTitle, commentId))
                    }
                )
            }
            composable(DetailScreen.Leaderboard.route) {
                // The leaderboard is the path into user profiles, keyed by userId.
                LeaderboardScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToUser = { userId -> navController.navigate(DetailScreen.UserProfile.createRoute(userId)) }
                )
            }
            composable(DetailScreen.History.route) {
                // History and favorites both redirect to login through the same route when the
                // screen asks for it.
                HistoryScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToLogin = { navController.navigate(DetailScreen.Login.route) }
                )
            }
            composable(DetailScreen.Favorites.route) {
                // Favorite playlists open the shared playlist detail route by id.
                FavoritesScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToPlaylist = { id -> navController.navigate(DetailScreen.PlaylistDetail.createRoute(id)) },
                    onNavigateToLogin = { navController.navigate(DetailScreen.Login.route) }
                )
            }

            // 下载的音乐和存储管理
            composable(DetailScreen.DownloadedMusic.route) {
                // Downloaded songs can open the player or a playlist, using the same routes as the
                // online pages.
                DownloadedMusicScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToPlayer = { navController.navigate(DetailScreen.Player.route) },
                    onNavigateToPlaylist = { id -> navController.navigate(DetailScreen.PlaylistDetail.createRoute(id)) }
                )
            }
            composable(DetailScreen.StorageManagement.route) {
                // Reached from settings and only needs a way back.
                StorageManagementScreen(onBack = { navController.popBackStack() })
            }

            // 扫码登录和电视端遥控
            composable(DetailScreen.QRCodeScan.route) {
                // Login success simply pops the scan page, returning to whatever page opened it,
                // including one opened by the pending-code effect above.
                QRCodeScanScreen(
                    onBack = { navController.popBackStack() },
                    onLoginSuccess = { navController.popBackStack() },
                    onNavigateToLogin = { navController.navigate(DetailScreen.Login.route) }
                )
            }
            composable(DetailScreen.TVRemote.route) {
                // Reached from the player and from Mine.
                TVRemoteScreen(onBack = { navController.popBackStack() })
            }

            // 设置、关于、播放设置、安全中心
            composable(DetailScreen.Settings.route) {
                // Logging out pops only the settings page, which returns to whichever page opened
                // settings.
                SettingsScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToPlayerSettings = { navController.navigate(DetailScreen.PlayerSettings.route) },
                    onNavigateToPrivacySettings = { navController.navigate(DetailScreen.PrivacySettings.route) },
                    onNavigateToSecurityCenter = { navController.navigate(DetailScreen.SecurityCenter.route) },
                    onNavigateToStorageManagement = { navController.navigate(DetailScreen.StorageManagement.route) },
                    onNavigateToAbout = { navController.navigate(DetailScreen.About.route) },
                    onLoggedOut = { navController.popBackStack() }
                )
            }
            composable(DetailScreen.About.route) {
                // About and player settings only pop back, and player settings is also reachable
                // from the player page.
                AboutScreen(onBack = { navController.popBackStack() })
            }
            composable(DetailScreen.PlayerSettings.route) {
                PlayerSettingsScreen(onBack = { navController.popBackStack() })
            }
            composable(DetailScreen.SecurityCenter.route) {
                // Like settings, a logout from here pops just this page.
                SecurityCenterScreen(
                    onBack = { navController.popBackStack() },
                    onLoggedOut = { navController.popBackStack() }
                )
            }
        }
    }
}

/**
 * 底部导航栏
 * FLAT：贴底的扁平导航栏；FLOATING_GLASS：悬浮的半透明圆角导航栏
 */
@Composable
private fun BottomBar(
    navController: NavHostController,
    currentRoute: String?,
    style: SettingsManager.BottomNavStyle
) {
    // Collected inside the bar, so only the bar recomposes when the notification flag changes.
    // Only the Mine tab gets the dot.
    val hasNewNotification by NotificationWebSocketClient.hasNewNotification.collectAsState()
    // One lambda serves both styles. Popping to the graph's start destination keeps at most one
    // tab above Home. launchSingleTop makes tapping the current tab a no-op instead of pushing a
    // copy.
    val onSelect: (Screen) -> Unit = { screen ->
        navController.navigate(screen.route) {
            // 切换标签时保留各标签的状态，返回键回到首页
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
    // A single colors object is shared by both styles, so selected and unselected tabs look the
    // same whichever bar is shown.
    val colors = NavigationBarItemDefaults.colors(
        selectedIconColor = primary,
        selectedTextColor = primary,
        unselectedIconColor = textSecondary,
        unselectedTextColor = textSecondary,
        indicatorColor = primary.copy(alpha = 0.12f)
    )
    when (style) {
        // The flat style uses Material's NavigationBar, which applies the system navigation-bar
        // insets itself.
        SettingsManager.BottomNavStyle.FLAT -> NavigationBar {
            bottomTabs.forEach { screen ->
                TabItem(screen, currentRoute == screen.route, screen == Screen.Mine && hasNewNotification, colors) { onSelect(screen) }
            }
        }
        // The floating style is a plain Box, so it adds navigationBarsPadding itself, then a 24dp
        // side and 12dp vertical margin around the pill.
        SettingsManager.BottomNavStyle.FLOATING_GLASS -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 12.dp)
        ) {
            // A 75% opaque white surface with 28dp corners and an 8dp shadow forms the floating
            // pill.
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = Color.White.copy(alpha = 0.75f),
                shadowElevation = 8.dp
            ) {
                // The Row supplies the RowScope that TabItem is declared on, just as NavigationBar
                // does in the flat branch.
                Row {
                    bottomTabs.forEach { screen ->
                        TabItem(screen, currentRoute == screen.route, screen == Screen.Mine && hasNewNotification, colors) { onSelect(screen) }
                    }
                }
            }
        }
    }
}

/** 底部导航栏的一个标签；showDot 时图标右上角带一个红点（“我的”有新通知） */
@Composable
private fun RowScope.TabItem(screen: Screen, selected: Boolean, showDot: Boolean, colors: NavigationBarItemColors, onClick: () -> Unit) {
    // NavigationBarItem needs a RowScope, which is why TabItem is an extension on it. The icon
    // swaps between selected and unselected variants, and the Badge with no content draws a plain
    // dot.
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = {
            BadgedBox(badge = { if (showDot) Badge() }) {
                // contentDescription is null because the text label already names the tab.
                Icon(if (selected) screen.selectedIcon else screen.unselectedIcon, contentDescription = null)
            }
        },
        label = { Text(screen.title, style = AppTextStyles.NavigationLabel) },
        // 图标的语义被标签取代，红点由标签项的状态说明读出
        modifier = if (showDot) Modifier.semantics { stateDescription = "有新通知" } else Modifier,
        colors = colors
    )
}
