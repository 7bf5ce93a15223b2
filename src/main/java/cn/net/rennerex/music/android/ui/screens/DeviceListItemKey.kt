/*
 * Adapts a per-device key function into an index lookup over the given device list.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.remote.TVRemoteController.TVDevice

class DeviceListItemKey(
    private val key: (TVDevice) -> Any,
    private val items: List<TVDevice>,
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any = key(items[index])
}
