/*
 * Shows a rationale banner before each Android runtime permission prompt and runs the prompts one
 * at a time. RuntimePermissionRequester checks which permissions are already granted and passes a
 * PendingPermissionRequest for anything missing to an enqueue callback.
 * rememberRuntimePermissionRequester supplies that callback, holding the active request in Compose
 * state and later ones in a FIFO deque. While a request is active, a Popup shows text built by
 * permissionRationaleFor or permissionRationaleForMultiple, and a keyed LaunchedEffect opens the
 * system dialog one frame later. Each launcher callback delivers the result, promotes the next
 * queued request and bumps launchCount, which restarts the effect for that request.
 */
package com.fenvovel.mryq.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.android.awaitFrame

/**
 * Checks grant state against the given Context and sends only unmet requests to the enqueue
 * callback. That callback decides when each request is actually shown and launched.
 */
class RuntimePermissionRequester(
    private val context: Context,
    private val enqueue: (PendingPermissionRequest) -> Unit,
) {
    /**
     * Reads the current state through ContextCompat, so a permission granted earlier in the same
     * session is seen at once.
     */
    fun isGranted(permission: String): Boolean = ContextCompat.checkSelfPermission(
        context,
        permission,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * An already granted permission calls onResult(true) synchronously, with no banner and nothing
     * queued. Otherwise the request carries onSingleResult, which later routes it to the
     * single-permission launcher.
     */
    fun request(permission: String, onResult: (Boolean) -> Unit = {}) {
        if (isGranted(permission)) {
            onResult(true)
        } else {
            enqueue(
                PendingPermissionRequest(
                    permissions = listOf(permission),
                    content = permissionRationaleFor(permission),
                    onSingleResult = onResult,
                ),
            )
        }
    }

    /**
     * Always reports a map covering every requested permission, not just the missing ones.
     */
    fun requestMultiple(
        permissions: Array<String>,
        onResult: (Map<String, Boolean>) -> Unit = {},
    ) {
        // For example, with fine location granted and coarse not, only coarse is queued and shown
        // in the rationale.
        val missingPermissions = permissions.filterNot(::isGranted)
        if (missingPermissions.isEmpty()) {
            // Nothing to ask for, so every entry maps to true and onResult runs immediately.
            onResult(permissions.associateWith { true })
        } else {
            enqueue(
                PendingPermissionRequest(
                    permissions = missingPermissions,
                    content = permissionRationaleForMultiple(missingPermissions),
                    onMultipleResult = { results ->
                        onResult(
                            permissions.associateWith { permission ->
                                isGranted(permission) || results[permission] == true
                            },
                        )
                    },
                ),
            )
        }
    }

    /** Asks for the microphone; the result is reported as a [RuntimePermissionResult]. */
    fun requestAudioPermission(onResult: (RuntimePermissionResult) -> Unit = {}) {
        request(Manifest.permission.RECORD_AUDIO) { granted -> onResult(RuntimePermissionResult.of(granted)) }
    }

    /** Asks for the microphone and runs [onGranted] only when it is granted. */
    fun ensureMicrophonePermission(onGranted: () -> Unit) {
        request(Manifest.permission.RECORD_AUDIO) { granted -> if (granted) onGranted() }
    }

    /** Asks for the microphone and suspends until the answer arrives. */
    suspend fun requestMicrophoneBlocking(): Boolean =
        kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            request(Manifest.permission.RECORD_AUDIO) { granted -> if (cont.isActive) cont.resumeWith(Result.success(granted)) }
        }

    /** Asks for fine and coarse location; either one granted counts as granted. */
    fun requestLocationPermission(onResult: (RuntimePermissionResult) -> Unit = {}) {
        // For example, if the user grants only approximate location, the map is fine=false and
        // coarse=true, and any() yields Granted.
        requestMultiple(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        ) { results -> onResult(RuntimePermissionResult.of(results.values.any { it })) }
    }
}

/** Outcome of a permission request made through [RuntimePermissionRequester]. */
enum class RuntimePermissionResult {
    Granted,
    Denied;

    companion object {
        fun of(granted: Boolean): RuntimePermissionResult = if (granted) Granted else Denied
    }
}
/**
 * Maps one permission name to the banner's label, purpose and usage-scene texts. Fine and coarse
 * location share one entry, and any unlisted permission falls back to generic text.
 */
fun permissionRationaleFor(permission: String): PermissionRationaleContent {
    return when (permission) {
        android.Manifest.permission.POST_NOTIFICATIONS -> PermissionRationaleContent(
            permissionLabel = "通知权限",
            purpose = "用于向您推送消息通知与活动提醒",
            usageScene = "即时消息、活动报名与系统通知",
        )

        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        -> PermissionRationaleContent(
            permissionLabel = "位置权限",
            purpose = "用于获取您的位置以推荐附近内容、地图选点",
            usageScene = "兴趣圈附近推荐、趣友圈定位、发布活动地图选点",
        )

        android.Manifest.permission.READ_EXTERNAL_STORAGE -> PermissionRationaleContent(
            permissionLabel = "存储/相册访问权限",
            purpose = "用于从相册读取图片、视频",
            usageScene = "发布动态、评论配图、上传头像与封面",
        )

        android.Manifest.permission.READ_MEDIA_IMAGES -> PermissionRationaleContent(
            permissionLabel = "相册/图片访问权限",
            purpose = "用于从相册读取图片、视频",
            usageScene = "发布动态、评论配图、上传头像与封面",
        )

        android.Manifest.permission.CAMERA -> PermissionRationaleContent(
            permissionLabel = "相机权限",
            purpose = "用于拍摄照片、视频及扫码验票",
            usageScene = "创作页拍摄、发布图文/视频、拍摄头像、活动验票扫码",
        )

        android.Manifest.permission.RECORD_AUDIO -> PermissionRationaleContent(
            permissionLabel = "麦克风权限",
            purpose = "用于录制语音消息、语音输入与实时语音转写",
            usageScene = "首页语音对话、群聊语音、评论/发布等语音输入功能",
        )

        else -> PermissionRationaleContent(
            permissionLabel = "相关系统权限",
            purpose = "用于提供您当前选择的功能",
            usageScene = "仅在使用对应功能时申请",
        )
    }
}

