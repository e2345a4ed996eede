/*
 * Builds the settings page: rounded groups of white rows that pass fixed route strings to
 * onNavigate, a cache-size row, an optional API environment block, and a logout button pinned
 * under the scrolling list. The cache size is measured once on Dispatchers.IO when the screen
 * enters composition, by dirSize recursion, and turned into a label by formatBytes. Tapping the
 * cache row clears both cache directories and measures them again. Logout runs
 * performLogoutSuccess off the main thread, and its result decides whether the confirm dialog
 * closes or a failure toast is shown. All screen state lives in remembered MutableStates, and the
 * cache label state is also passed to SettingsScreenItemContent.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.ui.components.ApiEnvironmentSelector
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.components.ConfirmDialogIcon
import com.fenvovel.mryq.utils.CustomToast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both callbacks default to no-ops, so the preview can call this with no arguments. The route
 * strings sent to onNavigate are literals, so the receiver has to match them exactly.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at "0B", the same text formatBytes returns for an empty or missing cache, until the
    // first measurement finishes.
    val cacheSizeText = remember { mutableStateOf("0B") }

    // Keyed on Unit, so the cache is measured once each time the screen enters composition, not on
    // every recomposition. Only the formatted string returns to the main thread.
    LaunchedEffect(Unit) {
        cacheSizeText.value = withContext(Dispatchers.IO) {
            formatBytes(getTotalCacheSizeBytes(context.cacheDir, context.externalCacheDir))
        }
    }

    val showLogoutConfirmDialog = remember { mutableStateOf(false) }
    // True from the first confirm until performLogoutSuccess returns. It drives the dialog's
    // loading text and the guard in performLogout.
    val isLoggingOut = remember { mutableStateOf(false) }
    val showEnvSelector = remember { mutableStateOf(false) }

    // Ignores repeated confirms while a logout is already running
    fun performLogout() {
        if (isLoggingOut.value) return
        isLoggingOut.value = true
        scope.launch {
            val success = withContext(Dispatchers.IO) {
                performLogoutSuccess(context)
            }
            // Reset before the branch so that a failed attempt can be retried from the dialog,
            // which stays open. Only a success clears the dialog flag.
            isLoggingOut.value = false
            if (success) {
                showLogoutConfirmDialog.value = false
            } else {
                CustomToast.failure(context, "退出失败")
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CommonNavBar(
            title = "设置",
            onBackClick = onBack,
            rightContent = {},
        )

        // weight(1f) gives the list the leftover height, so the logout box after it stays at the
        // bottom instead of scrolling away.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(top = 12.dp, bottom = 12.dp),
        ) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(10.dp)),
                ) {
                    SettingsRow(
                        title = "账号安全与绑定",
                        showArrow = true,
                        onClick = { onNavigate("accountBinding") },
                    )
                    SettingsDivider()
                    SettingsRow(
                        title = "就业状态设置",
                        showArrow = true,
                        onClick = { onNavigate("employmentStatus") },
                    )
                    SettingsDivider()
                    SettingsRow(
                        title = "权限管理",
                        showArrow = true,
                        onClick = { onNavigate("permissionManagement") },
                    )
                }
            }
            item { Spacer(modifier = Modifier.height(12.dp)) }
            item { profileSettingsItem(onNavigate) }
            item { Spacer(modifier = Modifier.height(12.dp)) }

            // When the selector is hidden, neither this group nor its trailing spacer is emitted,
            // so the other groups keep a single 12dp gap between them.
            if (ApiEnvironment.isEnvSelectorVisible()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .clip(RoundedCornerShape(10.dp)),
                    ) {
                        SettingsRow(
                            title = "API 环境",
                            value = ApiEnvironment.env.displayName,
                            showArrow = true,
                            onClick = { showEnvSelector.value = !showEnvSelector.value },
                        )
                        if (showEnvSelector.value) {
                            SettingsDivider()
                            ApiEnvironmentSelector(Modifier.background(Color.White).padding(16.dp))
                        }
                        // Shown only in PROD when createOrderUrl is empty or whitespace only, as a
                        // hint about where to set it.
                        if (ApiEnvironment.env == ApiEnvironment.Env.PROD && ApiEnvironment.createOrderUrl.isBlank()) {
                            SettingsDivider()
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color.White)
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    text = "提示：正式环境 createOrderUrl 为空，请在 assets/config.properties 配置",
                                    color = Color(0xFF909399),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
                item { Spacer(modifier = Modifier.height(12.dp)) }
            }

            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(10.dp)),
                ) {
                    SettingsRow(
                        title = "清理缓存",
                        value = cacheSizeText.value,
                        showArrow = false,
                        onClick = {
                            scope.launch {
                                // Measures again after deleting instead of writing "0B", so any
                                // entries that could not be removed still count in the shown size.
                                val clearedText = withContext(Dispatchers.IO) {
                                    clearDir(context.cacheDir)
                                    // externalCacheDir is null when shared storage is unavailable,
                                    // so that directory is cleared only when present.
                                    context.externalCacheDir?.let { clearDir(it) }
                                    formatBytes(
                                        getTotalCacheSizeBytes(
                                            context.cacheDir,
                                            context.externalCacheDir,
                                        ),
                                    )
                                }
                                // Set on the main thread after withContext returns. The toast then
                                // fires whether or not every file was actually deleted.
                                cacheSizeText.value = clearedText
                                CustomToast.success(context, "缓存清理完成")
                            }
                        },
                    )
                    SettingsDivider()
                    SettingsRow(
                        title = "应用内更新与关于",
                        showArrow = true,
                        onClick = { onNavigate("updateAbout") },
                    )
                    SettingsDivider()
                    // No showArrow here, so this row and the next show no chevron, though both
                    // still navigate.
                    SettingsRow(
                        title = "意见反馈",
                        onClick = { onNavigate("feedback") },
                    )
                    SettingsDivider()
                    SettingsRow(
                        title = "建议礼物墙",
                        onClick = { onNavigate("postGiftHelp") },
                    )
                }
            }
            item { Spacer(modifier = Modifier.height(12.dp)) }
            item {
                // Content is called with SettingsScreenItemContent as its receiver. That object
                // gets the same context, scope and cache label state as this screen.
                with(SettingsScreenItemContent(onNavigate, context, scope, cacheSizeText)) { Content() }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Button(
                onClick = { showLogoutConfirmDialog.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF6A2A),
                ),
            ) {
                Text(text = "退出登录", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
        }
    }

    // Drawn after the Column so that it sits above the page. Both isLoading and dismissOnCancel
    // follow isLoggingOut, so cancelling is switched off while a logout is running.
    if (showLogoutConfirmDialog.value) {
        ConfirmDialog(
            title = "退出登录",
            message = "确定要退出当前账号吗？",
            onCancel = { showLogoutConfirmDialog.value = false },
            onConfirm = { performLogout() },
            confirmText = "确认退出",
            icon = ConfirmDialogIcon.Logout,
            isLoading = isLoggingOut.value,
            loadingText = "退出中...",
            dismissOnCancel = !isLoggingOut.value,
        )
    }
}

/**
 * A row is clickable only when onClick is non-null, so a row without a handler has no ripple. The
 * click modifier comes before the background and padding, so the whole padded white area takes the
 * touch. The weighted Spacer pushes the value and the arrow to the right edge, and value is hidden
 * when it is null or empty.
 */
