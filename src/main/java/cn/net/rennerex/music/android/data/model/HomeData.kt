/*
 * Bundles banners, categories, playlists, rankings and new songs; daily_playlist defaults to null.
 */
package cn.net.rennerex.music.android.data.model

data class HomeData(
    val banners: List<Banner>,
    val categories: List<Category>,
    val playlists: List<Playlist>,
    val rankings: List<Music>,
    val newSongs: List<Music>,
    val daily_playlist: RecommendationPlaylist? = null
)
