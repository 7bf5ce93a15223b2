/*
 * Captures ApiResponse<List<Music>> through a TypeToken subclass so that Gson can deserialize the
 * nested list.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.Music

import com.google.gson.reflect.TypeToken

private class SecondMusicListType : TypeToken<ApiResponse<List<Music>>>()
