/*
 * Subclassing TypeToken keeps the full generic type ApiResponse<PlaylistListResponse> available at
 * runtime for Gson deserialization.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.PlaylistListResponse

import com.google.gson.reflect.TypeToken

private class PlaylistListResponseType : TypeToken<ApiResponse<PlaylistListResponse>>()
