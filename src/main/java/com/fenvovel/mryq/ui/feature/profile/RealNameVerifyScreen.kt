/*
 * Collects a user's name and ID card number, checks them locally, and submits them for real-name
 * verification. The form fields, the busy flag and the outcome live in remembered Compose state
 * inside RealNameVerifyScreen. The verify handler trims and checks the input, sets the busy flag,
 * and calls RealNameVerifyViewModel.verifyRealName with a success callback and a failure callback.
 * Those callbacks store a RealNameVerifyResult, which makes the result dialog appear. The dialog's
 * buttons clear that state and route to the caller's onSuccess or onPending. The private
 * composables below only draw the notice card, the read-only card and the input rows.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.feature.profile.components.RealNameVerifyResult
import com.fenvovel.mryq.ui.feature.profile.components.RealNameVerifyResultDialog
import com.fenvovel.mryq.utils.CustomToast

/**
 * Shared palette for this screen's backgrounds, accent button and link, labels, hints and section
 * titles.
 */
private val PageBackground = Color(0xFFF5F7FA)
private val NoticeBackground = Color(0xFFFFF6E8)
private val PrimaryOrange = Color(0xFFFF6A2A)
private val LabelColor = Color(0xFF333333)
private val HintColor = Color(0xFFCCCCCC)
private val SectionTitleColor = Color(0xFF999999)

/**
 * 实名认证页面。
 *
 * 页面包含顶部说明、证件类型、证件信息和认证按钮。
 * 当前传入的功能链接回调默认为空，由外部接入隐私政策和认证结果页面。
 *
 * @param onBack 点击导航返回按钮时触发的回调。
 * @param onNavigateToPrivacyPolicy 点击隐私政策入口时触发的回调。
 * @param onSuccess 认证成功后确认时触发的回调。
 * @param onPending 认证审核中时触发的回调。
 */
