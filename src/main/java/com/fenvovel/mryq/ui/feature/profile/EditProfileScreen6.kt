package com.fenvovel.mryq.ui.feature.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.ui.components.RegionNode
import com.fenvovel.mryq.ui.components.RegionPickerBottomSheet

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ")
@Preview(showSystemUi = true)
@Composable
fun EditProfileScreen(
    viewModel: ProfileViewModel = hiltViewModel(),
    onNavigateBack: (() -> Unit)? = null
) {
    val userProfile by viewModel.userProfile.collectAsState()
    val context = LocalContext.current
    // PickVisualMedia returns a null uri when the user cancels, and in that case nothing is
    // uploaded.
    val avatarLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let { viewModel.uploadAvatar(context, it) }
    }

    // 本地状态
    val avatarUrl = remember { mutableStateOf("") }
    val userName = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val age = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val showRegionPicker = remember { mutableStateOf(false) }
    val expectNavigateBackAfterUpdate = remember { mutableStateOf(false) }
    // These stay blank until the region picker is confirmed. Save then falls back to the location
    // text.
    var selectedProvince by remember { mutableStateOf("") }
    var selectedCity by remember { mutableStateOf("") }
    var selectedDistrict by remember { mutableStateOf("") }
    val regionOptions = remember { mutableStateOf<List<RegionNode>>(emptyList()) }.value

    // Each new userProfile value copies the server fields over the editable state, so this runs
    // again whenever any field of that state object changes. Age is shown as text, e.g. 25 becomes
    // "25".
    LaunchedEffect(userProfile) {
        avatarUrl.value = userProfile.avatar
        userName.value = userProfile.name
        bio.value = userProfile.bio
        gender.value = userProfile.gender
        age.value = userProfile.age.toString()
        location.value = userProfile.location
        phone.value = userProfile.phone
    }

    // Navigates back only after a save started from this screen's button, and only once the update
    // has finished. resetMessages then clears the result flags so this does not fire again.
    LaunchedEffect(userProfile.updateSuccess, userProfile.updateMessage) {
        if (!userProfile.isUpdating && userProfile.updateSuccess == true && expectNavigateBackAfterUpdate.value) {
            onNavigateBack?.invoke()
            viewModel.resetMessages()
        }
    }

    // After a successful upload the new avatar URL replaces the shown one. If uploadedAvatar is
    // null, the current image is kept. The flags are then cleared.
    LaunchedEffect(userProfile.uploadSuccess, userProfile.uploadedAvatar) {
        if (userProfile.uploadSuccess == true) {
            userProfile.uploadedAvatar?.let { avatarUrl.value = it }
            viewModel.resetMessages()
        }
    }

    Scaffold { paddingValues ->
        if (showRegionPicker.value) {
            // The picker is given the merged location string as its current selection. On confirm,
            // the blank parts are dropped and the rest are joined with no separator, e.g. ("A",
            // "B", "") gives "AB".
            RegionPickerBottomSheet(
                options = regionOptions,
                selected = location.value,
                onDismiss = { showRegionPicker.value = false },
                onConfirm = { province, city, district ->
                    selectedProvince = province
                    selectedCity = city
                    selectedDistrict = district

                    val merged = listOf(province, city, district)
                        .filter { it.isNotBlank() }
                        .joinToString("")

                    location.value = merged
                    showRegionPicker.value = false
                }
            )
        }


        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
        ) {

            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RectangleShape)
                    .padding(vertical = 32.dp)
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box {
                        // An empty URL shows the bundled placeholder. Both branches open the same
                        // image-only picker on tap.
                        if (!avatarUrl.value.isNullOrEmpty()) {
                            AsyncImage(
                                model = ImageRequest.Builder(context)
                                    .data(avatarUrl.value)
                                    .crossfade(true)
                                    .build(),
                                contentDescription = "Avatar",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(80.dp)
                                    .clip(CircleShape)
                                    .border(2.dp, Color(0xFFEEEEEE), CircleShape)
                                    .clickable { avatarLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                            )
                        } else {
                            Image(
                                painter = painterResource(id = DefaultImagePlaceholders.avatar),
                                contentDescription = "Avatar",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(80.dp)
                                    .clip(CircleShape)
                                    .border(2.dp, Color(0xFFEEEEEE), CircleShape)
                                    .clickable { avatarLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "点击修改头像",
                        color = Color(0xFF999999),
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RectangleShape)
            ) {
                EditProfileInputRow(
                    label = "昵称",
                    value = userName.value,
                    onValueChange = { userName.value = it }
                )
                Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)



                EditProfileInputRow(
                    label = "简介",
                    value = bio.value,
                    onValueChange = { bio.value = it }
                )
                Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)

                EditProfileRadioRow(
                    label = "性别",
                    value = gender.value,
                    onValueChange = { gender.value = it }
                )
                Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)

                EditProfileInputRow(
                    label = "年龄",
                    value = age.value,
                    onValueChange = { if (it.all { ch -> ch.isDigit() }) age.value = it }
                )
                Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)

                EditProfileInfoRow(
                    label = "所在地",
                    value = location.value,
                    showArrow = true,
                    onClick = { showRegionPicker.value = true },
                    trailingContent = {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "arrow_right"
                        )
                    }
                )
                Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)

                // The phone number is displayed but never passed to updateUserInfo, so it cannot
                // be edited here.
                EditProfileReadOnlyRow(
                    label = "手机号",
                    value = phone.value
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            // The flag is set before the request so the update-result effect knows this save
            // should close the screen.
            Button(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(48.dp),
                onClick = {
                    expectNavigateBackAfterUpdate.value = true
                    val province = selectedProvince.takeIf { it.isNotBlank() }
                    val city = selectedCity.takeIf { it.isNotBlank() }
                    val district = selectedDistrict.takeIf { it.isNotBlank() }
                    // Prefer the picked region parts; fall back to the free-text location
                    val region = listOfNotNull(province, city, district)
                        .joinToString("")
                        .ifBlank { location.value.takeIf { it.isNotBlank() } }
                    viewModel.updateUserInfo(
                        name = userName.value.takeIf { it.isNotEmpty() },
                        gender = gender.value.takeIf { it.isNotEmpty() },
                        age = age.value.toIntOrNull(),
                        bio = bio.value.takeIf { it.isNotEmpty() },
                        region = region,
                        province = province,
                        city = city,
                        district = district
                    )
                },
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF6A2A)
                )
            ) {
                Text(
                    text = "保存",
                    color = Color.White
                )
            }
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
