/*
 * Shows a progress screen while the activity description is sent to PublishActivityViewModel for
 * recognition, then passes the recognized draft on as JSON. A timed loop advances a four-step
 * indicator every 1.5 seconds, while a second effect starts the request once. The request callback
 * sets shared state flags that stop the loop, jump the indicator to the last step, or report an
 * error and leave the screen. A third effect waits for a successful result, pauses one more
 * interval so the final step can be seen, and then calls onComplete. The step list composables
 * only read the active index to colour rows and connectors.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.delay

/**
 * List order is display order; indexes here are compared with activeStepIndex, and lastIndex (3)
 * is where the step loop stops.
 */
private val draftGeneratingSteps = listOf(
    DraftGeneratingStep("理解活动内容", "正在解析你提供的活动描述...", androidx.compose.material.icons.Icons.Default.Info),
    DraftGeneratingStep("识别活动类型", "正在判断活动所属类型...", androidx.compose.material.icons.Icons.Default.Star),
    DraftGeneratingStep("匹配活动模板", "正在选择最合适的模板...", androidx.compose.material.icons.Icons.Default.Settings),
    DraftGeneratingStep("生成活动草稿", "正在整理活动信息与报名规则...", androidx.compose.material.icons.Icons.Default.Create)
)

/**
 * Used both as the gap between step advances and as the final pause before onComplete. With four
 * steps the loop alone reaches the last step after three intervals, which is 4.5 seconds.
 */
private const val STEP_INTERVAL_MS = 1500L

/**
 * When draftText is blank, no request is sent, so only the back action leaves this screen.
 */
@Composable
fun ActivityDraftGeneratingScreen(
    draftText: String,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit = {},
    onComplete: (String) -> Unit
) {
    val context = LocalContext.current
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recompositions
    // reuse the same object.
    val viewModel: PublishActivityViewModel = viewModel()

    var activeStepIndex by remember { mutableIntStateOf(0) }
    // Needed because the effect below restarts whenever draftText changes; this flag keeps a
    // second request from being sent.
    var requestStarted by remember { mutableStateOf(false) }
    var requestFinished by remember { mutableStateOf(false) }
    var generatedDraftJson by remember { mutableStateOf<String?>(null) }
    var requestFailed by remember { mutableStateOf(false) }

    // Advance the step indicator until the last step or until the request finishes
    LaunchedEffect(Unit) {
        // Starting from 0, the index becomes 1 at 1.5 s, 2 at 3 s and 3 at 4.5 s, then the loop
        // ends.
        while (activeStepIndex < draftGeneratingSteps.lastIndex) {
            delay(STEP_INTERVAL_MS)
            // The check comes after the delay, so a request that finished during the wait stops
            // the loop without another increment. On success the callback has already moved to the
            // last step.
            if (requestFinished) break
            activeStepIndex++
        }
    }

    LaunchedEffect(draftText) {
        if (!requestStarted && draftText.isNotBlank()) {
            requestStarted = true
            // The callback receives the recognized element, an optional error message and a code.
            // The branches below are tested in order, so the verification code wins even when an
            // element is present.
            viewModel.recognizeActivityInfo(draftText) { element, errorMsg, code ->
                requestFinished = true
                when {
                    // Server code for a user without real-name verification
                    code == 403021 -> {
                        // Setting this before leaving makes the completion effect return early, so
                        // onComplete is never called on this path.
                        requestFailed = true
                        CustomToast.failure(context, errorMsg ?: "请先完成实名认证")
                        // onNavigate is called before onBack, and both run inside the request
                        // callback.
                        onNavigate("real_name_verify")
                        onBack()
                    }
                    element != null -> {
                        // The element is serialized with a new Gson instance; this string is what
                        // onComplete later receives.
                        generatedDraftJson = Gson().toJson(element)
                        // Marks every row as done at once, even if the timed loop had not reached
                        // the last step yet.
                        activeStepIndex = draftGeneratingSteps.lastIndex
                    }
                    else -> {
                        requestFailed = true
                        CustomToast.failure(context, errorMsg ?: "生成草稿失败")
                        onBack()
                    }
                }
            }
        }
    }

    // The effect restarts whenever one of these keys changes. Only the state requestFinished =
    // true, requestFailed = false with non-null JSON gets past the two guards.
    LaunchedEffect(requestFinished, generatedDraftJson, requestFailed) {
        if (!requestFinished || requestFailed) return@LaunchedEffect
        val json = generatedDraftJson ?: return@LaunchedEffect
        // This pause leaves the fully completed list on screen for a moment. If the screen leaves
        // composition during the delay, the coroutine is cancelled and onComplete is not called.
        delay(STEP_INTERVAL_MS)
        onComplete(json)
    }

    Scaffold(
        topBar = {
            CommonNavBar(
                title = "发布活动",
                onBack = onBack
            )
        },
        containerColor = Color(0xFFF6F6F6)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color.White
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.jqr_bg),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp),
                        contentScale = ContentScale.Fit
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    Text(
                        text = "✨  活动助手正在生成草稿  ✨",
                        color = Color(0xFF1A1A1A),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = "请稍候，正在为你智能处理活动信息...",
                        color = Color(0xFF999999),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    DraftGeneratingStepList(activeStepIndex)
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFFFF6F0)
            ) {}
        }
    }
}

