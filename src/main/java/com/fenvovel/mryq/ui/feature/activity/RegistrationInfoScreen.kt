/*
 * Loads an activity through the shared view model and shows its title, time, place and capacity,
 * then collects a name, a phone number and an optional ID number for registration. The name starts
 * from the stored nickname and the phone from the stored user JSON. The bottom bar's confirm
 * handler checks these remembered values. A free activity is submitted through
 * model.registerActivity, and the returned group link goes to onJoinGroup; otherwise the screen
 * goes back. A paid activity skips submission and calls onNavigateToPayment. isSubmitting is set
 * before the request and cleared in its callback, which keeps the button disabled while the
 * request is in flight.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.R
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.LoadingScreen
import com.fenvovel.mryq.ui.feature.home.details.ActivityDetailViewModel
import com.fenvovel.mryq.utils.CustomToast
import java.util.Locale
import org.json.JSONObject

// ==================== 配色 ====================

private val PageBackground = Color.White
private val InputBackground = Color(0xFFF5F6F8)
private val TextPrimary = Color(0xFF1A1A1A)
private val TextSecondary = Color(0xFF666666)
private val TextHint = Color(0xFFCCCCCC)
private val RequiredRed = Color(0xFFFF4D4F)
/**
 * FreeGreen and PaidOrange are chosen as accentColor from isFree. They tint both the fee amount
 * and the confirm button.
 */
private val FreeGreen = Color(0xFF52C41A)
private val PaidOrange = Color(0xFFFD6D03)

// ==================== 页面 ====================

/**
 * 活动报名信息页。
 *
 * - 展示标题、时间、地点、人数，不展示描述和公告
 * - 免费：提交报名信息后进入活动群
 * - 付费：跳转报名方式
 */
