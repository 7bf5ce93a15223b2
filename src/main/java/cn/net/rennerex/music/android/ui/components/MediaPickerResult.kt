/*
 * Carries a media pick's outcome: the chosen Uri with a Context to read it, an error message, or
 * cancellation.
 */
package cn.net.rennerex.music.android.ui.components

import android.content.Context
import android.net.Uri

/**
 * Result of media picker operation
 */
sealed class MediaPickerResult {
    data class Success(val uri: Uri, val context: Context) : MediaPickerResult()
    data class Error(val message: String) : MediaPickerResult()
    object Cancelled : MediaPickerResult()
}
