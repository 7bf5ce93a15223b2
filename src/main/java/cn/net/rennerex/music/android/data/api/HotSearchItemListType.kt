/*
 * A TypeToken subclass that captures ApiResponse<List<HotSearchItem>> so Gson can deserialize the
 * list's items.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.HotSearchItem

import com.google.gson.reflect.TypeToken

private class HotSearchItemListType : TypeToken<ApiResponse<List<HotSearchItem>>>()
