/*
 * Wraps PrivacySettings with a code and an optional message; data may be null.
 */
package cn.net.rennerex.music.android.data.model

data class PrivacySettingsResponse(
    val code: Int,
    val message: String?,
    val data: PrivacySettings?
)
