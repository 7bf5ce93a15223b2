/*
 * Suspends while ApiService marks notifications read, discarding the call's result.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.api.ApiService

suspend fun markNotificationsRead() {
    ApiService.markNotificationsRead()
}
