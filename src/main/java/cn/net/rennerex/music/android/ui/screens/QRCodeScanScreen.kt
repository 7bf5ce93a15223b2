/*
 * Runs the phone-side screen for logging a TV in by QR code, where the user approves the login
 * from the phone. A login code can arrive from the camera scanner, from a gallery image, or from a
 * pending deep-link code. parseLoginCode pulls the code out of the scanned text, and
 * parseAndShowDevice asks the server for device details, which moves ScanState to WAITING_CONFIRM
 * or ERROR. confirmLogin then confirms on the server and, after a short pause, calls
 * onLoginSuccess. Screen state lives in remembered MutableState holders, and the holders
 * themselves are handed to top-level functions so they can write back. The current ScanState alone
 * picks the title, description, central panel and buttons.
 */
package cn.net.rennerex.music.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cn.net.rennerex.music.android.QRCodeDeepLinkHandler
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.QRCodeParseData
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textPrimary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream

/**
 * 二维码扫码登录页面
 * 支持方式：
 * 1. 拍照扫描二维码
 * 2. 从相册选择二维码图片
 *
 * 流程：
 * 1. 拉起原生扫码界面
 * 2. 识别二维码中的登录码
 * 3. 调用服务器验证
 * 4. 展示待确认设备信息（设备名、设备类型）
 * 5. 调用服务器确认登录
 */
