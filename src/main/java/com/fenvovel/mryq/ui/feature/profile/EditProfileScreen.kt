/*
 * Builds the profile editing screen. It keeps every form field as local state, seeds the nickname
 * and avatar from AuthStorage, then asks the ProfileViewModel for user info once and copies the
 * non-empty values it returns into the fields. A second effect watches the view model's update
 * state: it shows a toast, updates the avatar URL, clears the state, and sometimes navigates back.
 * Image-picker results are sent straight to the avatar upload. The fields, the region nodes and
 * the view model all go to EditProfileBody, which draws the rows defined here.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.UserInfoResponse
import com.fenvovel.mryq.network.Resource
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.RegionNode
import com.fenvovel.mryq.ui.components.rememberRegionNodesFromAssets
import com.fenvovel.mryq.ui.theme.SilverHairTheme
import com.fenvovel.mryq.utils.CustomToast

/**
 * 编辑资料页面
 * 允许用户修改昵称、签名、性别、年龄、位置、电话等信息
 * 支持头像更换功能
 */
@Composable
fun EditProfileScreen(
    onBack: () -> Unit = {},
    viewModel: ProfileViewModel = viewModel()
) {
    // 获取当前 Context
    val context = LocalContext.current
    // 用户昵称
    val userName = remember { mutableStateOf(AuthStorage.nickname.orEmpty()) }
    // 个性签名（Bio）
    val bio = remember { mutableStateOf("") }
    // 性别（male, female, unknown）
    val gender = remember { mutableStateOf("") }
    // 年龄
    val age = remember { mutableStateOf("") }
    // 位置/地址
    val location = remember { mutableStateOf("") }
    // 省份 / 城市 / 县区
    val selectedProvince = remember { mutableStateOf("") }
    // Holds only the city part of the region. It is seeded from the server's city field, with
    // digits removed.
    val selectedCity = remember { mutableStateOf("") }
    // Holds only the district part, filled the same way as the province and city.
    val selectedDistrict = remember { mutableStateOf("") }
    // 手机号
    val phone = remember { mutableStateOf("") }
    // 头像 URL
    val avatarUrl = remember { mutableStateOf(AuthStorage.avatar) }
    // 区域选择器显示状态
    val showRegionPicker = remember { mutableStateOf(false) }
    // Lets the update handler tell a profile save from an avatar upload. Nothing in this function
    // sets it to true; it is passed to EditProfileBody as navigateBackAfterUpdate. While it is
    // false, a successful update shows the avatar message and stays on the screen.
    val expectNavigateBackAfterUpdate = remember { mutableStateOf(false) }

    // 模拟的区域数据树
    val regionTree = remember {
        // Built once per composition and never rebuilt. It is a fixed three-level tree of
        // province, city and district that is handed to rememberRegionNodesFromAssets.
        listOf(
            RegionNode(name = "广东",
                children = listOf(
                    RegionNode(name = "广州", children = listOf(RegionNode("天河区"), RegionNode("越秀区"), RegionNode("海珠区"))),
                    RegionNode(name = "佛山", children = listOf(RegionNode("顺德区"), RegionNode("南海区"), RegionNode("禅城区")))
                )
            ),
            RegionNode(name = "湖南",
                children = listOf(
                    RegionNode(name = "长沙", children = listOf(RegionNode("岳麓区"), RegionNode("芙蓉区"))),
                    RegionNode(name = "株洲", children = listOf(RegionNode("荷塘区"), RegionNode("芦淞区")))
                )
            ),
            RegionNode(name = "北京市",
                children = listOf(
                    RegionNode(name = "北京市", children = listOf(RegionNode("朝阳区"), RegionNode("海淀区"), RegionNode("东城区")))
                )
            )
        )
    }
    // The body receives this result as its region picker data, not regionTree itself.
    val regionNodes = rememberRegionNodesFromAssets(initialValue = regionTree)

    // 获取用户信息状态
    val userInfoState by viewModel.userInfoState.collectAsState()

    // 页面进入时请求用户信息
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the request runs once when the screen enters composition and not on
        // every recomposition.
        viewModel.fetchUserInfo()
    }

    // 用户信息获取成功后，填充表单
    LaunchedEffect(userInfoState) {
        // Restarts whenever userInfoState changes, and acts only on Success, so loading or error
        // states leave the form as it is. A delegated property cannot be smart-cast, which is why
        // the next line casts explicitly.
        if (userInfoState is Resource.Success<UserInfoResponse>) {
            val data = (userInfoState as Resource.Success<UserInfoResponse>).data
            data?.let {
                // Only non-empty server values overwrite a field. A blank nickname from the server
                // keeps the value seeded from AuthStorage.
                if (!it.nickname.isNullOrEmpty()) userName.value = it.nickname
                if (!it.bio.isNullOrEmpty()) bio.value = it.bio
                if (!it.gender.isNullOrEmpty()) gender.value = it.gender
                // Any non-null age is used, including 0, which becomes the text "0".
                it.age?.let { a -> age.value = a.toString() }
                // Uses location when it is not blank. Otherwise it joins the non-blank province,
                // city and district with no separator. For example, province "广东", city "广州" and
                // district null give "广东广州". If every part is blank the result is null.
                val regionText = it.location
                    ?.takeIf { text -> text.isNotBlank() }
                    ?: listOf(it.province, it.city, it.district)
                        .filterNot { part -> part.isNullOrBlank() }
                        .joinToString("")
                        .takeIf { text -> text.isNotBlank() }
                // The location is replaced only when some region text was found, so an empty
                // server record keeps the current value.
                if (!regionText.isNullOrBlank()) {
                    // Digit runs are removed before display. For example, "广州12 " becomes "广州".
                    location.value = normalizeRegionText(regionText)
                }
                // Unlike the other fields, the three region parts are always overwritten. A null
                // part becomes an empty string.
                selectedProvince.value = normalizeRegionText(it.province.orEmpty())
                selectedCity.value = normalizeRegionText(it.city.orEmpty())
                selectedDistrict.value = normalizeRegionText(it.district.orEmpty())
                // Phone follows the same rule: only a non-empty server value replaces the field.
                if (!it.phone.isNullOrEmpty()) phone.value = it.phone
                // Replaces the avatar seeded from AuthStorage only when the server returns a
                // non-empty URL.
                if (!it.avatar.isNullOrEmpty()) avatarUrl.value = it.avatar
            }
        }
    }

    // 资料或头像更新结果处理
    val updateState by viewModel.updateState.collectAsState()
    // Restarts on every new updateState value and handles only Success and Error. Other states do
    // nothing.
    LaunchedEffect(updateState) {
        // Both a profile save and an avatar upload report through this same state, so the flag is
        // the only way to tell them apart.
        if (updateState is Resource.Success<UserInfoResponse>) {
            (updateState as Resource.Success<UserInfoResponse>).data?.let {
                // The blank check above makes the non-null assertion on the next line hold.
                if (!it.avatar.isNullOrBlank()) {
                    // A success response with a blank avatar keeps the current avatar URL.
                    avatarUrl.value = it.avatar!!
                }
            }
            // The message is chosen before the flag is reset below, so a profile save shows 资料更新成功
            // and an avatar upload shows 头像更新成功.
            CustomToast.success(context, if (expectNavigateBackAfterUpdate.value) "资料更新成功" else "头像更新成功")
            // Resets the state so that a later update with an equal Success value still changes
            // the effect key and gets handled.
            viewModel.clearUpdateState()
            if (expectNavigateBackAfterUpdate.value) {
                // Cleared before onBack so the flag never carries over to a later update.
                expectNavigateBackAfterUpdate.value = false
                onBack()
            }
        } else if (updateState is Resource.Error) {
            // Falls back to 更新失败 when the error has no message.
            CustomToast.failure(context, (updateState as Resource.Error).message ?: "更新失败")
            viewModel.clearUpdateState()
            // Clearing the flag after a failure makes a later avatar upload stay on the screen.
            expectNavigateBackAfterUpdate.value = false
        }
    }

    // 头像选择器
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { viewModel.updateAvatar(context, it) }
    }

    // 页面整体布局
    Scaffold(
        topBar = { CommonNavBar(title = "我的资料", onBack = onBack) },
        containerColor = Color(0xFFF5F5F5)  // 浅灰色背景
    ) { padding ->
        EditProfileBody(
            padding = padding,
            showRegionPicker = showRegionPicker,
            regionNodes = regionNodes,
            location = location,
            selectedProvince = selectedProvince,
            selectedCity = selectedCity,
            selectedDistrict = selectedDistrict,
            model = viewModel,
            context = context,
            launcher = launcher,
            avatarUrl = avatarUrl,
            userName = userName,
            bio = bio,
            gender = gender,
            age = age,
            phone = phone,
            navigateBackAfterUpdate = expectNavigateBackAfterUpdate
        )
    }
}

