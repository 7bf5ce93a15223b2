/*
 * Carries all-time listening totals in seconds and songs, plus a separate seconds total for today.
 */
package cn.net.rennerex.music.android.data.model

data class ListeningStats(
    val totalSeconds: Long,
    val totalSongs: Long,
    val todaySeconds: Long,
)
