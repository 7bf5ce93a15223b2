/*
 * A TypeToken subclass that keeps the type ApiResponse<SearchResult> at runtime for Gson to
 * deserialize into.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.SearchResult

import com.google.gson.reflect.TypeToken

private class SearchResultResponseType : TypeToken<ApiResponse<SearchResult>>()
