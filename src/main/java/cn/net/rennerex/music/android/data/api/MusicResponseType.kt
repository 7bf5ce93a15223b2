/*
 * A TypeToken subclass that keeps the type ApiResponse<Music> intact at runtime for Gson.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.Music

import com.google.gson.reflect.TypeToken

private class MusicResponseType : TypeToken<ApiResponse<Music>>()
