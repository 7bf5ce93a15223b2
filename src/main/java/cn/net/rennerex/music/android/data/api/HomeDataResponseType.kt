/*
 * Subclassing TypeToken preserves ApiResponse<HomeData> as a runtime type for Gson to deserialize
 * into.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.HomeData

import com.google.gson.reflect.TypeToken

private class HomeDataResponseType : TypeToken<ApiResponse<HomeData>>()
