/*
 * Renders the device at a list index as a DeviceCard, giving the card click and cloud-click
 * callbacks already bound to that device.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.net.rennerex.music.android.data.remote.TVRemoteController.TVDevice

class DeviceListItemContent(
    private val items: List<TVDevice>,
    private val onDeviceClick: (TVDevice) -> Unit,
    private val onCloudDeviceClick: (TVDevice) -> Unit,
) {

    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val device = items[index]
        // Keying remember on both the callback and the device keeps one lambda instance across
        // recompositions until either changes, so DeviceCard is not handed a new lambda each time.
        val onClick = remember(onDeviceClick, device) { { onDeviceClick(device) } }
        val onCloudClick = remember(onCloudDeviceClick, device) { { onCloudDeviceClick(device) } }
        DeviceCard(device, onClick, onCloudClick)
    }
}
