package cn.net.rennerex.music.android.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** 底部导航栏页面 */
sealed class Screen(val route: String, val title: String, val selectedIcon: ImageVector, val unselectedIcon: ImageVector) {
    /** 首页 */
    data object Home : Screen("home", "首页", Icons.Filled.Home, Icons.Outlined.Home)

    /** 发现页 */
    data object Discover : Screen("discover", "发现", Icons.Filled.Explore, Icons.Outlined.Explore)

    /** 我的页面 */
    data object Mine : Screen("mine", "我的", Icons.Filled.Person, Icons.Outlined.Person)
}
