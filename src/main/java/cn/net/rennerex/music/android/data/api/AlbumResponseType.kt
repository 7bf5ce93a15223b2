package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.Album
import cn.net.rennerex.music.android.data.model.ApiResponse

import com.google.gson.reflect.TypeToken

// TypeToken helpers for nested generics
private class AlbumResponseType : TypeToken<ApiResponse<Album>>()
