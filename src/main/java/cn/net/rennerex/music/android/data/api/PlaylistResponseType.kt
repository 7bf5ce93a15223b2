/*
 * Holds ApiResponse<Playlist> as a runtime type through a TypeToken subclass, so Gson can
 * deserialize into it.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.Playlist

import com.google.gson.reflect.TypeToken

private class PlaylistResponseType : TypeToken<ApiResponse<Playlist>>()