@Composable
fun QRCodeScanScreen(
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    onNavigateToLogin: () -> Unit = onBack
) {
    // Used both for the camera permission check and to open the picked gallery image.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state so the WAITING_CONFIRM buttons recompose when the session changes; the
    // same value is also passed into confirmLogin.
    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()

    // 状态
    val scanStateHolder = remember { mutableStateOf(ScanState.READY) }
    // The holder is kept as a val so it can be passed to processScannedContent and the gallery
    // path, while the delegated var gives local reads and writes; both refer to the same state
    // object.
    var scanState by scanStateHolder
    var serverConnected by remember { mutableStateOf(false) }
    // Starts true so the first frame already shows the checking spinner before the connectivity
    // effect runs.
    var checkingServer by remember { mutableStateOf(true) }
    val loginCodeHolder = remember { mutableStateOf<String?>(null) }
    var loginCode by loginCodeHolder
    val deviceNameHolder = remember { mutableStateOf<String?>(null) }
    var deviceName by deviceNameHolder
    val deviceTypeHolder = remember { mutableStateOf<String?>(null) }
    var deviceType by deviceTypeHolder
    val errorMessageHolder = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageHolder
    val expireSecondsHolder = remember { mutableIntStateOf(0) }
    // 0 means no expiry is known, and the countdown line is only rendered for values above 0.
    var expireSeconds by expireSecondsHolder

    // 检查服务器连接
    LaunchedEffect(Unit) {
        checkingServer = true
        try {
            // The home-data call serves only as a reachability probe: just isSuccess is kept and
            // the payload is discarded.
            val result = ApiService.getHomeData()
            serverConnected = result.isSuccess
        } catch (e: Exception) {
            // A thrown exception counts as disconnected, the same as a failed result, so the
            // indicator never stays on the spinner.
            serverConnected = false
        }
        // Cleared after either branch, which swaps the spinner for the cloud icon and label.
        checkingServer = false
    }

    // 检查待处理的深链接二维码
    LaunchedEffect(Unit) {
        // With the Unit key this runs once when the screen enters composition. A non-null code
        // skips the scanner and goes straight to server parsing, and null leaves the screen in
        // READY.
        QRCodeDeepLinkHandler.consumePendingCode()?.let { code ->
            loginCode = code
            // PARSING is set before the request is launched, so the spinner shows while the server
            // call is in flight.
            scanState = ScanState.PARSING
            // 解析设备信息
            parseAndShowDevice(scope, code,
                { name, type, seconds, state ->
                    deviceName = name
                    deviceType = type
                    expireSeconds = seconds
                    // Same callbacks as in processScannedContent: server values are copied into
                    // local state, and the state comes from parseAndShowDevice, which is
                    // WAITING_CONFIRM on success.
                    scanState = state
                },
                { err ->
                    errorMessage = err
                    scanState = ScanState.ERROR
                }
            )
        }
    }

    // 处理扫码结果
    fun handleScanResult(content: String) = processScannedContent(
        loginCodeHolder, scanStateHolder, scope, deviceNameHolder, deviceTypeHolder,
        expireSecondsHolder, errorMessageHolder, content
    )

    // 启动扫描
    fun startScan(launcher: ActivityResultLauncher<ScanOptions>) {
        // Clears the previous error, code and device name before the scanner opens, so a new scan
        // never shows values from an earlier attempt.
        scanState = ScanState.SCANNING
        errorMessage = null
        loginCode = null
        deviceName = null
        // Restricts the scanner to QR codes, lets it follow device rotation and beeps on a read;
        // the result comes back through scanLauncher's callback.
        launcher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("将二维码对准框内扫描")
                .setOrientationLocked(false)
                .setBeepEnabled(true)
        )
    }

    // 扫码启动器（使用 ZXing）
    val scanLauncher: ActivityResultLauncher<ScanOptions> = rememberLauncherForActivityResult(
        contract = ScanContract()
    ) { result: ScanIntentResult ->
        result.contents?.let { content ->
            handleScanResult(content)
        } ?: run {
            // Null contents means the scanner closed without reading anything. The screen then
            // returns to READY, except when it is already confirming or has succeeded, so a late
            // cancel result does not undo a login in progress.
            if (scanState != ScanState.CONFIRMING && scanState != ScanState.SUCCESS) {
                scanState = ScanState.READY
            }
        }
    }

    // 相机权限请求启动器
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Scanning starts as soon as permission is granted, so the user need not tap the
            // button a second time.
            startScan(scanLauncher)
        } else {
            errorMessage = "需要摄像头权限才能扫码"
            // A denial becomes an ERROR state; its retry button returns to READY, where tapping
            // scan asks for permission again.
            scanState = ScanState.ERROR
        }
    }

    // 从相册选择图片
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            // A null uri means the picker was dismissed, which leaves the state unchanged.
            // Otherwise PARSING is set before decoding so the spinner covers both image decoding
            // and the server call.
            scanState = ScanState.PARSING
            scope.launch {
                try {
                    // 使用 ZXing 分析图片；解出的内容与拍照扫码走同样的解析和服务器校验
                    scanGalleryQr(
                        context, uri, loginCodeHolder, scanStateHolder, scope, deviceNameHolder,
                        deviceTypeHolder, expireSecondsHolder, errorMessageHolder
                    )
                } catch (e: Exception) {
                    // Any exception escaping the gallery path becomes ERROR, with the exception
                    // message appended to the text.
                    errorMessage = "解析图片失败: ${e.message}"
                    scanState = ScanState.ERROR
                }
            }
        }
    }

    // UI
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(MaterialTheme.colorScheme.background, primary.copy(alpha = 0.08f))
                )
            )
    ) {
        // 返回按钮
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(24.dp)
                .statusBarsPadding()
        ) {
            ComposableSingletonsQRCodeScanScreen.backIcon()
        }

        // 服务器连接状态指示
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(24.dp)
                .statusBarsPadding(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner shows while the connectivity effect is running; afterwards the icon,
            // tint and label all follow serverConnected.
            if (checkingServer) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = textSecondary,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "检测中...",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Icon(
                    imageVector = if (serverConnected) Icons.Default.Cloud else Icons.Default.CloudOff,
                    contentDescription = "连接状态",
                    modifier = Modifier.size(20.dp),
                    tint = if (serverConnected) primary else textSecondary
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = if (serverConnected) "服务器已连接" else "连接异常",
                    color = if (serverConnected) primary else textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Main centered column; every block below switches on scanState, so one state change
        // redraws the title, panel and buttons together.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // 标题区域
            val title = when (scanState) {
                // The when is exhaustive over ScanState, so adding a state forces an update here
                // and in the description, panel and button switches below.
                ScanState.READY -> "扫一扫"
                ScanState.SCANNING -> "正在扫码..."
                ScanState.PARSING -> "验证二维码..."
                ScanState.WAITING_CONFIRM -> "确认登录"
                ScanState.CONFIRMING -> "正在确认..."
                ScanState.SUCCESS -> "登录成功"
                ScanState.ERROR -> "扫码失败"
            }

            Text(
                text = title,
                color = textPrimary,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Transient states (scanning, parsing, confirming, error) show an empty description;
            // their text appears in the panel or button area instead.
            val description = when (scanState) {
                ScanState.READY -> "扫描TV端显示的二维码，或从相册导入"
                ScanState.SCANNING -> ""
                ScanState.PARSING -> ""
                ScanState.WAITING_CONFIRM -> "确认将此设备登录到您的账号"
                ScanState.CONFIRMING -> ""
                ScanState.SUCCESS -> "TV端已成功登录"
                ScanState.ERROR -> ""
            }
            Text(
                text = description,
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(48.dp))

            // 二维码区域
            Box(
                modifier = Modifier
                    .size(260.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                // Fixed 260dp white rounded panel whose content depends on the state: an icon, a
                // spinner, device details, success or an error message.
                when (scanState) {
                    ScanState.READY -> {
                        // 初始状态：显示扫码图标
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Default.QrCodeScanner,
                                contentDescription = null,
                                modifier = Modifier.size(100.dp),
                                tint = primary
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = "拍照扫描或从相册选择",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    ScanState.SCANNING -> {
                        Icon(
                            imageVector = Icons.Default.QrCodeScanner,
                            contentDescription = null,
                            modifier = Modifier.size(100.dp),
                            tint = primary.copy(alpha = 0.3f)
                        )
                    }
                    // Both network-waiting states share one spinner; the button area shows a
                    // matching wait text.
                    ScanState.PARSING, ScanState.CONFIRMING -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(64.dp),
                            color = primary
                        )
                    }
                    ScanState.WAITING_CONFIRM -> {
                        // 等待确认状态：显示设备信息
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Default.Tv,
                                contentDescription = null,
                                modifier = Modifier.size(80.dp),
                                tint = primary
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            // Falls back to the default name literal if no device name is set.
                            Text(
                                text = deviceName ?: "悦声TV",
                                color = textPrimary,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // Only the exact value "tv" gets the TV label; parseAndShowDevice
                            // already replaces a missing type with "tv".
                            Text(
                                text = if (deviceType == "tv") "智能电视" else "设备",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The line is hidden when the server reported zero or a negative
                            // expiry.
                            if (expireSeconds > 0) {
                                Spacer(modifier = Modifier.height(4.dp))
                                // Example: 125 seconds gives minutes 2 and secs 5, and %02d pads
                                // the seconds, so the text shows 2:05.
                                val minutes = expireSeconds / 60
                                val secs = expireSeconds % 60
                                Text(
                                    text = "二维码 ${minutes}:${String.format("%02d", secs)} 后过期",
                                    color = if (expireSeconds <= 60)
                                        MaterialTheme.colorScheme.error else textSecondary,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    ScanState.SUCCESS -> {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(100.dp),
                                tint = primary
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = "登录成功",
                                color = primary,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // Shows the message set by whichever step failed, or a generic fallback if
                    // none was set.
                    ScanState.ERROR -> {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Default.Error,
                                contentDescription = null,
                                modifier = Modifier.size(80.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = errorMessage ?: "出现错误",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(32.dp))

            // 操作按钮
            when (scanState) {
                // Checks camera permission first. If it is granted, the scanner opens directly;
                // otherwise the permission launcher asks, and its callback opens the scanner.
                ScanState.READY -> {
                    // 扫码按钮（调用 ZXing）
                    Button(
                        onClick = {
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.CAMERA
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                startScan(scanLauncher)
                            } else {
                                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = RoundedCornerShape(26.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary)
                    ) {
                        Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(20.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("拍照扫码", fontWeight = FontWeight.Bold)
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // 从相册选择
                    OutlinedButton(
                        onClick = { galleryLauncher.launch("image/*") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(24.dp),
                        border = ButtonDefaults.outlinedButtonBorder(enabled = true)
                    ) {
                        Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("从相册选择", fontWeight = FontWeight.Bold)
                    }
                }
                ScanState.SCANNING -> {
                    Text(
                        text = "正在打开扫码器...",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                ScanState.PARSING, ScanState.CONFIRMING -> {
                    Text(
                        text = "请稍候...",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                ScanState.WAITING_CONFIRM -> {
                    // 确认登录按钮（仅在已登录状态下可用）
                    if (isLoggedIn) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Cancel returns to READY and drops the code, so confirmLogin has
                            // nothing to send until a new scan.
                            OutlinedButton(
                                onClick = { scanState = ScanState.READY; loginCode = null },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                shape = RoundedCornerShape(24.dp)
                            ) {
                                ComposableSingletonsQRCodeScanScreen.cancelText(this)
                            }

                            // Passes the current code and session flag; confirmLogin switches to
                            // CONFIRMING at once, which removes these buttons and prevents a
                            // second tap.
                            Button(
                                onClick = {
                                    confirmLogin(
                                        scope = scope,
                                        loginCode = loginCode,
                                        isLoggedIn = isLoggedIn,
                                        onError = { errorMessage = it },
                                        onScanState = { scanState = it },
                                        onSuccess = onLoginSuccess
                                    )
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = primary)
                            ) {
                                Text("确认登录", fontWeight = FontWeight.Bold)
                            }
                        }
                    } else {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "请先在APP中登录后再确认",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            TextButton(onClick = onNavigateToLogin) {
                                Text("去登录", color = primary, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                // onLoginSuccess is called by confirmLogin after its delay, not from here.
                ScanState.SUCCESS -> {
                    // 成功状态不显示额外按钮
                }
                ScanState.ERROR -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Retry clears the error and returns to READY, which brings back the scan
                        // and gallery buttons.
                        Button(
                            onClick = { scanState = ScanState.READY; errorMessage = null },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = primary)
                        ) {
                            Text("重新扫描", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * 解析并展示设备信息
 */
private fun parseAndShowDevice(
    scope: CoroutineScope,
    code: String,
    onSetInfo: (String?, String?, Int, ScanState) -> Unit,
    onError: (String) -> Unit
) {
    // Runs on the caller's scope, so the request is cancelled if the screen leaves composition.
    // Results go back only through the two callbacks, and state is never touched directly.
    scope.launch {
        // 调用服务器解析设备信息
        ApiService.parseQRCode(code).onSuccess { parseData: QRCodeParseData ->
            if (parseData.valid) {
                // A valid code fills in the default name and "tv" type for missing fields and
                // moves to WAITING_CONFIRM with the server's remaining seconds.
                onSetInfo(
                    parseData.deviceName ?: "悦声TV",
                    parseData.deviceType ?: "tv",
                    parseData.expireInSeconds,
                    ScanState.WAITING_CONFIRM
                )
            } else {
                // Maps the server reason to a message: "expired" and "used" get specific text, and
                // any other reason, including null, gets the generic invalid message.
                val errorMsg = when (parseData.reason) {
                    "expired" -> "二维码已过期，请刷新TV端二维码"
                    "used" -> "该二维码已被使用"
                    else -> "二维码无效"
                }
                // Server rejections and request failures both end in onError; the caller sets
                // ERROR there.
                onError(errorMsg)
            }
        }.onFailure { e: Throwable ->
            onError(e.message ?: "验证失败，请重试")
        }
    }
}

/**
 * 确认 TV 登录
 */
private fun confirmLogin(
    scope: CoroutineScope,
    loginCode: String?,
    isLoggedIn: Boolean,
    onError: (String) -> Unit,
    onScanState: (ScanState) -> Unit,
    onSuccess: () -> Unit
) {
    // With no code there is nothing to confirm, so it returns silently without changing state.
    if (loginCode == null) return

    // Checks the passed session flag again, because the caller's button visibility is not a
    // guarantee; without a session it goes to ERROR rather than calling the server.
    if (!isLoggedIn) {
        onError("请先在APP中登录")
        onScanState(ScanState.ERROR)
        return
    }

    // CONFIRMING is set before the request, so the buttons disappear and the spinner shows while
    // it is pending.
    onScanState(ScanState.CONFIRMING)
    scope.launch {
        // On success, SUCCESS shows for 1500 ms before onSuccess runs. If the remembered scope is
        // cancelled during that delay, the delay throws cancellation and onSuccess is not called.
        ApiService.confirmTVLogin(loginCode).onSuccess {
            onScanState(ScanState.SUCCESS)
            delay(1500)
            onSuccess()
        }.onFailure { e: Throwable ->
            onError(e.message ?: "确认登录失败")
            // The failure text is the exception message, or a fixed fallback if it has none; the
            // ERROR state then offers a rescan.
            onScanState(ScanState.ERROR)
        }
    }
}

/**
 * 处理扫描到的内容（拍照、相册共用）：提取登录码后交服务器解析
 */
internal fun processScannedContent(
    loginCode: MutableState<String?>,
    scanState: MutableState<ScanState>,
    scope: CoroutineScope,
    deviceName: MutableState<String?>,
    deviceType: MutableState<String?>,
    expireSeconds: MutableIntState,
    errorMessage: MutableState<String?>,
    content: String
) {
    // Used for camera results and, per the gallery comment, for decoded images too. It writes
    // straight into the screen's holders, following the same path as the deep-link effect.
    val code = parseLoginCode(content)
    if (code != null) {
        loginCode.value = code
        // PARSING is set before the request starts, so the spinner replaces the scanner icon at
        // once.
        scanState.value = ScanState.PARSING
        // 解析设备信息
        parseAndShowDevice(scope, code,
            { name, type, seconds, state ->
                deviceName.value = name
                deviceType.value = type
                expireSeconds.intValue = seconds
                scanState.value = state
            },
            { err ->
                errorMessage.value = err
                scanState.value = ScanState.ERROR
            }
        )
    } else {
        // Content with no recognizable code fails right away, without a network call.
        errorMessage.value = "无效的二维码，请扫描悦声TV端的登录二维码"
        scanState.value = ScanState.ERROR
    }
}

/**
 * 从图片 URI 解码二维码
 * 使用 ZXing 解析
 */
internal suspend fun decodeQRFromImage(context: Context, uri: Uri): String? {
    // Reading the stream and decoding the bitmap block, so the work moves to the IO dispatcher;
    // the caller resumes with the text or null.
    return withContext(Dispatchers.IO) {
        try {
            // The resolver can return null for the uri; that ends the decode with null rather than
            // an error.
            val inputStream: InputStream = context.contentResolver.openInputStream(uri) ?: return@withContext null
            // decodeStream returns null when the bytes are not a supported image format. use closes
            // the stream on that path and when decoding throws.
            val bitmap: Bitmap = inputStream.use { BitmapFactory.decodeStream(it) } ?: return@withContext null

            val width = bitmap.width
            val height = bitmap.height
            // One ARGB int per pixel. For example, a 1000x800 image needs 800,000 ints, about 3.2
            // MB, held alongside the bitmap.
            val pixels = IntArray(width * height)
            // The stride equals width, so rows are packed with no gaps, which is the layout
            // RGBLuminanceSource expects.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

            val source = RGBLuminanceSource(width, height, pixels)
            // RGBLuminanceSource turns the ARGB pixels into luminance, and HybridBinarizer
            // thresholds it by local blocks, which copes with uneven lighting in photos.
            val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
            val reader = QRCodeReader()
            // decode throws when no QR code is found or it cannot be read; that is caught below.
            reader.decode(binaryBitmap).text
        } catch (e: Exception) {
            // Every failure, whether no code, a bad checksum or an IO error, collapses to null, so
            // the caller cannot tell them apart.
            null
        }
    }
}

/**
 * 二维码扫描状态
 */
enum class ScanState {
    /**
     * Normal flow is READY, SCANNING, PARSING, WAITING_CONFIRM, CONFIRMING, then SUCCESS. Gallery
     * and deep-link input skip SCANNING. ERROR can be reached from parsing, confirming, a
     * permission denial or a gallery failure, and READY is reached again by cancel, retry or a
     * dismissed scanner.
     */
    READY,            // 准备就绪
    SCANNING,         // 扫码中
    PARSING,          // 验证中
    WAITING_CONFIRM,  // 等待确认
    CONFIRMING,       // 确认中
    SUCCESS,          // 成功
    ERROR             // 错误
}

/**
 * 解析二维码内容，提取登录码
 */
private fun parseLoginCode(scannedContent: String): String? {
    val patterns = listOf(
        Regex("""yunnengmusic://login/(\d+)"""),
        Regex("""yunnengmusic://login/(\w+)"""),
        Regex("""loginCode[:=]?(\w+)""")
    )

    for (pattern in patterns) {
        val match = pattern.find(scannedContent)
        if (match != null) {
            // Index 1 is the first capture group, the code itself; index 0 would be the whole
            // matched text.
            return match.groupValues[1]
        }
    }

    // The fallback accepts bare content of exactly six digits, so "042917" passes, while "04291"
    // or "042917 " returns null.
    if (scannedContent.matches(Regex("""^\d{6}$"""))) {
        return scannedContent
    }

    // Null makes processScannedContent show the invalid-QR error without calling the server.
    return null
}
