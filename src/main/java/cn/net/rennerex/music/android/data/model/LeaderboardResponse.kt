/*
 * Wraps a status code and an optional message around a leaderboard user list that may be null.
 */
package cn.net.rennerex.music.android.data.model

data class LeaderboardResponse(
    val code: Int,
    val message: String?,
    val data: List<LeaderboardUser>?
)
