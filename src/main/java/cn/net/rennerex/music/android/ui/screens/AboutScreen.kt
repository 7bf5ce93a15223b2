/*
 * Shows the app logo, name and installed version, plus a button that starts an update check in a
 * coroutine tied to this screen. The check is given four remembered states: the busy flag, the
 * result text, the fetched update info and the dialog flag. The screen only reads them back. While
 * the check is busy the button is disabled and shows a spinner. A non-null result text appears
 * under the button, and the update dialog appears once both the flag and the info are set.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.R
import cn.net.rennerex.music.android.data.update.UpdateManager
import cn.net.rennerex.music.android.ui.components.UpdateDialog
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textPrimary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * 关于页面
 * 应用名称、版本号和检查更新
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept for the life of this composition; a null versionName becomes "", so the
    // label then reads "版本 " with nothing after it.
    val versionName = remember {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
    // While true, the button is disabled and its label is swapped for a spinner, so a second check
    // can't be started from the UI.
    val isCheckingUpdate = remember { mutableStateOf(false) }
    // Null hides the result line under the button; any non-null text is shown there with a 12dp
    // gap.
    val updateCheckResult = remember { mutableStateOf<String?>(null) }
    val updateInfo = remember { mutableStateOf<UpdateManager.UpdateInfo?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }

    // The Scaffold's content padding is applied before the extra 24dp, so the column starts below
    // the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("关于") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(48.dp))
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(20.dp))
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text("云能音乐", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            Text("版本 $versionName", color = textSecondary, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(32.dp))
            Button(
                onClick = {
                    scope.launch {
                        // The MutableState objects themselves are passed, not their values, so
                        // writes made during the check recompose this screen.
                        checkAppUpdate(context, isCheckingUpdate, updateCheckResult, updateInfo, showUpdateDialog)
                    }
                },
                enabled = !isCheckingUpdate.value,
                colors = ButtonDefaults.buttonColors(containerColor = primary)
            ) {
                if (isCheckingUpdate.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("检查更新")
                }
            }
            // Spacer and text are emitted only when a result exists, so no empty gap is left
            // before the first check.
            updateCheckResult.value?.let {
                Spacer(modifier = Modifier.height(12.dp))
                Text(it, color = textSecondary, fontSize = 14.sp)
            }
        }
    }

    // Copying into a local lets the null check smart-cast. Every dialog action only clears the
    // flag, which removes the dialog on the next recomposition while updateInfo stays set.
    val info = updateInfo.value
    if (showUpdateDialog.value && info != null) {
        UpdateDialog(
            updateInfo = info,
            onDownload = { showUpdateDialog.value = false },
            onDismiss = { showUpdateDialog.value = false },
            onIgnore = { showUpdateDialog.value = false }
        )
    }
}
