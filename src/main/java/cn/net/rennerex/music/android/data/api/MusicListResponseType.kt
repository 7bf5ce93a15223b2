/*
 * Subclassing TypeToken keeps the full generic type ApiResponse<MusicListResponse> available at
 * runtime for Gson deserialization.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.MusicListResponse

import com.google.gson.reflect.TypeToken

private class MusicListResponseType : TypeToken<ApiResponse<MusicListResponse>>()
