package cn.net.rennerex.music.android.data.model

// 搜索结果，按歌曲、专辑、歌单分组
data class SearchResult(
    val musics: List<SearchItem>,
    val albums: List<SearchItem>,
    val playlists: List<SearchItem>
)