/**
 * A single permission uses its own entry unchanged. For several, each field collects the
 * per-permission texts, drops duplicates with distinct and joins what remains. Fine plus coarse
 * location therefore produces one plain copy of the location text rather than a doubled one.
 */
fun permissionRationaleForMultiple(permissions: Collection<String>): PermissionRationaleContent {
    if (permissions.size == 1) return permissionRationaleFor(permissions.first())
    return PermissionRationaleContent(
        permissionLabel = permissions.map { permissionRationaleFor(it).permissionLabel }.distinct().joinToString("、"),
        purpose = permissions.map { permissionRationaleFor(it).purpose }.distinct().joinToString("；"),
        usageScene = permissions.map { permissionRationaleFor(it).usageScene }.distinct().joinToString("；"),
    )
}

/**
 * 权限使用说明横幅：白底圆角卡片，14 号中等字重文字；
 * 由 Popup 悬浮在当前页顶部渲染，不参与布局。
 */
@Composable
fun PermissionRationaleTopBanner(content: PermissionRationaleContent) {
    // statusBarsPadding keeps the card below the status bar, because the Popup is drawn without
    // clipping at the very top.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color.White,
        shadowElevation = 6.dp,
    ) {
        // Only the label and purpose are shown here; usageScene is not displayed by this banner.
        Text(
            text = "${content.permissionLabel}使用说明：${content.purpose}",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            color = Color(0xFF333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}

@Composable
fun rememberRuntimePermissionRequester(): RuntimePermissionRequester {
    val context = LocalContext.current
    // pending is the request whose banner and dialog are currently active; null means idle, and
    // the enqueue callback uses that to choose between starting now and queuing.
    val pending = remember { mutableStateOf<PendingPermissionRequest?>(null) }
    val showBanner = remember { mutableStateOf(false) }
    // A plain ArrayDeque rather than Compose state. It is only read and written inside callbacks,
    // so changing it never triggers recomposition by itself.
    val queued = remember { ArrayDeque<PendingPermissionRequest>() }
    // Serves only as the LaunchedEffect key. Every increment restarts the effect, so each newly
    // promoted request launches its own dialog.
    val launchCount = remember { mutableStateOf(0) }

    val permissionCallback = ActivityResultContracts.RequestPermission()
    // Both launchers must be registered unconditionally during composition; which one runs is
    // decided later in the effect.
    val launcher = rememberLauncherForActivityResult(permissionCallback) { granted ->
        val req = pending.value
        req?.onSingleResult?.invoke(granted)
        // Moving to the next queued request, or clearing the flag when none is left, removes the
        // banner once the system dialog returns a result, whatever the outcome.
        pending.value = queued.removeFirstOrNull()
        showBanner.value = pending.value != null
        // Incremented even when the queue is empty. In that case showBanner is already false, so
        // no effect is composed and nothing launches.
        launchCount.value++
    }

    val multiCallback = ActivityResultContracts.RequestMultiplePermissions()
    val multiLauncher = rememberLauncherForActivityResult(multiCallback) { values ->
        val req = pending.value
        // Same hand-off as the Boolean launcher, for requests created through requestMultiple.
        req?.onMultipleResult?.invoke(values)
        pending.value = queued.removeFirstOrNull()
        showBanner.value = pending.value != null
        launchCount.value++
    }

    // Both conditions must hold for the banner to render and the dialog to launch; showBanner
    // tracks whether pending is non-null after every result.
    if (showBanner.value) {
        val req = pending.value
        if (req != null) {
            Popup(
                alignment = Alignment.TopCenter,
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                    clippingEnabled = false,
                ),
            ) {
                PermissionRationaleTopBanner(content = req.content)
            }
            // Transition: Popup → OS dialog
            LaunchedEffect(launchCount.value) {
                // Waiting one frame lets the Popup draw before the system dialog covers the
                // screen.
                awaitFrame()
                // A request with onSingleResult goes through the Boolean launcher and reaches only
                // onSingleResult. Others go through the map launcher and reach only
                // onMultipleResult.
                if (req.onSingleResult != null) {
                    // Requests that reach this branch come from request(), so they hold exactly
                    // one permission.
                    launcher.launch(req.permissions.first())
                } else {
                    multiLauncher.launch(req.permissions.toTypedArray())
                }
            }
        }
    }

    // Keyed on context, so the requester is rebuilt only when the Context changes. The state
    // holders it captures are remembered and stay the same object across recompositions.
    return remember(context) {
        RuntimePermissionRequester(
            context,
            { request ->
                if (pending.value == null) {
                    // When idle, the request becomes active at once; showBanner and the
                    // launchCount bump then compose the banner and start the effect.
                    pending.value = request
                    showBanner.value = true
                    launchCount.value++
                } else {
                    // When busy, the request waits in arrival order and is promoted by the next
                    // launcher callback.
                    queued.addLast(request)
                }
            },
        )
    }
}
