/*
 * Adapts a per-device content-type function into an index lookup by reading the device at that
 * list index.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.remote.TVRemoteController.TVDevice

class DeviceListContentType(
    private val contentType: (TVDevice) -> Any?,
    private val items: List<TVDevice>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