@Composable
private fun DraftGeneratingStepList(activeStepIndex: Int) {
    Column(modifier = Modifier.fillMaxWidth()) {
        draftGeneratingSteps.forEachIndexed { index, step ->
            val isDone = index <= activeStepIndex
            DraftGeneratingStepRow(step, isDone)

            // A connector is drawn only between rows, so four rows get three connectors.
            if (index < draftGeneratingSteps.lastIndex) {
                // A connector is coloured only when the row below it is done. With activeStepIndex
                // 1, connector 0 is coloured and connectors 1 and 2 are grey.
                DraftGeneratingStepConnector(isDone = index < activeStepIndex)
            }
        }
    }
}

@Composable
private fun DraftGeneratingStepRow(
    step: DraftGeneratingStep,
    isDone: Boolean
) {
    // All four colours switch together on isDone, so a row is either fully highlighted or fully
    // grey.
    val iconBg = if (isDone) Color(0xFFFD6D03) else Color(0xFFF0F0F0)
    val iconTint = if (isDone) Color.White else Color(0xFFCCCCCC)
    val titleColor = if (isDone) Color(0xFF1A1A1A) else Color(0xFFCCCCCC)
    val subtitleColor = if (isDone) Color(0xFF999999) else Color(0xFFDDDDDD)

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(iconBg, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = step.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = iconTint
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        // The weight gives the text whatever width is left after the 40dp icon box and the 12dp
        // spacer, so long subtitles wrap instead of pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = step.title,
                color = titleColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = step.subtitle,
                color = subtitleColor,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }
}

@Composable
private fun DraftGeneratingStepConnector(isDone: Boolean) {
    val dotColor = if (isDone) Color(0xFFFFC9A8) else Color(0xFFE8E8E8)

    // The column is 40dp wide, the same as the icon box in each row, so the dots sit centred under
    // the icons.
    Column(
        modifier = Modifier
            .width(40.dp)
            .height(20.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Three 2×4dp dots are spread evenly down the 20dp height to form a dotted line between
        // two step icons.
        repeat(3) {
            Box(
                modifier = Modifier
                    .size(width = 2.dp, height = 4.dp)
                    .background(dotColor, RoundedCornerShape(1.dp))
            )
        }
    }
}

/**
 * One row of the generating indicator: a title, the line under it and its icon.
 */
private data class DraftGeneratingStep(
    val title: String,
    val subtitle: String,
    val icon: ImageVector
)
