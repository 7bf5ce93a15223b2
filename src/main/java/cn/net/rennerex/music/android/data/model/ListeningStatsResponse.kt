/*
 * Wraps a status code and an optional message around listening stats that may be null.
 */
package cn.net.rennerex.music.android.data.model

data class ListeningStatsResponse(
    val code: Int,
    val message: String?,
    val data: ListeningStats?
)
