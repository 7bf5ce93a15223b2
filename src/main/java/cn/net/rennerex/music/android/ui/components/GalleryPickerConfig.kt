/*
 * Settings for a gallery picker: at most nine picks by default, plus its title and done-button
 * text.
 */
package cn.net.rennerex.music.android.ui.components

data class GalleryPickerConfig(
    val maxSelection: Int = 9,
    val title: String = "选择图片",
    val doneText: String = "完成"
)
