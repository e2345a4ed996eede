/*
 * Converts an activity's process steps between the edit model, the display model and a JSON
 * string, and provides the Compose UI to show and edit them. Stored or AI-supplied text is parsed
 * into trimmed, non-empty steps, and encoding rewrites valid clock times as zero-padded HH:mm
 * before serializing with Gson. The summary card shows the resolved steps, and the editor keeps a
 * local state list capped at MAX_ACTIVITY_PROCESS_STEPS. The editor checks that filled times do
 * not go backwards before it hands the list to the save callback.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.utils.CustomToast

/**
 * Upper bound on editor steps; the add button ignores taps at this size, and its label shows the
 * same number.
 */
const val MAX_ACTIVITY_PROCESS_STEPS = 8

/**
 * Maps the edit model to the display model field by field (time→timeLabel, subtitle→description),
 * trimming each value; the inverse mapping follows.
 */
fun ActivityProcessStep.toDraftFlowStep(): DraftFlowStep = DraftFlowStep(
    timeLabel = time.trim(),
    title = title.trim(),
    description = subtitle.trim()
)

fun DraftFlowStep.toActivityProcessStep(): ActivityProcessStep = ActivityProcessStep(
    time = timeLabel.trim(),
    title = title.trim(),
    subtitle = description.trim()
)

/**
 * Never throws: null, blank or malformed JSON all yield an empty list. Each decoded field is
 * null-guarded and trimmed, and steps whose three fields are all blank are dropped, so callers can
 * treat a non-empty result as real content.
 */
fun parseProcessDescription(raw: String?): List<ActivityProcessStep> {
    val text = raw?.trim().orEmpty()
    if (text.isBlank()) return emptyList()
    return runCatching {
        // An anonymous TypeToken subclass keeps the generic List<ActivityProcessStep> type for
        // Gson, which a plain class literal would lose.
        val listType = object : TypeToken<List<ActivityProcessStep>>() {}.type
        // A JSON literal null makes fromJson return null; orEmpty turns that into an empty list
        // rather than letting it reach map.
        Gson().fromJson<List<ActivityProcessStep>>(text, listType).orEmpty()
    }.getOrDefault(emptyList())
        .map { step ->
            ActivityProcessStep(
                time = step.time.orEmpty().trim(),
                title = step.title.orEmpty().trim(),
                subtitle = step.subtitle.orEmpty().trim()
            )
        }
        .filter { it.time.isNotBlank() || it.title.isNotBlank() || it.subtitle.isNotBlank() }
}

/**
 * Returns an encoded JSON string or null. "process_description" takes priority; "schedule" is only
 * read when the first key is missing, null, of another JSON type, or parses to no steps.
 */
fun extractProcessDescriptionFromAiJson(source: JsonObject): String? {
    source.get("process_description")?.let { element ->
        if (!element.isJsonNull) {
            val raw = when {
                // An array is turned back into JSON text so the same string parser handles both
                // shapes.
                element.isJsonArray -> element.toString()
                // A string value is expected to hold JSON text itself, for example
                // "[{\"time\":\"9:00\"}]", and is parsed the same way.
                element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString.trim()
                else -> null
            }
            if (!raw.isNullOrBlank()) {
                val normalized = parseProcessDescription(raw)
                // Re-encoding instead of returning raw normalizes times, so "9:00" comes back as
                // "09:00".
                if (normalized.isNotEmpty()) return encodeProcessDescription(normalized)
            }
        }
    }
    // Fallback shape: an array of objects whose keys may vary, read with per-field alternatives
    // below.
    source.get("schedule")?.let { element ->
        if (element.isJsonArray) {
            // Non-object entries are skipped rather than failing the whole array.
            val steps = element.asJsonArray.mapNotNull { item ->
                if (!item.isJsonObject) return@mapNotNull null
                val obj = item.asJsonObject
                // Title falls back to "stage", and subtitle tries "subtitle", then "desc", then
                // "description", taking the first one that is not blank.
                ActivityProcessStep(
                    time = obj.readField("time"),
                    title = obj.readField("title").ifBlank { obj.readField("stage") },
                    subtitle = obj.readField("subtitle")
                        .ifBlank { obj.readField("desc") }
                        .ifBlank { obj.readField("description") }
                )
            }.filter { it.time.isNotBlank() || it.title.isNotBlank() || it.subtitle.isNotBlank() }
            if (steps.isNotEmpty()) return encodeProcessDescription(steps)
        }
    }
    // Null, not an empty string, tells the caller that neither key produced any step.
    return null
}

/**
 * A missing key or JSON null gives "", and any other value is read as a trimmed string.
 */
private fun JsonObject.readField(key: String): String =
    get(key)?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()

