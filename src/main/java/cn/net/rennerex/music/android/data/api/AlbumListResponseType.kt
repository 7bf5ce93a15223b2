/*
 * Subclassing TypeToken keeps the full generic type ApiResponse<AlbumListResponse> available at
 * runtime for Gson.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.AlbumListResponse
import cn.net.rennerex.music.android.data.model.ApiResponse

import com.google.gson.reflect.TypeToken

private class AlbumListResponseType : TypeToken<ApiResponse<AlbumListResponse>>()
