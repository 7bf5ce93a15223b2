/*
 * The TypeToken subclass keeps the type ApiResponse<List<Category>> at runtime, so Gson can build
 * the list elements.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.model.ApiResponse
import cn.net.rennerex.music.android.data.model.Category

import com.google.gson.reflect.TypeToken

private class CategoryListType : TypeToken<ApiResponse<List<Category>>>()
