package cn.net.rennerex.music.android.data.cache

import com.google.gson.reflect.TypeToken

/**
 * 辅助类：用于泛型类型推断的 TypeToken（下载歌单）
 */
class DownloadedPlaylistListTypeToken : TypeToken<List<MusicDownloadManager.DownloadedPlaylist>>()
