/*
 * Builds a partner application form with two variants picked by a tab: one for an individual
 * (name, phone, reason) and one for a company (licence upload area, company name, credit code,
 * address row, contact name, phone, reason). ApplyPartnerScreen owns every field's text as
 * remembered state. It passes each value down, with a lambda that writes it back, to stateless
 * helpers that only draw what they are given. TabButton, FormLabel, FormInput and FormSelector are
 * the shared pieces both variants are assembled from. Both tabs' state lives in the parent at the
 * same time, so switching tabs keeps what was typed on either side.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox
import com.fenvovel.mryq.ui.components.CommonNavBar

/**
 * onBack defaults to a no-op, so the preview at the bottom can call the screen with no arguments.
 */
@Composable
fun ApplyPartnerScreen(onBack: () -> Unit = {}) {

    // Only the two tab clicks write this, setting 0 or 1; the if at the form body checks for 0,
    // and any other value renders the company form.
    var selectedTab by remember { mutableStateOf(0) } // 0=自然人，1=企业

    // 自然人
    var personName by remember { mutableStateOf("") }
    var personPhone by remember { mutableStateOf("") }
    var personReason by remember { mutableStateOf("") }

    // 企业
    var companyName by remember { mutableStateOf("") }
    // Company fields are separate variables from the person fields, so "负责人姓名" on each tab edits
    // its own value, and clearing one never touches the other.
    var creditCode by remember { mutableStateOf("") }
    var companyAddress by remember { mutableStateOf("") }
    var companyPersonName by remember { mutableStateOf("") }
    var companyPersonPhone by remember { mutableStateOf("") }
    var companyReason by remember { mutableStateOf("") }

    // The Scaffold's inner padding is applied to the Column before verticalScroll, so content
    // starts below the nav bar, and the taller company form can scroll within the remaining space.
    Scaffold(
        topBar = {
            CommonNavBar(
                title = "申请表",
                onBack = onBack
            )
        },
        bottomBar = { },
        containerColor = Color(0xFFF9F9F9)
    ) { padding ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {

            // Tab 切换
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .background(Color.White, RoundedCornerShape(4.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight(1f), so they split the row width evenly. The row's
                // modifier order gives a 16dp outer margin, then the white rounded background,
                // then a 4dp inset around the buttons.
                TabButton(
                    text = "自然人",
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    modifier = Modifier.weight(1f)
                )
                TabButton(
                    text = "企业",
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    modifier = Modifier.weight(1f)
                )
            }

            // Only one branch is composed at a time, but its text state is remembered above the
            // if, so it is not lost when the branch leaves composition.
            if (selectedTab == 0) {

                // 自然人信息
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // FormLabel already adds 6dp beneath itself, so the 16dp spacers that follow
                    // separate one input from the next label.
                    FormLabel("负责人姓名", R.drawable.add)
                    FormInput(
                        value = personName,
                        onValueChange = { personName = it },
                        placeholder = "请输入负责人姓名"
                    )

                    Spacer(Modifier.height(16.dp))

                    FormLabel("负责人电话", R.drawable.add)
                    FormInput(
                        value = personPhone,
                        onValueChange = { personPhone = it },
                        placeholder = "请输入负责人电话"
                    )

                    Spacer(Modifier.height(16.dp))

                    // The reason field is multi-line at 100dp tall; FormInput then anchors text
                    // and placeholder to the top-left instead of centring them.
                    FormLabel("申请理由", R.drawable.info)
                    FormInput(
                        value = personReason,
                        onValueChange = { personReason = it },
                        placeholder = "请输入申请理由",
                        singleLine = false,
                        height = 100.dp
                    )
                }

            } else {

                // 企业信息
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {

                    // 上传区
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .background(Color(0xFFF5F6FA), RoundedCornerShape(8.dp))
                            .clickable {  },
                        contentAlignment = Alignment.Center
                    ) {
                        // The 60dp icon and the hint text are stacked and centred as one group
                        // inside the 180dp box, because the box uses Alignment.Center.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(
                                painter = painterResource(R.drawable.add),
                                contentDescription = null,
                                modifier = Modifier.size(60.dp)
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = "请拍摄/上传企业营业执照进行信息识别",
                                color = Color(0xFFAAAAAA),
                                fontSize = 12.sp
                            )
                        }
                    }

                    Spacer(Modifier.height(20.dp))

                    FormLabel("企业名称", R.drawable.add)
                    FormInput(
                        value = companyName,
                        onValueChange = { companyName = it },
                        placeholder = "请输入企业名称"
                    )

                    Spacer(Modifier.height(16.dp))

                    FormLabel("社会统一信用代码", R.drawable.add)
                    FormInput(
                        value = creditCode,
                        onValueChange = { creditCode = it },
                        placeholder = "请输入企业社会统一信用代码"
                    )

                    Spacer(Modifier.height(16.dp))

                    // The address uses a selector row rather than a text field, so companyAddress
                    // is only displayed here, never edited by typing.
                    FormLabel("公司地址", R.drawable.location)
                    FormSelector(
                        value = companyAddress,
                        placeholder = "请输入公司地址",
                        onClick = { }
                    )

                    Spacer(Modifier.height(16.dp))

                    FormLabel("负责人姓名", R.drawable.add)
                    FormInput(
                        value = companyPersonName,
                        onValueChange = { companyPersonName = it },
                        placeholder = "请输入负责人姓名"
                    )

                    Spacer(Modifier.height(16.dp))

                    FormLabel("负责人电话", R.drawable.add)
                    FormInput(
                        value = companyPersonPhone,
                        onValueChange = { companyPersonPhone = it },
                        placeholder = "请输入负责人电话"
                    )

                    Spacer(Modifier.height(16.dp))

                    FormLabel("申请理由", R.drawable.info)
                    FormInput(
                        value = companyReason,
                        onValueChange = { companyReason = it },
                        placeholder = "请输入申请理由",
                        singleLine = false,
                        height = 100.dp
                    )
                }
            }

            // The trailing 20dp keeps the last input from sitting flush against the end of the
            // scrollable area.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * TabButton is stateless: the caller decides selected and handles onClick. The 36dp height fits
 * inside the parent row's 4dp inset.
 */