@Composable
fun RealNameVerifyScreen(
    onBack: () -> Unit = {},
    onNavigateToPrivacyPolicy: () -> Unit = {},
    onSuccess: () -> Unit = {},
    onPending: () -> Unit = {},
) {

    // Scoped to the nearest ViewModelStoreOwner, so recompositions reuse the same instance and do
    // not restart the request.
    val viewModel = viewModel<RealNameVerifyViewModel>()
    val context = LocalContext.current
    // These are plain remember values, not rememberSaveable, so the typed input and any open
    // dialog are lost on a configuration change.
    var realName by remember { mutableStateOf("") }
    var idCardNumber by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    var verifyResult by remember { mutableStateOf<RealNameVerifyResult?>(null) }
    var verifyFailureMessage by remember { mutableStateOf<String?>(null) }

    // The dialog is shown exactly while verifyResult is non-null. Each exit path clears both
    // verifyResult and verifyFailureMessage, so a later attempt starts without a stale message.
    verifyResult?.let { result ->
        RealNameVerifyResultDialog(
            result = result,
            failureMessage = verifyFailureMessage,
            onDismiss = {
                verifyResult = null
                verifyFailureMessage = null
            },
            onConfirm = {
                verifyResult = null
                verifyFailureMessage = null
                when (result) {
                    RealNameVerifyResult.Success -> onSuccess()
                    RealNameVerifyResult.Pending -> onPending()
                    // Confirming a failure only closes the dialog, which leaves the input in place
                    // for the user to edit and resubmit.
                    RealNameVerifyResult.Failure -> Unit
                }
            },
            onPendingDismiss = {
                verifyResult = null
                verifyFailureMessage = null
                onPending()
            },
        )
    }

    // Keyed only on context and viewModel, so the handler is not rebuilt on every keystroke. It
    // still reads the current name and ID because the delegated state properties are read when the
    // handler runs, not when it is created.
    val onVerifyClick = remember(context, viewModel) {
        {
            // Checks run in order and stop at the first failure. For example, " 李 " trims to "李"
            // (length 1) and shows the minimum-length toast. A 21-character name shows the
            // maximum-length toast. The ID number is checked only for being blank.
            val cleanedRealName = realName.trim()
            val cleanedIdCardNumber = idCardNumber.trim()
            when {
                cleanedRealName.length < 2 -> CustomToast.failure(context, "姓名至少2个字符")
                cleanedRealName.length > 20 -> CustomToast.failure(context, "姓名不能超过20个字符")
                idCardNumber.isBlank() -> CustomToast.failure(context, "请输入证件号码")
                else -> {
                    // Set before the request so the button is disabled at once, which blocks a
                    // second submission. Both callbacks set it back to false.
                    isSubmitting = true
                    viewModel.verifyRealName(
                        cleanedRealName,
                        cleanedIdCardNumber,
                        {
                            // Clears any message left from an earlier failure before the Success
                            // dialog opens.
                            isSubmitting = false
                            verifyFailureMessage = null
                            verifyResult = RealNameVerifyResult.Success
                        },
                        { failureMessage ->
                            isSubmitting = false
                            // The text from the failure callback is handed to the dialog as
                            // failureMessage.
                            verifyFailureMessage = failureMessage
                            verifyResult = RealNameVerifyResult.Failure
                        },
                    )
                }
            }
        }
    }

    // innerPadding is applied before verticalScroll, so the scrolled content starts below the
    // navigation bar instead of under it.
    Scaffold(
        topBar = {
            CommonNavBar(
                title = "实名认证",
                onBack = onBack,
            )
        },
        containerColor = PageBackground,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(12.dp))
            RealNameNoticeCard(onPrivacyPolicy = onNavigateToPrivacyPolicy)
            Spacer(modifier = Modifier.height(16.dp))

            // Only the mainland ID card type is offered. It is shown as fixed text that the user
            // cannot change.
            RealNameInfoCard(
                label = "证件类型",
                value = "身份证",
            )

            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "证件信息",
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                color = SectionTitleColor,
                fontSize = 14.sp,
            )

            // White rounded card that groups the two input rows, with a divider between them.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(12.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The setter is remembered with no keys, so RealNameInputRow gets the same lambda
                // instance on every recomposition.
                val onChangeName = remember {
                    { name: String -> realName = name }
                }
                RealNameInputRow(
                    label = "姓名",
                    value = realName,
                    placeholder = "请输入本人姓名",
                    onValueChange = onChangeName,
                )
                Divider(
                    thickness = 1.dp,
                    color = Color(0xFFF0F0F0),
                )

                // Keeps only digits and X or x, then uppercases the result. For example, typing or
                // pasting "12a3 x" stores "123X". Because spaces never reach the state, the later
                // trim leaves the ID unchanged.
                val onChangeID = remember {
                    { id: String ->
                        idCardNumber = id.filter { char ->
                            char.isDigit() || char == 'X' || char == 'x'
                        }.uppercase()
                    }
                }
                RealNameInputRow(
                    label = "证件号",
                    value = idCardNumber,
                    placeholder = "请输入证件号码",
                    onValueChange = onChangeID,
                    keyboardType = KeyboardType.Ascii,
                )
            }

            Spacer(modifier = Modifier.height(32.dp))
            // The onClick handler runs the local checks and the submit. While isSubmitting is
            // true, the button is disabled and shows a spinner in place of its label.
            Button(
                onClick = onVerifyClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange),
            ) {
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = "认证",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            // Bottom margin so the button does not sit flush against the end of the scrolled
            // content.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * 实名认证隐私说明卡片。
 *
 * @param onPrivacyPolicy 点击隐私政策链接时触发的回调。
 */
@Composable
private fun RealNameNoticeCard(onPrivacyPolicy: () -> Unit) {
    // The icon keeps a fixed 22dp size and the text takes the rest of the row through weight(1f).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(NoticeBackground, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The shield icon has no content description, so accessibility services skip it as
        // decorative.
        Image(
            painter = painterResource(R.drawable.ic_shield_safe),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )

        // The annotation opened by pushStringAnnotation and closed by pop covers only the 《隐私政策》
        // span. That span is the only clickable region, and it is also the only text drawn in the
        // accent color.
        val noticeText = buildAnnotatedString {
            append("根据平台规定，发布活动之前需要实名认证，我平台承诺将根据")
            pushStringAnnotation(tag = "privacy", annotation = "privacy")
            withStyle(SpanStyle(color = PrimaryOrange)) {
                append("《隐私政策》")
            }
            pop()
            append("约定保护您提供的身份信息。")
        }
        ClickableText(
            text = noticeText,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = Color(0xFF666666),
                fontSize = 12.sp,
                lineHeight = 20.sp,
            ),
            onClick = { offset ->
                val privacyTag = noticeText.getStringAnnotations(
                    tag = "privacy",
                    start = offset,
                    end = offset,
                ).firstOrNull()
                if(privacyTag != null) { onPrivacyPolicy() }
            },
        )
    }
}

/**
 * 实名认证只读信息卡片。
 *
 * @param label 字段名称。
 * @param value 字段展示值。
 */
@Composable
private fun RealNameInfoCard(label: String, value: String) {
    // SpaceBetween puts the label at the start of the row and the value at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = LabelColor, fontSize = 16.sp)
        Text(text = value, color = LabelColor, fontSize = 15.sp)
    }
}

/**
 * 实名认证输入项。
 *
 * @param label 字段标题。
 * @param value 当前输入的字段值。
 * @param placeholder 输入框占位文字。
 * @param onValueChange 输入值变化回调。
 * @param keyboardType 输入键盘类型。
 */
@Composable
private fun RealNameInputRow(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The label keeps its natural width and the text field fills the remaining space, with its
    // text aligned to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = LabelColor, fontSize = 16.sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            textStyle = TextStyle(
                color = LabelColor,
                fontSize = 15.sp,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            decorationBox = { innerTextField ->
                BasicTextFieldDecorationBox(
                    showPlaceholder = value.isEmpty(),
                    placeholder = {
                        Text(
                            text = placeholder,
                            modifier = Modifier.fillMaxWidth(),
                            color = HintColor,
                            fontSize = 15.sp,
                            textAlign = TextAlign.End,
                        )
                    },
                    innerTextField = innerTextField,
                    alignment = Alignment.CenterEnd,
                )
            },
        )
    }
}

/**
 * Renders the screen with its default no-op callbacks, so nothing happens when the buttons or the
 * link are tapped in the preview.
 */
@Preview(showBackground = true)
@Composable
fun RealNameVerifyScreenPreview() {
    RealNameVerifyScreen()
}
