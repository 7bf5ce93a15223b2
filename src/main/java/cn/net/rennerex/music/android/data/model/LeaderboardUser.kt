/*
 * Describes one ranked user, with identity and display fields and their cumulative listening
 * seconds and song count.
 */
package cn.net.rennerex.music.android.data.model

data class LeaderboardUser(
    val rank: Int,
    val userId: Int,
    val username: String,
    val rennerexNumber: String,
    val nickname: String,
    val avatar: String,
    val totalSeconds: Long,
    val totalSongs: Long
)