@Composable
fun TabButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .height(36.dp)
            .background(
                if (selected) Color.White else Color.Transparent,
                RoundedCornerShape(4.dp)
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The selected state shows a white background and bold #333333 text; unselected buttons
        // are transparent with regular #444333-free #444444 text at the same 14sp size.
        if (selected) {
            Text(text, color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        } else {
            Text(text, color = Color(0xFF444444), fontSize = 14.sp)
        }
    }
}

/**
 * FormLabel emits a Row and a Spacer as siblings with no wrapping container. In a Column they
 * stack as label then gap; placed in a Row they would sit side by side.
 */
@Composable
fun FormLabel(text: String, iconRes: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
    Spacer(Modifier.height(6.dp))
}

/**
 * FormInput is a controlled field: it shows exactly the value passed in. If the caller's
 * onValueChange does not store the new text, typing has no visible effect.
 */
@Composable
fun FormInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = true,
    height: Dp = 48.dp
) {
    // Padding comes after background, so the 12dp inset falls inside the white area. At the
    // default 48dp height, vertical padding of 12dp on each side leaves 24dp for the text line.
    val modifier = Modifier
        .fillMaxWidth()
        .height(height)
        .background(Color.White, RoundedCornerShape(4.dp))
        .padding(horizontal = 12.dp, vertical = 12.dp)

    // The placeholder shows only while value is empty and disappears on the first character. The
    // alignment follows singleLine: single-line fields centre vertically, and multi-line ones
    // start at the top.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = singleLine,
        decorationBox = { innerTextField ->
            BasicTextFieldDecorationBox(
                showPlaceholder = value.isEmpty(),
                placeholder = { Text(placeholder, color = Color(0xFFCCCCCC), fontSize = 14.sp) },
                innerTextField = innerTextField,
                alignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
                expandToFullSize = false
            )
        }
    )
}

/**
 * FormSelector is a tappable read-only row, 48dp tall to match FormInput's default. The whole row,
 * padding included, receives the click, since clickable comes before the horizontal padding.
 */
@Composable
fun FormSelector(value: String, placeholder: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color.White, RoundedCornerShape(4.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty value shows the placeholder in light grey (#CCCCCC); any non-empty value shows
        // in dark text (#333333), so an empty string cannot be displayed as a value.
        if (value.isEmpty()) {
            Text(placeholder, color = Color(0xFFCCCCCC), fontSize = 14.sp)
        } else {
            Text(value, color = Color(0xFF333333), fontSize = 14.sp)
        }
        // SpaceBetween pushes the chevron to the right edge, whatever the text width.
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = null,
            tint = Color(0xFFCCCCCC)
        )
    }
}


/**
 * The preview uses the default no-op onBack and opens on tab 0, so it shows the individual form.
 */
@Preview
@Composable
fun ApplyPartnerScreenPreview() {
    ApplyPartnerScreen()
}
