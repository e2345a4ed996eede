/*
 * Renders the edit-profile form and sends its values to the view model on save. Every field is a
 * MutableState owned by the caller: the rows and the region sheet write into those states
 * directly, and this function never keeps a copy. The region sheet is shown while showRegionPicker
 * is true. On confirm it stores the province, city and district and a merged location string. The
 * save button first sets navigateBackAfterUpdate and then calls updateUserInfo, turning empty
 * fields into null. The preview function draws the same rows from fixed sample values.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.ui.components.RegionNode
import com.fenvovel.mryq.ui.components.RegionPickerBottomSheet

/**
 * 编辑资料页的主体：头像、资料行和保存按钮。表单状态由 EditProfileScreen 持有并传入，
 * 保存时把 navigateBackAfterUpdate 置为 true，更新结果由 EditProfileScreen 处理。
 */
@Composable
fun EditProfileBody(
    padding: PaddingValues,
    showRegionPicker: MutableState<Boolean>,
    regionNodes: State<List<RegionNode>>,
    location: MutableState<String>,
    selectedProvince: MutableState<String>,
    selectedCity: MutableState<String>,
    selectedDistrict: MutableState<String>,
    model: ProfileViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    avatarUrl: MutableState<String?>,
    userName: MutableState<String>,
    bio: MutableState<String>,
    gender: MutableState<String>,
    age: MutableState<String>,
    phone: MutableState<String>,
    navigateBackAfterUpdate: MutableState<Boolean>
) {
    // These are plain local aliases of the parameters. Reading regionNodes.value here subscribes
    // this composable to the region list, so a newly loaded list recomposes the sheet's options.
    val viewModel = model
    val avatarLauncher = launcher
    val expectNavigateBackAfterUpdate = navigateBackAfterUpdate
    val regionOptions = regionNodes.value

    // The sheet and the form share this Box. The sheet is only emitted while the flag is true, so
    // closing it removes it from composition.
    Box(modifier = Modifier.fillMaxSize()) {
        if (showRegionPicker.value) {
            // On confirm, blank parts are dropped and the rest are joined with no separator:
            // ("广东", "广州", "") gives "广东广州". Both confirm and dismiss clear the flag, but dismiss
            // leaves the earlier selections and location untouched.
            RegionPickerBottomSheet(
                options = regionOptions,
                initialText = location.value,
                onDismiss = { showRegionPicker.value = false },
                onConfirm = { province, city, district ->
                    selectedProvince.value = province
                    selectedCity.value = city
                    selectedDistrict.value = district

                    val merged = listOf(province, city, district)
                        .filter { it.isNotBlank() }
                        .joinToString("")

                    location.value = merged
                    showRegionPicker.value = false
                }
            )
        }


        // The scaffold padding goes on the scrolling column rather than the outer Box. The
        // remembered scroll state keeps the position across recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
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
                        // A null or empty URL falls back to the bundled placeholder. Both branches
                        // use the same size, circle clip, border and tap handler, so tapping opens
                        // the image-only photo picker whether or not an avatar is set. What
                        // happens with the picked Uri is up to the launcher's owner.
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
                            // Placeholder branch; it mirrors the AsyncImage modifiers so the
                            // layout does not shift once a URL arrives.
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
                    // A small gap separates the avatar from its hint text.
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
                // The nickname is stored exactly as typed. It is only turned into null at save
                // time, and only when it is an empty string.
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
                    selectedGender = gender.value,
                    onGenderSelected = { gender.value = it }
                )
                Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)

                // Input is accepted only if every character is a digit. An empty string passes,
                // since all on an empty string is true, so the field can be cleared. Input like
                // "12a" is rejected and the old value stays. A long entry such as "99999999999"
                // passes this check but overflows in toIntOrNull at save, so age is sent as null.
                EditProfileInputRow(
                    label = "年龄",
                    value = age.value,
                    onValueChange = { if (it.all { ch -> ch.isDigit() }) age.value = it }
                )
                Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)

                // Tapping this row only raises the sheet flag. The displayed value is whatever the
                // sheet's confirm wrote to location.
                EditProfileInfoRow(
                    label = "所在地",
                    value = location.value,
                    showArrow = true,
                    onClick = { showRegionPicker.value = true },
                    trailing = {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "arrow_right"
                        )
                    }
                )
                Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)

                // The phone number is displayed but is not passed to updateUserInfo, so it cannot
                // be changed from this form.
                EditProfileReadOnlyRow(
                    label = "手机号",
                    value = phone.value
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            // The navigate-back flag is set before updateUserInfo is called, so it is already true
            // when the update result is handled. The region is resolved like this: province "广东",
            // city "广州" and a blank district give "广东广州". If all three are blank, the current
            // location text is used instead, and if that is blank too, location is sent as null.
            // Nickname, gender and bio use isNotEmpty, so a value made only of spaces is still
            // sent.
            Button(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(48.dp),
                onClick = {
                    expectNavigateBackAfterUpdate.value = true
                    val province = selectedProvince.value.takeIf { it.isNotBlank() }
                    val city = selectedCity.value.takeIf { it.isNotBlank() }
                    val district = selectedDistrict.value.takeIf { it.isNotBlank() }
                    // Prefer the picked region parts; fall back to the free-text location
                    val region = listOfNotNull(province, city, district)
                        .joinToString("")
                        .ifBlank { location.value.takeIf { it.isNotBlank() } }
                    viewModel.updateUserInfo(
                        nickname = userName.value.takeIf { it.isNotEmpty() },
                        gender = gender.value.takeIf { it.isNotEmpty() },
                        age = age.value.toIntOrNull(),
                        bio = bio.value.takeIf { it.isNotEmpty() },
                        location = region,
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
                // This is the button label, drawn in white on the orange container.
                Text(
                    text = "保存",
                    color = Color.White
                )
            }
            // Bottom spacing gives the button room above the end of the scroll area.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * 预览用内容：用固定的示例值画出资料行，不需要 ViewModel 也不发请求。
 */
@Composable
fun EditProfileScreenPreviewContent() {
    // Only the profile rows are drawn here, with no avatar or save button. Every callback is a
    // no-op, so interacting with the preview changes nothing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RectangleShape)
    ) {
        EditProfileInputRow(label = "昵称", value = "小问伴", onValueChange = {})
        Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)
        EditProfileInputRow(label = "简介", value = "", onValueChange = {})
        Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)
        EditProfileRadioRow(label = "性别", selectedGender = "female", onGenderSelected = {})
        Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)
        // No trailing lambda is passed here, so EditProfileInfoRow must give that parameter a
        // default value.
        EditProfileInfoRow(label = "所在地", value = "广东广州", showArrow = true, onClick = {})
        Divider(color = Color(0xFFF5F5F5), thickness = 1.dp)
        // The masked number is a plain literal passed to the read-only row; nothing in this
        // function masks it.
        EditProfileReadOnlyRow(label = "手机号", value = "138****0000")
    }
}
