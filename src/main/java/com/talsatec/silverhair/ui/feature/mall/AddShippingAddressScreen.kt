/*
 * Renders a form for creating or editing a shipping address (name, phone, region, detail, default
 * flag) and sends it to AddressViewModel. Form fields live in remembered Compose state seeded from
 * the optional parameters. The locate control checks or requests location permission, then fills
 * the region from a realtime fix or the last stored location. On save, the fields are checked in
 * order, the free-text region is split into province, city and district with regexes, and
 * addressId selects update or add. The model's loading flag disables the save button while a
 * request runs.
 */
package com.talsatec.silverhair.ui.feature.mall

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.utils.CustomToast
import com.talsatec.silverhair.manager.AmapLocationResult
import com.talsatec.silverhair.manager.AppLocationFetcher
import kotlinx.coroutines.launch

/**
 * Passing a non-null addressId turns the screen into edit mode, where save calls updateAddress
 * instead of addAddress. The other parameters only seed the initial field values and are read
 * once, because each state holder is remembered.
 */
@Composable
fun AddShippingAddressScreen(
    onBack: () -> Unit = {},
    onSaved: () -> Unit = {},
    addressId: String? = null,
    name: String? = null,
    phone: String? = null,
    province: String? = null,
    city: String? = null,
    district: String? = null,
    detailAddress: String? = null,
    isDefault: Boolean = false,
    model: AddressViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nameState = remember { mutableStateOf(name ?: "") }
    val phoneState = remember { mutableStateOf(phone ?: "") }
    // Prefilled region text joins province, city and district with no separator. This is the same
    // shape the save-time regexes split apart again.
    val regionState = remember { mutableStateOf(if (province != null) "$province$city$district" else "") }
    val detailState = remember { mutableStateOf(detailAddress ?: "") }
    val defaultState = remember { mutableStateOf(isDefault) }

    // True from the locate tap until the location coroutine or a permission denial finishes. While
    // it is true, the locate text is replaced by a spinner, so it cannot be tapped again.
    val locatingState = remember { mutableStateOf(false) }
    // These three hold the structured region parts. Location results overwrite them, and save
    // falls back to them when the typed region text cannot be split. When no parameters are given
    // they start as fixed default labels.
    val provinceState = remember { mutableStateOf(province ?: "默认省") }
    val cityState = remember { mutableStateOf(city ?: "默认市") }
    val districtState = remember { mutableStateOf(district ?: "默认区") }

    // Collected as Compose state, so a change in the model's loading flag recomposes the save
    // button, which is disabled and shows a spinner while the flag is true.
    val isLoading by model.isLoading.collectAsState()

    // 定位并回填省市区，成功返回 true
    suspend fun locateShippingRegion(): Boolean {
        // Tries a realtime fix first. If that yields null, it builds a result from the last stored
        // latitude/longitude plus the stored province and city, with no district passed. If
        // neither exists, it returns false and leaves every field unchanged.
        val result = AppLocationFetcher.locateRealtime(
            context.applicationContext,
            "shipping-address-region",
            true,
            1,
            5000L
        ) ?: AuthStorage.getLastLatLng()?.let { (lat, lon) ->
            AmapLocationResult(
                lat,
                lon,
                AuthStorage.getLastProvince(),
                AuthStorage.getLastCity()
            )
        } ?: return false

        val province = result.province.orEmpty()
        val city = result.city.orEmpty()
        val district = result.district.orEmpty()

        // A result with a position but no place names counts as failure, so a text field the user
        // typed is not replaced.
        if (province.isBlank() && city.isBlank() && district.isBlank()) {
            return false
        }

        // Blank parts keep their previous values instead of clearing them. For example, a result
        // with province "广东省", blank city and district "南山区", on top of the default labels, yields
        // region text "广东省默认市南山区".
        provinceState.value = province.ifBlank { provinceState.value }
        cityState.value = city.ifBlank { cityState.value }
        districtState.value = district.ifBlank { districtState.value }
        // Only the default district label is removed from the displayed text. The stored default
        // province and city labels stay in it.
        regionState.value =
            "${provinceState.value}${cityState.value}${districtState.value.takeUnless { it == "默认区" }.orEmpty()}"
        return true
    }

    // The Boolean from locateShippingRegion is not checked here. The spinner is cleared whether or
    // not the region was filled, and no failure message is shown.
    val getCurrentLocationImpl = {
        scope.launch {
            locateShippingRegion()
            locatingState.value = false
        }
    }

    // 定位权限申请
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val fineGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
            // Either fine or coarse permission is enough to continue. A missing entry in the
            // result map counts as denied.
            val coarseGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
            if (!fineGranted && !coarseGranted) {
                CustomToast.show(context, "定位权限被拒绝")
                locatingState.value = false
                return@rememberLauncherForActivityResult
            }
            // The click handler has already set this before the request. It is set again so the
            // spinner stays visible for the coroutine that follows.
            locatingState.value = true
            getCurrentLocationImpl()
        }

    // 点击定位的处理
    val onLocateClick = {
        locatingState.value = true
        val hasFinePermission =
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        val hasCoarsePermission =
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        if (!hasFinePermission && !hasCoarsePermission) {
            // When neither permission is held, both are requested together. Locating continues in
            // the launcher callback once the user answers.
            launcher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            // Permission is already held, so the coroutine starts immediately while the spinner
            // shown above stays up.
            getCurrentLocationImpl()
        }
    }

    // 保存处理
    val onSave: () -> Unit = {
        when {
            // The checks run in order, and only the first blank field gets a toast. Nothing is
            // sent until all four are non-blank.
            nameState.value.isBlank() -> CustomToast.show(context, "请输入收货人姓名")
            phoneState.value.isBlank() -> CustomToast.show(context, "请输入手机号")
            regionState.value.isBlank() -> CustomToast.show(context, "请选择地区")
            detailState.value.isBlank() -> CustomToast.show(context, "请输入详细地址")
            else -> {
                // These start from the structured state and are replaced only by whatever the
                // regex split below finds in the region text.
                var parsedProvince = provinceState.value
                var parsedCity = cityState.value
                var parsedDistrict = districtState.value
                val regionFull = regionState.value
                // In the alternation, the suffix patterns are tried before the literal
                // municipality names at each start position. "广东省深圳市南山区" gives province "广东省", and
                // "北京市朝阳区" gives "北京市" because that text contains no 省 or 自治区.
                val provRegex =
                    Regex("(.*?省|.*?自治区|北京市|天津市|上海市|重庆市|.*?特别行政区)")
                val provMatch = provRegex.find(regionFull)
                if (provMatch != null) {
                    parsedProvince = provMatch.value
                    // The remainder starts right after the matched province, so the city and
                    // county regexes never see it.
                    var remaining = regionFull.substring(provMatch.range.last + 1)
                    val cityRegex =
                        Regex("(.*?(?:市|自治州|地区|盟))")
                    val cityMatch = cityRegex.find(remaining)
                    if (cityMatch != null) {
                        parsedCity = cityMatch.value
                        remaining = remaining.substring(cityMatch.range.last + 1)
                        val countyRegex =
                            Regex("(.*?区|.*?县|.*?市|.*?旗)")
                        // For "深圳市南山区", the city is "深圳市" and this match on "南山区" gives the
                        // district.
                        val countyMatch = countyRegex.find(remaining)
                        // When no county suffix is found, the whole remainder after the city
                        // becomes the district, which can be an empty string.
                        parsedDistrict = countyMatch?.value ?: remaining
                    } else {
                        parsedCity = remaining
                        parsedDistrict = ""
                    }
                } else {
                    // If no province pattern matches and the text contains neither the stored
                    // province nor the stored city, the whole text is sent as the province with
                    // empty city and district. Otherwise the three stored parts are sent
                    // unchanged.
                    if (!regionFull.contains(provinceState.value) && !regionFull.contains(cityState.value)) {
                        parsedProvince = regionFull
                        parsedCity = ""
                        parsedDistrict = ""
                    }
                }
                // Both branches send the same fields and handle the callback the same way. The
                // only difference is whether the existing id goes to updateAddress or a new record
                // is created with addAddress.
                if (addressId != null) {
                    model.updateAddress(
                        addressId,
                        nameState.value,
                        phoneState.value,
                        parsedProvince,
                        parsedCity,
                        parsedDistrict,
                        detailState.value,
                        defaultState.value
                    ) { success, message ->
                        if (success) {
                            // The model's message is shown on success and on failure. Only success
                            // calls onSaved, so a failure leaves the form open with its input
                            // kept.
                            CustomToast.show(context, message)
                            onSaved()
                        } else {
                            CustomToast.show(context, message)
                        }
                    }
                } else {
                    model.addAddress(
                        nameState.value,
                        phoneState.value,
                        parsedProvince,
                        parsedCity,
                        parsedDistrict,
                        detailState.value,
                        defaultState.value
                    ) { success, message ->
                        if (success) {
                            CustomToast.show(context, message)
                            onSaved()
                        } else {
                            CustomToast.show(context, message)
                        }
                    }
                }
            }
        }
    }

    // One bold style shared by all four input fields. The row labels use their own smaller,
    // regular text.
    val textStyle = TextStyle(
        color = Color.Black,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )

    // The inner content column takes the remaining height by weight, which keeps the save button
    // at the bottom of the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF9F9F9))
    ) {
        // 顶部导航栏
        CommonNavBar(
            "新增地址",
            onBack
        )

        // 内容卡片区域
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(16.dp)
        ) {
            // 地址表单卡片
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .background(color = Color.White, shape = RoundedCornerShape(8.dp))
            ) {
                // 收货人
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Every label has a fixed width of 80 dp, so the input fields line up across
                    // the rows.
                    Text(
                        "收货人",
                        modifier = Modifier.width(80.dp),
                        color = Color.Black,
                        fontSize = 14.sp
                    )
                    // The decoration box shows the gray hint only while the value is empty.
                    // Whitespace-only input hides the hint but still fails the save check.
                    BasicTextField(
                        value = nameState.value,
                        onValueChange = { nameState.value = it },
                        textStyle = textStyle,
                        modifier = Modifier.weight(1f),
                        decorationBox = { innerTextField ->
                            BasicTextFieldDecorationBox(
                                nameState.value.isEmpty(),
                                { Text("请输入收货人姓名", color = Color.Gray) },
                                innerTextField
                            )
                        }
                    )
                }
                // Each divider is inset by 12 dp on both sides to match the row padding.
                Divider(
                    thickness = 1.dp,
                    color = Color(0xFFE0E0E0),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                )

                // 手机号
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "手机号",
                        modifier = Modifier.width(80.dp),
                        color = Color.Black,
                        fontSize = 14.sp
                    )
                    // The phone keyboard only changes the input method. The value is checked only
                    // for being non-blank.
                    BasicTextField(
                        value = phoneState.value,
                        onValueChange = { phoneState.value = it },
                        textStyle = textStyle,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.weight(1f),
                        decorationBox = { innerTextField ->
                            BasicTextFieldDecorationBox(
                                phoneState.value.isEmpty(),
                                { Text("请输入手机号", color = Color.Gray) },
                                innerTextField
                            )
                        }
                    )
                }
                Divider(
                    thickness = 1.dp,
                    color = Color(0xFFE0E0E0),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                )

                // 地区
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("地区", modifier = Modifier.width(80.dp), color = Color.Black, fontSize = 14.sp)
                    // Text typed here is parsed at save time by the regexes in onSave. Locating
                    // overwrites it with the joined structured parts.
                    BasicTextField(
                        value = regionState.value,
                        onValueChange = { regionState.value = it },
                        textStyle = textStyle,
                        modifier = Modifier.weight(1f),
                        decorationBox = { innerTextField ->
                            BasicTextFieldDecorationBox(
                                regionState.value.isEmpty(),
                                { Text("请选择地区", color = Color.Gray) },
                                innerTextField
                            )
                        }
                    )
                    // 定位按钮
                    if (locatingState.value) {
                        // Shown instead of the locate text while locatingState is true, which
                        // stops repeated location requests.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(20.dp)
                                .padding(start = 8.dp),
                            color = Color(0xFFFF7E00)
                        )
                    } else {
                        Text(
                            text = "定位",
                            color = Color(0xFFFF7E00),
                            fontSize = 14.sp,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .clickable {
                                    // Sets locatingState first, so the spinner appears before the
                                    // permission check or request runs.
                                    onLocateClick()
                                }
                        )
                    }
                }
                Divider(
                    thickness = 1.dp,
                    color = Color(0xFFE0E0E0),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                )

                // 详细地址
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("详细地址", modifier = Modifier.width(80.dp), color = Color.Black, fontSize = 14.sp)
                    // The detail text is sent as typed, after only the non-blank check.
                    BasicTextField(
                        value = detailState.value,
                        onValueChange = { detailState.value = it },
                        textStyle = textStyle,
                        modifier = Modifier.weight(1f),
                        decorationBox = { innerTextField ->
                            BasicTextFieldDecorationBox(
                                detailState.value.isEmpty(),
                                { Text("小区,街道", color = Color.Gray) },
                                innerTextField
                            )
                        }
                    )
                }
            }

            // The default-address switch sits in its own card, 24 dp below the form card.
            Spacer(modifier = Modifier.height(24.dp))
            // 默认地址
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = Color.White, shape = RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("默认地址", color = Color.Black, fontSize = 14.sp)
                // The switch value is sent as the last argument of both add and update calls.
                Switch(
                    checked = defaultState.value,
                    onCheckedChange = { defaultState.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFFFF7E00),
                        uncheckedThumbColor = Color(0xFFCCCCCC),
                        uncheckedTrackColor = Color(0xFFF0F0F0)
                    )
                )
            }
        }

        // 保存按钮（渐变色）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // The container is transparent and the content padding is zero, so the gradient box
            // inside fills the whole rounded button.
            Button(
                onClick = onSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(0.dp),
                enabled = !isLoading
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color(0xFFFDBF17),
                                    Color(0xFFFA6F2D)
                                )
                            ),
                            RoundedCornerShape(24.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner replaces the label for as long as the model reports loading, and
                    // the button is disabled during that time.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White
                        )
                    } else {
                        Text(
                            "保存",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Calls the screen with all defaults, which means add mode with empty fields and a model from
 * viewModel().
 */
@Composable
fun AddShippingAddressScreenPreview() {
    AddShippingAddressScreen()
}