/**
 * Returns "" when no step has content, so an empty process has a single fixed encoding. Times that
 * parse are reformatted, for example "9：05" → 545 minutes → "09:05". Unparseable times such as
 * "morning" are kept as typed.
 */
fun encodeProcessDescription(steps: List<ActivityProcessStep>): String {
    val normalized = steps.map { step ->
        val time = step.time.trim()
        // The null check on the next line decides whether the typed text or the formatted label is
        // stored.
        val minutes = parseProcessTimeMinutes(time)
        ActivityProcessStep(
            time = minutes?.let { formatProcessTimeLabel(it) } ?: time,
            title = step.title.trim(),
            subtitle = step.subtitle.trim()
        )
    }.filter { it.time.isNotBlank() || it.title.isNotBlank() || it.subtitle.isNotBlank() }
    if (normalized.isEmpty()) return ""
    return Gson().toJson(normalized)
}

/**
 * Converts an H:mm or HH:mm clock time to minutes since midnight, for example "10:35" → 10*60+35 =
 * 635. Anything else returns null.
 */
fun parseProcessTimeMinutes(time: String): Int? {
    // A full-width colon is accepted by converting it to ASCII before matching.
    val normalized = time.trim().replace('：', ':')
    if (normalized.isBlank()) return null
    // The anchored pattern needs exactly two minute digits, so "7:5" and "10:35am" are rejected.
    val match = Regex("""^(\d{1,2}):(\d{2})$""").find(normalized) ?: return null
    val hour = match.groupValues[1].toIntOrNull() ?: return null
    val minute = match.groupValues[2].toIntOrNull() ?: return null
    // The regex lets through values like "24:00" or "10:75"; this range check rejects them.
    if (hour !in 0..23 || minute !in 0..59) return null
    return hour * 60 + minute
}

/**
 * Inverse of parseProcessTimeMinutes for values in 0..1439; for example 545 → hour 9, minute 5 →
 * "09:05".
 */
fun formatProcessTimeLabel(minutes: Int): String {
    val hour = minutes / 60
    val minute = minutes % 60
    return "%02d:%02d".format(hour, minute)
}

/**
 * 校验各步骤的时间格式，并要求每个已填写的时间不早于前一个已填写时间的步骤（时间为空的步骤跳过）。
 * 有误时返回提示文案，否则返回 null。
 */
fun validateProcessStepsOrder(steps: List<ActivityProcessStep>): String? {
    // Steps with blank times never take part in the comparison, and equal times pass because only
    // a strict decrease is reported.
    if (steps.isEmpty()) return null
    var previousMinutes: Int? = null
    var previousIndex = -1
    // The early returns exit the whole function with the first error found. For example, times
    // "10:00", "", "09:30" give 600, a skipped step, then 570 < 600, so the error names step 3 and
    // step 1 (10:00).
    steps.forEachIndexed { index, step ->
        val time = step.time.trim()
        if (time.isBlank()) return@forEachIndexed
        val currentMinutes = parseProcessTimeMinutes(time)
            ?: return "步骤${index + 1}的时间格式不正确，请填写如 10:10"
        val prevMins = previousMinutes
        if (prevMins != null && currentMinutes < prevMins) {
            return "步骤${index + 1}的时间不能早于步骤${previousIndex + 1}（${formatProcessTimeLabel(prevMins)}）"
        }
        // Only a successfully parsed time becomes the reference point, so the error message can
        // point back past blank steps.
        previousMinutes = currentMinutes
        previousIndex = index
    }
    return null
}

/**
 * A stored description with at least one usable step wins. Otherwise the steps come from
 * buildDraftFlowSteps with the start time, end time and title.
 */
fun resolveActivityFlowSteps(
    processDescription: String?,
    startTime: String,
    endTime: String,
    activityTitle: String = ""
): List<DraftFlowStep> {
    val parsed = parseProcessDescription(processDescription).map { it.toDraftFlowStep() }
    if (parsed.isNotEmpty()) return parsed
    return buildDraftFlowSteps(startTime, endTime, activityTitle)
}

/**
 * Read-only summary card: header row with icon, title and edit button, then either the timeline or
 * a hint line when the list is empty. Editing is delegated entirely to onEdit.
 */
@Composable
fun PublishActivityProcessSection(
    flowSteps: List<DraftFlowStep>,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier
) {
    val orange = Color(0xFFFD6D03)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.fbhd_time),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = orange
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "活动流程",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF1A1A1A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                ProcessEditActionButton(
                    text = "编辑",
                    onClick = onEdit
                )
            }
            // The empty branch uses a smaller top gap than the timeline branch.
            if (flowSteps.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                ActivityFlowTimeline(flowSteps)
            } else {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "点击编辑添加活动流程",
                    color = Color(0xFF999999),
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Small outlined pill showing the text plus a right-arrow icon. The whole surface is clickable.
 */
@Composable
private fun ProcessEditActionButton(
    text: String,
    onClick: () -> Unit
) {
    val orange = Color(0xFFFD6D03)
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(11.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, orange)
    ) {
        Row(
            modifier = Modifier.padding(start = 8.dp, top = 1.dp, end = 2.dp, bottom = 1.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                color = orange,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 11.sp
            )
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = orange
            )
        }
    }
}

