/*
 * Response envelope with a status code, a nullable message and nullable profile data.
 */
package cn.net.rennerex.music.android.data.model

data class PublicProfileResponse(
    val code: Int,
    val message: String?,
    val data: PublicProfile?
)
