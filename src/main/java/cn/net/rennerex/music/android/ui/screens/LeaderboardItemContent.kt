/*
 * Draws one leaderboard row by passing the user at index to LeaderboardItem, with a click handler
 * that sends that user's userId to onNavigateToUser.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.net.rennerex.music.android.data.model.LeaderboardUser

class LeaderboardItemContent(
    private val items: List<LeaderboardUser>,
    private val onNavigateToUser: (Int) -> Unit
) {
    @Composable

    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]

        LeaderboardItem(
            entry = user,
            onClick = remember(onNavigateToUser, user) {
                {
                    onNavigateToUser(user.userId)
                }
            }
        )
    }
}
