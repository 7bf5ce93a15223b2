package cn.net.rennerex.music.android.ui.screens

/**
 * Nothing here checks that used plus available equals the total.
 */
internal data class StorageInfo(
    val appTotalSize: Long,   // 应用占用总空间
    val dataSize: Long,       // 数据目录大小
    val updateSize: Long,     // 更新目录大小
    val internalTotal: Long,  // 手机存储总大小
    val internalUsed: Long,   // 手机存储已用空间
    val internalAvailable: Long // 手机存储可用空间
)
