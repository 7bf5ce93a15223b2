/*
 * Describes one page: its number, size, total items and page count.
 */
package cn.net.rennerex.music.android.data.model

data class Pagination(
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val totalPages: Int
)
