/*
 * Holds the nested type ApiResponse<List<HotArtist>> at runtime through a TypeToken subclass, for
 * use by Gson.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.HotArtist

import com.google.gson.reflect.TypeToken

private class HotArtistListType : TypeToken<ApiResponse<List<HotArtist>>>()
