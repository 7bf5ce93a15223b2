package cn.net.rennerex.music.android.data.model

// ==================== 通用响应 ====================

data class GenericResponse(
    val code: Int? = null,
    val id: Int? = null,
    val name: String? = null,
    val value: String? = null,
    val status: Int? = null,
    val message: String? = null
)
