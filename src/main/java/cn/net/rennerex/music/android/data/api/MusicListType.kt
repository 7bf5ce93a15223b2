/*
 * Keeps ApiResponse<List<Music>> available at runtime through TypeToken, so Gson can deserialize
 * the list.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.Music

import com.google.gson.reflect.TypeToken

private class MusicListType : TypeToken<ApiResponse<List<Music>>>()
