/*
 * Tries a connection code through the TV remote controller, closing the code dialog and showing a
 * success toast when it works, or showing a failure toast with the dialog left open.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.remote.TVRemoteController

internal suspend fun connectWithConnectionCode(
    code: String,
    context: Context,
    showConnectionCodeDialog: MutableState<Boolean>
) {
    val result = TVRemoteController.connectViaConnectionCode(code)
    if (result.isSuccess) {
        showConnectionCodeDialog.value = false
        Toast.makeText(context, "连接成功", Toast.LENGTH_SHORT).show()
    } else {
        // When the exception carries no message, the template prints the text null.
        Toast.makeText(context, "连接失败: ${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
    }
}
