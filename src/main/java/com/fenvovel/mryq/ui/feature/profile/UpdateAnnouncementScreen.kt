/*
 * Lets the user edit and publish a club announcement for the given clubId. On entry, and whenever
 * clubId changes, it fetches the club's announcements and pre-fills the form from the first one; a
 * spinner replaces the form until that fetch ends, however it ends. Submitting checks that both
 * fields are non-blank, then posts a new announcement through the repository in a coroutine. The
 * result is shown as a toast, and onSuccess is called only after a successful post. The isLoading
 * flag disables the button while a request is in flight.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.data.repository.ClubRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.theme.SilverHairTheme
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 更新俱乐部公告屏幕
 *
 * @param clubId 俱乐部ID
 * @param onBack 返回回调
 * @param onSuccess 发布成功回调
 */
@Composable
fun UpdateAnnouncementScreen(
    clubId: String,
    onBack: () -> Unit = {},
    onSuccess: () -> Unit = {}
) {
    val context = LocalContext.current

    // 公告标题和内容
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // Starts as true so the very first frame shows the spinner, before the effect has had a chance
    // to run.
    val isLoadingInitial = remember { mutableStateOf(true) }

    // Both the initial fetch and the publish call go through this repository.
    val repository = ClubRemoteRepository()
    val scope = rememberCoroutineScope()

    // 获取最新公告，用于预填标题和内容
    LaunchedEffect(clubId) {
        // The effect restarts when clubId changes, so the flag is set again here to bring the
        // spinner back for each new club.
        isLoadingInitial.value = true
        try {
            when (val result = repository.getClubAnnouncements(clubId)) {
                is NetworkResult.Success  -> {
                    val announcements = result.data
                    // An empty list leaves both fields blank, and the user starts from an empty
                    // form.
                    if (announcements.isNotEmpty()) {
                        // The first element is used as the latest, so the result depends on the
                        // order the repository returns.
                        val latestAnnouncement = announcements.first()
                        title.value = latestAnnouncement.title
                        content.value = latestAnnouncement.content
                    }
                }

                is NetworkResult.Error  -> {
                    Log.e("UpdateAnnouncement", "获取公告失败", result.exception)
                }
            }
        } catch (e: Exception) {
            Log.e("UpdateAnnouncement", "获取公告异常", e)
        } finally {
            // Runs after success, after an Error result and after a thrown exception, so the form
            // always replaces the spinner.
            isLoadingInitial.value = false
        }
    }

    // 校验输入后发布公告
    fun createAnnouncement() {
        // isBlank also rejects whitespace-only input such as "  ". The title is checked first, so
        // at most one warning appears per click.
        if (title.value.isBlank()) {
            CustomToast.warning(context, "请输入公告标题")
            return
        }
        if (content.value.isBlank()) {
            CustomToast.warning(context, "请输入公告内容")
            return
        }
        // Set before launching, so the button is disabled on the next recomposition and a second
        // tap cannot start a parallel request.
        isLoading.value = true
        scope.launch {
            try {
                when (val result = repository.createClubAnnouncement(
                    clubId = clubId,
                    title = title.value,
                    content = content.value
                )) {
                    is NetworkResult.Success  -> {
                        CustomToast.success(context, "公告发布成功")
                        // Called after the success toast. The finally block still resets isLoading
                        // afterwards.
                        onSuccess()
                    }

                    is NetworkResult.Error  -> {
                        CustomToast.failure(
                            context,
                            "公告发布失败: ${result.exception.message}"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope, for example when the screen leaves
                // composition, is not reported to the user as a publish failure.
                throw e
            } catch (e: Exception) {
                Log.e("UpdateAnnouncement", "发布公告异常", e)
                CustomToast.failure(context, "公告发布失败: ${e.message}")
            } finally {
                // Re-enables the button after every outcome, including the exception path.
                isLoading.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            CommonNavBar("更新俱乐部公告", onBack)
        },
        containerColor = Color(0xFFF9F9F9)
    ) { paddingValues ->
        if (isLoadingInitial.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    label = { Text("公告标题") },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = content.value,
                    onValueChange = { content.value = it },
                    label = { Text("公告内容") },
                    modifier = Modifier.fillMaxWidth()
                )
                // Clicks are ignored while isLoading is true, and validation failures return
                // before isLoading is ever set.
                Button(
                    onClick = { createAnnouncement() },
                    enabled = !isLoading.value,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("发布公告")
                }
            }
        }
    }
}

@Preview
@Composable
fun UpdateAnnouncementScreenPreview() {
    SilverHairTheme {
        // Only clubId is passed, so the default no-op onBack and onSuccess callbacks are used.
        UpdateAnnouncementScreen(clubId = "preview_club")
    }
}