/**
 * 可编辑输入行
 */
@Composable
fun EditProfileInputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Lays out the label on the left and a single-line field on the right. The field takes the
    // remaining width and is end-aligned. While the value is empty, the placeholder reads 请输入
    // followed by the label.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 标签文本
        Text(
            text = label,
            color = Color.Black,
            fontSize = 16.sp
        )

        // 输入框
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            textStyle = TextStyle(
                color = Color(0xFF333333),
                fontSize = 15.sp,
                textAlign = TextAlign.End
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                BasicTextFieldDecorationBox(
                    showPlaceholder = value.isEmpty(),
                    placeholder = {
                        Text(
                            text = "请输入$label",
                            color = Color(0xFFDDDDDD),
                            fontSize = 15.sp
                        )
                    },
                    innerTextField = innerTextField,
                    alignment = Alignment.CenterEnd
                )
            }
        )
    }
}

/**
 * 信息行
 * 可点击时显示箭头，也可传入自定义尾部内容
 */
@Composable
fun EditProfileInfoRow(
    label: String,
    value: String,
    showArrow: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null
) {
    // The row is clickable only when showArrow is true. Without it, onClick is never called.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (showArrow) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 标签文本
        Text(
            text = label,
            color = Color.Black,
            fontSize = 16.sp
        )

        // 右侧值和箭头
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty value is shown as 未设置 in light gray instead of a blank space.
            Text(
                text = if (value.isEmpty()) "未设置" else value,
                color = if (value.isEmpty()) Color(0xFFCCCCCC) else Color(0xFF333333),
                fontSize = 15.sp
            )
            // A trailing slot takes priority over the arrow. The arrow appears only when there is
            // no trailing content and showArrow is true.
            if (trailing != null) {
                Spacer(Modifier.width(4.dp))
                trailing()
            } else if (showArrow) {
                // The auto-mirrored arrow flips direction in right-to-left layouts.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = Color(0xFFCCCCCC)
                )
            }
        }
    }
}