/**
 * Full-screen editor. Edits live only in a local state list until the confirm button passes a
 * validated snapshot to onSave, while onBack goes through the nav bar.
 */
@Composable
fun EditActivityProcessScreen(
    initialSteps: List<ActivityProcessStep>,
    onBack: () -> Unit,
    onSave: (List<ActivityProcessStep>) -> Unit
) {
    val context = LocalContext.current
    val orange = Color(0xFFFD6D03)
    // Keyed on initialSteps, so a different initial list discards local edits and reseeds the
    // editor. An empty input seeds one blank step, so the form always has at least one card.
    val steps = remember(initialSteps) {
        mutableStateListOf<ActivityProcessStep>().apply {
            if (initialSteps.isEmpty()) {
                add(ActivityProcessStep())
            } else {
                addAll(initialSteps)
            }
        }
    }
    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color(0xFFF7F7F7))) {
        CommonNavBar("编辑活动流程", onBack)
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 12.dp)
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each card's lambdas capture its current index; replacing an element keeps the index
            // stable, and removal recomposes the list so later cards get new indices.
            steps.forEachIndexed { index, step ->
                ActivityProcessStepCard(
                    index = index,
                    step = step,
                    canDelete = steps.size > 1,
                    onStepChange = { updated -> steps[index] = updated },
                    onDelete = { if (steps.size > 1) steps.removeAt(index) }
                )
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    onClick = { if (steps.size < MAX_ACTIVITY_PROCESS_STEPS) steps.add(ActivityProcessStep()) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(6.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, orange)
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = orange
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = "添加流程($MAX_ACTIVITY_PROCESS_STEPS)",
                            color = orange,
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                Surface(
                    onClick = {
                        val orderError = validateProcessStepsOrder(steps.toList())
                        if (orderError != null) {
                            // On error, the message from validateProcessStepsOrder is shown and
                            // onSave is not called.
                            CustomToast.failure(context, orderError)
                        } else {
                            onSave(steps.toList())
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(6.dp),
                    color = orange
                ) {
                    Text(
                        text = "确认",
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        lineHeight = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Card for one step. Each field change rebuilds the whole step with copy and reports it through
 * onStepChange, so the card itself keeps no state.
 */
@Composable
private fun ActivityProcessStepCard(
    index: Int,
    step: ActivityProcessStep,
    canDelete: Boolean,
    onStepChange: (ActivityProcessStep) -> Unit,
    onDelete: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "步骤 ${index + 1}",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF1A1A1A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                // canDelete is false when only one step remains, which hides the delete action.
                if (canDelete) {
                    Text(
                        text = "删除",
                        modifier = Modifier.clickable(onClick = onDelete),
                        color = Color(0xFFFF3B30),
                        fontSize = 14.sp
                    )
                }
            }
            HorizontalDivider(color = Color(0xFFF0F0F0))
            ProcessStepInputRow(
                label = "时间",
                value = step.time,
                onValueChange = { onStepChange(step.copy(time = it)) },
                placeholder = "如 10:35"
            )
            HorizontalDivider(color = Color(0xFFF0F0F0))
            ProcessStepInputRow(
                label = "标题",
                value = step.title,
                onValueChange = { onStepChange(step.copy(title = it)) },
                placeholder = "请输入标题"
            )
            HorizontalDivider(color = Color(0xFFF0F0F0))
            ProcessStepInputRow(
                label = "说明",
                value = step.subtitle,
                onValueChange = { onStepChange(step.copy(subtitle = it)) },
                placeholder = "请输入说明",
                singleLine = false
            )
        }
    }
}

/**
 * Label-plus-field row. Text is right-aligned, and the field is single-line unless singleLine is
 * false, in which case the placeholder may wrap to two lines.
 */
@Composable
private fun ProcessStepInputRow(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    singleLine: Boolean = true
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.width(56.dp),
            color = Color(0xFF666666),
            fontSize = 14.sp
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(
                color = Color(0xFF333333),
                fontSize = 14.sp,
                textAlign = TextAlign.End
            ),
            singleLine = singleLine,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder shows while the value is blank, including whitespace-only
                    // text.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = Color(0xFFCCCCCC),
                            fontSize = 14.sp,
                            textAlign = TextAlign.End,
                            maxLines = if (singleLine) 1 else 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Drawn after the placeholder inside the same Box, so the cursor and typed
                    // text sit on top of it.
                    innerTextField()
                }
            }
        )
    }
}
