/*
 * Defaults for choosing an image from the gallery or camera: labels, a 10 MB cap, four accepted
 * MIME types and quality 85.
 */
package cn.net.rennerex.music.android.ui.components

data class MediaPickerConfig(
    val title: String = "选择图片来源",
    val galleryLabel: String = "从相册选择",
    val cameraLabel: String = "拍照",
    val maxSizeMB: Int = 10,
    val allowedTypes: List<String> = listOf(
        "image/jpeg", "image/png", "image/webp", "image/gif"
    ),
    val compressQuality: Int = 85
)
