/*
 * Names where picked media comes from: the gallery or the camera.
 */
package cn.net.rennerex.music.android.ui.components

/**
 * Media source options
 */
enum class MediaSource {
    GALLERY,
    CAMERA
}