/**
 * 只读信息行
 */
@Composable
fun EditProfileReadOnlyRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    // Shows two plain texts with no click handling or editing.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 标签文本
        Text(
            text = label,
            color = Color.Black,
            fontSize = 16.sp
        )

        // 值文本
        Text(
            text = value,
            color = Color(0xFF333333),
            fontSize = 15.sp
        )
    }
}

/**
 * 性别选择行
 * 用于选择性别（男、女、保密）
 */
@Composable
fun EditProfileRadioRow(
    label: String,
    selectedGender: String,
    onGenderSelected: (String) -> Unit
) {
    // Each option reports a fixed code, "male", "female" or "unknown". Any other selectedGender,
    // such as the empty initial value, leaves all three unselected.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 标签文本
        Text(
            text = label,
            color = Color.Black,
            fontSize = 16.sp
        )

        // 性别选项
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 男性选项
            GenderOption(
                label = "男",
                selected = selectedGender == "male",
                onClick = { onGenderSelected("male") }
            )
            // Keeps a 16dp gap between the male and female options.
            Spacer(Modifier.width(16.dp))
            // 女性选项
            GenderOption(
                label = "女",
                selected = selectedGender == "female",
                onClick = { onGenderSelected("female") }
            )
            // Uses the same 16dp gap before the 保密 option.
            Spacer(Modifier.width(16.dp))
            // 保密选项
            GenderOption(
                label = "保密",
                selected = selectedGender == "unknown",
                onClick = { onGenderSelected("unknown") }
            )
        }
    }
}

/**
 * Both the whole row and the RadioButton call onClick, so tapping the text also selects the
 * option. A selected option shows its button and label in the same accent color.
 */
@Composable
private fun GenderOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The clickable modifier on the row widens the tap target beyond the radio button itself.
    Row(
        modifier = Modifier.clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Radio 按钮
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = Color(0xFFFF6A2A)
            )
        )
        // 文字标签
        Text(
            text = label,
            color = if (selected) Color(0xFFFF6A2A) else Color(0xFF333333),
            fontSize = 15.sp
        )
    }
}

/**
 * 预览函数
 * 用于在 IDE 中预览页面效果
 */
@Preview(showBackground = true, backgroundColor = 0xFFF5F5F5)
@Composable
fun EditProfileScreenPreview() {
    // The preview is wrapped in the app theme so colors and typography match the running app.
    SilverHairTheme {
        // The preview draws the separate preview content composable, not EditProfileScreen, so no
        // view model or network call is needed.
        EditProfileScreenPreviewContent()
    }
}

/**
 * Used for the location text and for each of the three region parts when server data fills the
 * form.
 */
private fun normalizeRegionText(text: String): String {
    // Removes every run of digits, not just leading or trailing ones, and then trims the ends. For
    // example, "a12b 3" becomes "ab".
    return text.replace(Regex("\\d+"), "").trim()
}