@Composable
fun RegistrationInfoScreen(
    activityId: String = "",
    contentType: String = "activity",
    onBack: () -> Unit = {},
    onJoinGroup: (String) -> Unit = {},
    onNavigateToPayment: (String, String) -> Unit = { _, _ -> },
    model: ActivityDetailViewModel = viewModel()
) {
    // These are read straight from the view model on every recomposition. fetchActivityDetail
    // below is what fills them.
    val activity = model.activity
    val isLoading = model.isLoading
    val context = LocalContext.current
    // Blocks repeat taps while a free registration request is pending. Only the registerActivity
    // callback sets it back to false.
    var isSubmitting by remember { mutableStateOf(false) }

    // Keyed on activityId, so the fetch runs once per id rather than on every recomposition. An
    // empty id skips the fetch and leaves whatever the model already holds.
    LaunchedEffect(activityId) {
        if (activityId.isNotEmpty()) {
            model.fetchActivityDetail(activityId)
        }
    }

    // Plain remember captures the initial values once. A later change to the stored nickname or
    // user JSON does not refill these fields.
    var name by remember { mutableStateOf(AuthStorage.nickname.orEmpty()) }
    var phone by remember { mutableStateOf(readStoredUserPhone()) }
    var idCard by remember { mutableStateOf("") }

    // Free only when contentType is "activity" and the fee is at most 0. A missing activity or fee
    // counts as 0.0, so before loading finishes an "activity" page is treated as free. Any other
    // contentType is always treated as paid.
    val isFree = contentType == "activity" && (activity?.fee ?: 0.0) <= 0.0
    // Only meaningful for contentType "activity". It makes the form read-only and disables the
    // button through canInteract.
    val alreadyRegistered = contentType == "activity" && activity?.is_registered == true
    val canInteract = !alreadyRegistered && !isSubmitting
    val accentColor = if (isFree) FreeGreen else PaidOrange
    // Locale.CHINA keeps "." as the decimal separator. For example, a fee of 5.0 gives "¥5.00".
    // The result is recomputed only when the fee or isFree changes.
    val feeText = remember(activity?.fee, isFree) {
        if (isFree) "免费" else "¥${String.format(Locale.CHINA, "%.2f", activity?.fee ?: 0.0)}"
    }

    Scaffold(
        topBar = {
            CommonNavBar(
                title = "报名信息",
                onBack = onBack
            )
        },
        bottomBar = {
            RegistrationBottomBar(
                feeLabel = if (isFree) "费用" else "报名费用",
                feeText = feeText,
                accentColor = accentColor,
                buttonText = when {
                    // Order matters: an already registered user sees "已报名" even on a paid
                    // activity, and the disabled button stops any action.
                    alreadyRegistered -> "已报名"
                    isFree -> "提交报名"
                    else -> "立即报名"
                },
                enabled = canInteract,
                isSubmitting = isSubmitting,
                onConfirm = {
                    if (!canInteract) return@RegistrationBottomBar
                    if (name.trim().isEmpty()) {
                        // Only emptiness after trimming is checked here. The trimmed values are
                        // what buildRegistrationBody sends.
                        CustomToast.warning(context, "请填写报名人姓名")
                        return@RegistrationBottomBar
                    }
                    if (phone.trim().isEmpty()) {
                        CustomToast.warning(context, "请填写联系电话")
                        return@RegistrationBottomBar
                    }

                    if (isFree) {
                        // Set before the call so the bottom bar swaps its label for a spinner and
                        // disables itself until the callback runs.
                        isSubmitting = true
                        model.registerActivity(
                            activityId,
                            buildRegistrationBody(
                                name = name,
                                phone = phone,
                                idCard = idCard
                            )
                        ) { success, message, groupLink ->
                            isSubmitting = false
                            val resolvedMessage = message.orEmpty()
                            // A failure whose message says the user is already registered is
                            // handled like success. A repeat submission that returns "您已报名"
                            // therefore still leads to the group link.
                            val alreadyRegisteredMessage = resolvedMessage.contains("已报名") ||
                                resolvedMessage.contains("已经报名")
                            if (success || alreadyRegisteredMessage) {
                                CustomToast.success(context, resolvedMessage.ifBlank { "报名成功" })
                                // With no group link the user gets an info toast and the screen
                                // closes instead of staying on the form.
                                if (!groupLink.isNullOrBlank()) {
                                    onJoinGroup(groupLink)
                                } else {
                                    CustomToast.info(context, "活动群聊暂未开放")
                                    onBack()
                                }
                            } else {
                                CustomToast.failure(context, resolvedMessage.ifBlank { "报名失败" })
                            }
                        }
                    } else {
                        // The paid path passes no form data; only the id and the literal type
                        // "activity" go to the payment route.
                        onNavigateToPayment(activityId, "activity")
                    }
                }
            )
        },
        containerColor = PageBackground
    ) { innerPadding ->
        if (isLoading) {
            // return@Scaffold skips the form body entirely while loading, leaving just the bars.
            LoadingScreen(modifier = Modifier.padding(innerPadding))
            return@Scaffold
        }

        // If loading finished without an activity, the content area stays empty while the bottom
        // bar remains.
        val a = activity ?: return@Scaffold
        // Prefers the nested location name, then the flat location_name field, then a placeholder.
        val location = a.location?.name ?: a.location_name ?: "未提供地点"
        // For example, max_participants 30 gives "限30人", while 0 or a negative value gives "人数待定".
        val participantText = if (a.max_participants > 0) "限${a.max_participants}人" else "人数待定"

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = a.title,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = TextPrimary,
                lineHeight = 26.sp
            )

            Spacer(modifier = Modifier.height(16.dp))

            RegistrationMetaRow(
                iconRes = R.drawable.hdsj_1,
                label = "活动时间",
                value = formatActivityDetailTimeRange(a.start_time, a.end_time)
            )
            Spacer(modifier = Modifier.height(14.dp))
            RegistrationMetaRow(
                iconRes = R.drawable.hd_dd,
                label = "活动地点",
                value = location
            )
            Spacer(modifier = Modifier.height(14.dp))
            RegistrationMetaRow(
                iconRes = R.drawable.hdrs,
                label = "活动人数",
                value = participantText
            )

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(thickness = 1.dp, color = Color(0xFFF0F0F0))
            Spacer(modifier = Modifier.height(20.dp))

            // Each field's change handler ignores edits once registered. readOnly also blocks
            // typing, so the shown values stay fixed.
            RegistrationFormField(
                label = "报名人姓名",
                required = true,
                value = name,
                onValueChange = { if (!alreadyRegistered) name = it },
                readOnly = alreadyRegistered
            )

            Spacer(modifier = Modifier.height(16.dp))

            RegistrationFormField(
                label = "联系电话",
                required = true,
                value = phone,
                onValueChange = { if (!alreadyRegistered) phone = it },
                readOnly = alreadyRegistered,
                keyboardType = KeyboardType.Phone
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The Ascii keyboard allows the letter X that can end an ID number. A blank value is
            // left out of the request body.
            RegistrationFormField(
                label = "身份证号",
                optional = true,
                value = idCard,
                onValueChange = { if (!alreadyRegistered) idCard = it },
                readOnly = alreadyRegistered,
                placeholder = "请输入身份证号(选填)",
                keyboardType = KeyboardType.Ascii
            )

            Spacer(modifier = Modifier.height(28.dp))

            // This hint is shown for both free and paid activities.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.hdrs),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "报名成功后，将直接进入活动群",
                    fontSize = 12.sp,
                    color = TextSecondary
                )
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Trims each value before sending. id_card is added only when non-blank, so "  " sends just name
 * and phone, and " 110X " becomes "110X".
 */
private fun buildRegistrationBody(
    name: String,
    phone: String,
    idCard: String
): Map<String, String> {
    val body = mutableMapOf<String, String>()
    body["name"] = name.trim()
    body["phone"] = phone.trim()
    if (idCard.isNotBlank()) {
        body["id_card"] = idCard.trim()
    }
    return body
}

/**
 * Bottom action area with the fee on the left and the confirm button on the right. The weights 1f
 * and 1.15f give the button slightly more width.
 */
@Composable
private fun RegistrationBottomBar(
    feeLabel: String,
    feeText: String,
    accentColor: Color,
    buttonText: String,
    enabled: Boolean,
    isSubmitting: Boolean,
    onConfirm: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shadowElevation = 8.dp,
        color = Color.White
    ) {
        // navigationBarsPadding keeps the bar above the system navigation bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    text = feeLabel,
                    fontSize = 14.sp,
                    color = TextSecondary,
                    modifier = Modifier.padding(bottom = 2.dp)
                )
                // The size check compares against the exact string the screen uses for free
                // activities. If that label text changes, free and paid amounts render at the same
                // size.
                Text(
                    text = feeText,
                    fontSize = if (feeText == "免费") 22.sp else 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = accentColor
                )
            }

            // Disabled while submitting even if enabled is true, so a stale enabled value cannot
            // allow a second tap.
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .weight(1.15f)
                    .height(44.dp),
                enabled = enabled && !isSubmitting,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentColor,
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFFCCCCCC),
                    disabledContentColor = Color.White
                )
            ) {
                // The spinner replaces the label rather than sitting beside it, which keeps the
                // button height fixed at 44dp.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Color.White
                    )
                } else {
                    Text(
                        text = buttonText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * One icon, label and value line in the activity summary. The fixed 72dp label width lines up the
 * values of consecutive rows.
 */
@Composable
private fun RegistrationMetaRow(
    iconRes: Int,
    label: String,
    value: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = label,
            fontSize = 14.sp,
            color = TextPrimary,
            modifier = Modifier.width(72.dp)
        )
        // weight(1f) gives the value the remaining width, so long addresses wrap inside the row
        // instead of pushing past it.
        Text(
            text = value,
            fontSize = 14.sp,
            color = TextSecondary,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Labeled single-line input. required adds a red asterisk before the label and optional adds a
 * "(选填)" suffix after it; the two flags are independent.
 */
@Composable
private fun RegistrationFormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    required: Boolean = false,
    optional: Boolean = false,
    placeholder: String = "",
    readOnly: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (required) {
                Text(
                    text = "*",
                    fontSize = 14.sp,
                    color = RequiredRed,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(2.dp))
            }
            Text(
                text = label,
                fontSize = 15.sp,
                color = TextPrimary,
                fontWeight = FontWeight.Medium
            )
            if (optional) {
                Text(
                    text = "(选填)",
                    fontSize = 13.sp,
                    color = TextHint,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // background is applied before padding, so the grey rounded box surrounds the 14dp inner
        // padding and the text sits inset within it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            readOnly = readOnly,
            textStyle = TextStyle(fontSize = 15.sp, color = TextPrimary),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .background(InputBackground, RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp, vertical = 14.dp),
            decorationBox = { innerTextField ->
                // 输入为空且有占位文字时显示占位
                BasicTextFieldDecorationBox(
                    value.isBlank() && placeholder.isNotBlank(),
                    {
                        Text(
                            text = placeholder,
                            fontSize = 15.sp,
                            color = TextHint
                        )
                    },
                    innerTextField,
                    contentAlignment = Alignment.CenterStart
                )
            }
        )
    }
}

/**
 * Reads the stored user JSON and returns the first non-blank value among the listed keys, tried in
 * order. For example, {"phone":"","mobile":"138"} yields "138". optString returns an empty string
 * for a missing key, so absent keys are simply skipped. Blank input, unparsable JSON or no match
 * all yield "".
 */
private fun readStoredUserPhone(): String {
    val raw = AuthStorage.getUserJson().orEmpty()
    if (raw.isBlank()) return ""
    return try {
        val root = JSONObject(raw)
        sequenceOf("phone", "mobile", "phone_number", "contact_phone")
            .mapNotNull { key -> root.optString(key).takeIf(String::isNotBlank) }
            .firstOrNull()
            .orEmpty()
    } catch (_: Throwable) {
        ""
    }
}