@Composable
internal fun SettingsRow(
    title: String,
    value: String? = null,
    titleColor: Color = Color.Black,
    showArrow: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val base = Modifier.fillMaxWidth()
    Row(
        modifier = (if (onClick != null) base.clickable { onClick() } else base)
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = titleColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.weight(1f))
        if (!value.isNullOrEmpty()) {
            Text(
                text = value,
                color = Color(0xFF666666),
                fontSize = 14.sp,
            )
        }
        if (showArrow) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = Color(0xFFB0B0B0),
            )
        }
    }
}

/**
 * A 1dp light grey full-width line used between rows inside a clipped group, so the group reads as
 * one card.
 */
@Composable
internal fun SettingsDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color(0xFFF0F0F0))
    )
}

@Preview(showBackground = true)
@Composable
fun SettingsScreenPreview() {
    SettingsScreen()
}

/**
 * Either directory may be null or missing, and that one then adds 0 to the total.
 */
internal fun getTotalCacheSizeBytes(cacheDir: File?, externalCacheDir: File?): Long {
    return dirSize(cacheDir) + dirSize(externalCacheDir)
}

/**
 * Recursive walk: null or nonexistent gives 0, a plain file gives its length, and a directory
 * gives the sum of its children. listFiles returns null for an unreadable directory, which then
 * counts as 0. Example: a directory with files of 100 and 200 bytes plus a subfolder holding 50
 * bytes gives 350.
 */
private fun dirSize(dir: File?): Long {
    if (dir == null || !dir.exists()) return 0L
    if (dir.isFile) return dir.length()
    var total = 0L
    dir.listFiles()?.forEach { f ->
        total += dirSize(f)
    }
    return total
}

/**
 * Deletes each child but not dir itself, so the cache directory stays in place for later writes.
 * The results of deleteRecursively are not checked, so entries that fail to delete are left behind
 * without notice.
 */
internal fun clearDir(dir: File) {
    if (!dir.exists()) return
    dir.listFiles()?.forEach { f ->
        f.deleteRecursively()
    }
}

/**
 * Picks the largest 1024-based unit that the value reaches and prints it with one decimal. Values
 * under 1024 print as a whole byte count. Examples: 0 or a negative number gives "0B", 512 gives
 * "512B", 1536 gives "1.5K", and 5,242,880 gives "5.0M".
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes <= 0L) return "0B"
    val b = bytes.toDouble()
    val gb = 1024.0 * 1024.0 * 1024.0
    val mb = 1024.0 * 1024.0
    val kb = 1024.0
    return when {
        // String.format with no locale uses the device default, so the decimal mark may be a
        // comma, as in "1,5K".
        b >= gb -> String.format("%.1fG", b / gb)
        b >= mb -> String.format("%.1fM", b / mb)
        b >= kb -> String.format("%.1fK", b / kb)
        else -> "${bytes}B"
    }
}
