package cn.net.rennerex.music.android.data.model

/**
 * 用户信息
 * 前六个字段按 SessionManager 传参的顺序排列；status 与 created_at 有默认值。
 */
data class UserInfo(
    val id: Int,
    val username: String,
    val rennerexNumber: String,
    val nickname: String,
    val avatar: String,
    val background: String,
    val status: Int = 1,
    val created_at: String? = null
)
