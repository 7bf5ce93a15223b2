/*
 * Groups required user info with nullable privacy settings, stats, favorites and history lists.
 */
package cn.net.rennerex.music.android.data.model

data class PublicProfile(
    val user: UserInfo,
    val privacy: PrivacySettings? = null,
    val stats: ListeningStats?,
    val favorites: List<FavoriteItem>?,
    val history: List<PlayHistoryItem>?
)
