/*
 * Renders a full-screen AMap place picker in which the map centre is the selected point. A camera
 * listener built from shared MutableState objects writes selectedLatLng. Each new point is reverse
 * geocoded into a name, an address and nearby POIs, and the search box fetches debounced input
 * tips. A one-shot GPS fix, started once the map exists and permission is granted, centres the map
 * unless the user has already picked a tip or POI. Confirming returns latitude, longitude, name,
 * address, detail and the save-as-common flag, with blank text replaced by fallbacks.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.Manifest
import android.content.Context
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.fenvovel.mryq.utils.CustomToast
import com.talsatec.silverhair.manager.AppLocationFetcher
import com.talsatec.silverhair.manager.LocationCoordinateValidator
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

internal val pickerOrange = Color(0xFFFF7A2F)
internal val pickerHintGray = Color(0xFF999999)
internal val pickerDivider = Color(0xFFEEEEEE)

/**
 * Zoom used by every programmatic camera move made through moveTo.
 */
private const val PICKER_ZOOM = 17f
/**
 * Quiet time after the last keystroke before input tips are requested.
 */
private const val SEARCH_DEBOUNCE_MS = 300L

/** 搜索结果距离：不足 1 公里显示米，否则显示一位小数的公里；未知距离返回 null。 */
internal fun formatSearchDistanceLabel(distanceMeters: Float?): String? {
    // Null, negative or NaN distances give no label.
    if (distanceMeters == null || distanceMeters < 0f || distanceMeters.isNaN()) return null
    // Below 1000 the metres are truncated, e.g. 999.7f gives "999m". From 1000 up, kilometres are
    // shown to one decimal, e.g. 1234f gives "1.2km".
    return if (distanceMeters < 1000f) {
        "${distanceMeters.toInt()}m"
    } else {
        String.format("%.1fkm", distanceMeters / 1000f)
    }
}

/** 高德地图未定位时默认停在北京天安门附近，这个中心点不能当作用户所选位置。 */
internal fun isLikelyBeijingDefault(latLng: LatLng): Boolean =
    abs(latLng.latitude - 39.90923) < 0.01 && abs(latLng.longitude - 116.397428) < 0.01

private fun distanceBetween(from: LatLng?, point: LatLonPoint?): Float? {
    // A missing centre, such as before the map first settles, gives no distance.
    if (from == null || point == null) return null
    val results = FloatArray(1)
    android.location.Location.distanceBetween(
        from.latitude,
        from.longitude,
        point.latitude,
        point.longitude,
        results,
    )
    // Location.distanceBetween writes the straight-line distance in metres into results[0].
    return results[0]
}

/** 逆地理编码：取第一个周边 POI 作名称，失败或无结果返回 null。 */
private suspend fun regeocode(context: Context, latLng: LatLng): RegeocodeInfo? =
    suspendCancellableCoroutine { continuation ->
        val search = GeocodeSearch(context.applicationContext)
        search.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                // A callback that arrives after cancellation, for example because the selected
                // point changed, is dropped.
                if (!continuation.isActive) return
                val address = result?.regeocodeAddress
                // Any code other than 1000, or a missing address, resolves to null.
                if (rCode != 1000 || address == null) {
                    continuation.resume(null)
                    return
                }
                // POIs without coordinates are dropped, because tapping one moves the camera to
                // its point.
                val pois = address.pois.mapNotNull { poi ->
                    val point = poi.latLonPoint ?: return@mapNotNull null
                    NearbyPoiItem(
                        name = poi.title.orEmpty(),
                        address = poi.snippet.orEmpty(),
                        latLng = LatLng(point.latitude, point.longitude),
                    )
                }
                val formatted = address.formatAddress?.trim().orEmpty()
                // The first POI's non-blank title names the place. With no POIs, the formatted
                // address serves as both name and address.
                val name = pois.firstOrNull()?.name?.takeIf { it.isNotBlank() } ?: formatted
                continuation.resume(RegeocodeInfo(name = name, address = formatted, nearbyPois = pois))
            }

            // Only reverse geocoding is requested here, so the forward callback does nothing.
            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) = Unit
        })
        try {
            // Searches around the point with a radius of 200, using the AMap coordinate type.
            search.getFromLocationAsyn(
                RegeocodeQuery(LatLonPoint(latLng.latitude, latLng.longitude), 200f, GeocodeSearch.AMAP),
            )
        } catch (e: Exception) {
            // A synchronous throw still resolves the continuation, so the caller does not hang.
            if (continuation.isActive) continuation.resume(null)
        }
    }

/** 输入提示：只保留带坐标的结果，失败返回空列表。 */
private suspend fun requestTips(context: Context, keyword: String, center: LatLng?): List<SearchTipItem> =
    suspendCancellableCoroutine { continuation ->
        val inputtips = Inputtips(context.applicationContext, InputtipsQuery(keyword, ""))
        inputtips.setInputtipsListener { tips, rCode ->
            if (!continuation.isActive) return@setInputtipsListener
            // Tips without a point are dropped because they cannot be placed on the map. Each kept
            // tip carries its distance from center, or null when there is no centre.
            val items = if (rCode == 1000) {
                tips.orEmpty()
                    .filter { it.point != null }
                    .map { SearchTipItem(it, distanceBetween(center, it.point)) }
            } else {
                emptyList()
            }
            continuation.resume(items)
        }
        try {
            inputtips.requestInputtipsAsyn()
        } catch (e: Exception) {
            // A throw from the request resolves to an empty list instead of leaving the caller
            // suspended.
            if (continuation.isActive) continuation.resume(emptyList())
        }
    }

/**
 * 高德地图选点页：地图中心即所选位置，可搜索地点或点选周边 POI。
 * 活动模式可勾选"保存为常用地点"；动态模式只回传位置。
 */
@Composable
internal fun AmapPlacePickerScreen(
    uiMode: AmapPickerUiMode,
    savedInstanceState: Bundle?,
    onBack: () -> Unit,
    onConfirm: (Double, Double, String, String, String, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Moment mode changes the title and the search row style, and hides the detail field and the
    // checkbox.
    val isMoment = uiMode == AmapPickerUiMode.Moment

    // True until the first fix callback, a failed client or a denied permission. It is shared with
    // the camera listener.
    val hasPendingGpsCenter = remember { mutableStateOf(true) }
    // moveTo raises this before each camera move it makes. The camera listener receives it along
    // with the other states.
    val isProgrammaticCameraMove = remember { mutableStateOf(false) }
    // Written only through the camera listener it is passed to. Null means no settled centre yet,
    // which disables confirm and shows the locating text.
    val selectedLatLng: MutableState<LatLng?> = remember { mutableStateOf(null) }
    // Cleared when the user picks a tip or a nearby POI. The GPS fix centres the map only while
    // this is true.
    val autoCenterEnabled = remember { mutableStateOf(true) }
    // Non-null once a client has been created, which stops the location effect from creating a
    // second one. It is also used to stop locating on a pick and is passed to disposal.
    val locationClient: MutableState<AMapLocationClient?> = remember { mutableStateOf(null) }
    // Set by the AndroidView factory. Its change to non-null restarts the location effect and
    // registers the lifecycle observer.
    var mapView by remember { mutableStateOf<MapView?>(null) }

    // Cleared whenever the point changes, so an old name never appears beside a new point.
    var regeocodeInfo by remember { mutableStateOf<RegeocodeInfo?>(null) }
    // A name picked from a tip or a nearby POI wins over the reverse-geocoded one for that point.
    var pickedName by remember { mutableStateOf<Pair<LatLng, Pair<String, String>>?>(null) }
    var query by remember { mutableStateOf("") }
    var tips by remember { mutableStateOf<List<SearchTipItem>>(emptyList()) }
    // Editable only in activity mode. In moment mode it stays empty, so the detail falls back to
    // the address.
    var detailAddress by remember { mutableStateOf("") }
    // The checkbox is shown only in activity mode, so in moment mode this stays false.
    var saveToCommon by remember { mutableStateOf(false) }
    // Checked once on first composition. The permission result updates it later.
    var hasPermission by remember { mutableStateOf(AppLocationFetcher.hasLocationPermission(context)) }

    // Does nothing until the map exists.
    fun moveTo(latLng: LatLng) {
        val map = mapView?.map ?: return
        isProgrammaticCameraMove.value = true
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, PICKER_ZOOM))
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        hasPermission = granted.values.any { it }
        if (!hasPermission) {
            // Without permission no fix will come, so the wait for a GPS centre ends here.
            hasPendingGpsCenter.value = false
            CustomToast.failure(context, "未获得定位权限，请搜索或拖动地图选择位置")
        }
    }

    LaunchedEffect(Unit) {
        // AmapPickerWarmup.prepare runs before the permission prompt.
        AmapPickerWarmup.prepare(context)
        if (!hasPermission) {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    // Starts one location fix once the map exists and permission is granted.
    LaunchedEffect(mapView, hasPermission) {
        // Runs only when the map exists, permission is held and no client has been made yet.
        if (mapView == null || !hasPermission || locationClient.value != null) return@LaunchedEffect
        val client = try {
            AMapLocationClient(context.applicationContext)
        } catch (e: Exception) {
            // If the client cannot be built, the picker stops waiting for a fix and relies on
            // search and dragging.
            hasPendingGpsCenter.value = false
            return@LaunchedEffect
        }
        client.setLocationOption(
            AMapLocationClientOption().apply {
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                // One fix only, so the listener fires once per start.
                isOnceLocation = true
                isNeedAddress = true
            },
        )
        client.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation?) {
                // Any callback, good or bad, ends the wait for a GPS centre.
                hasPendingGpsCenter.value = false
                // Rejects a null location, a non-zero error code, or coordinates that
                // LocationCoordinateValidator refuses. A null location is reported with error code
                // -1.
                if (location == null || location.errorCode != 0 ||
                    !LocationCoordinateValidator.isAcceptableForUpload(location.latitude, location.longitude)
                ) {
                    CustomToast.failure(
                        context,
                        "定位失败：" + AppLocationFetcher.describeAmapError(
                            location?.errorCode ?: -1,
                            location?.errorInfo,
                        ),
                    )
                    return
                }
                // A fix that arrives after the user moved the map does not pull it back.
                if (autoCenterEnabled.value) {
                    moveTo(LatLng(location.latitude, location.longitude))
                }
            }
        })
        // Stored before startLocation, so disposal and picks can reach the client even if starting
        // throws.
        locationClient.value = client
        try {
            client.startLocation()
        } catch (e: Exception) {
            hasPendingGpsCenter.value = false
        }
    }

    // Reverse geocodes each settled point.
    LaunchedEffect(selectedLatLng.value) {
        // Clearing first hides the previous name while the new lookup runs. A newer point cancels
        // this effect along with its pending lookup.
        regeocodeInfo = null
        val latLng = selectedLatLng.value ?: return@LaunchedEffect
        regeocodeInfo = regeocode(context, latLng)
    }

    // Debounced input tips for the search box.
    LaunchedEffect(query) {
        // Trimmed, so a query of only whitespace counts as empty and clears the tips at once.
        val keyword = query.trim()
        if (keyword.isBlank()) {
            tips = emptyList()
            return@LaunchedEffect
        }
        // Each keystroke restarts the effect and cancels this delay, so typing several characters
        // within 300 ms sends a single request.
        delay(SEARCH_DEBOUNCE_MS)
        // Distances in the tips are measured from the selected point at the time of the request.
        tips = requestTips(context, keyword, selectedLatLng.value)
    }

    // Captured so the effect below is keyed on this map instance.
    val currentMapView = mapView
    DisposableEffect(lifecycleOwner, currentMapView) {
        // With no map there is nothing to observe. The effect reruns when the map appears.
        if (currentMapView == null) return@DisposableEffect AmapPlacePickerDisposeEmpty()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // MapView does not follow the lifecycle on its own, so resume and pause are
                // forwarded here.
                Lifecycle.Event.ON_RESUME -> currentMapView.onResume()
                Lifecycle.Event.ON_PAUSE -> currentMapView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer, the map and the location client go to AmapPlacePickerDisposeMapView, whose
        // result becomes this effect's dispose action.
        AmapPlacePickerDisposeMapView(lifecycleOwner, observer, currentMapView, locationClient)
    }

    val selected = selectedLatLng.value
    // A picked name applies only while the selection equals the picked point. Once the map settles
    // anywhere else, for example after a drag, the geocoded name shows again.
    val picked = pickedName?.takeIf { it.first == selected }?.second
    // Falls back to the geocoded name, then to an empty string.
    val placeName = picked?.first ?: regeocodeInfo?.name.orEmpty()
    val placeAddress = picked?.second ?: regeocodeInfo?.address.orEmpty()

    fun onTipClick(item: SearchTipItem) {
        // Tips without a point are skipped, although requestTips has already filtered them out.
        val point = item.tip.point ?: return
        val latLng = LatLng(point.latitude, point.longitude)
        val name = item.tip.name?.trim().orEmpty()
        // District and address are joined with no separator, e.g. "A" and "B" give "AB".
        val address = listOfNotNull(item.tip.district, item.tip.address)
            .joinToString("") { it.trim() }
        pickedName = latLng to (name to address)
        // Turning off auto-centre and stopping the client keeps a late GPS fix from pulling the
        // map away from the pick.
        autoCenterEnabled.value = false
        locationClient.value?.stopLocation()
        // Clearing the query hides the results overlay and brings back the bottom panel.
        query = ""
        tips = emptyList()
        // selectedLatLng is not set here; only the camera listener writes it.
        moveTo(latLng)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text(
                text = if (isMoment) "所在位置" else "选择活动地点",
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            placeholder = { Text("搜索地点", color = pickerHintGray, fontSize = 14.sp) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = pickerHintGray) },
            singleLine = true,
            shape = RoundedCornerShape(20.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = pickerOrange,
                unfocusedBorderColor = pickerDivider,
            ),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // The factory runs once per view. onCreate receives the saved bundle before the map is
            // used, and the camera listener shares this screen's state objects.
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).also { view ->
                        view.onCreate(savedInstanceState)
                        view.map.setOnCameraChangeListener(
                            AmapPlacePickerCameraListener(
                                hasPendingGpsCenter,
                                isProgrammaticCameraMove,
                                selectedLatLng,
                                autoCenterEnabled,
                                locationClient,
                            ),
                        )
                        // Publishing the view triggers the location and lifecycle effects.
                        mapView = view
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // The pin marks the map centre, which is the picked point.
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = null,
                tint = pickerOrange,
                modifier = Modifier
                    .size(36.dp)
                    .padding(bottom = 18.dp),
            )
            // Until the tips for a new query arrive, the overlay shows the previous results, or
            // the empty text on a first search.
            if (query.isNotBlank()) {
                // Search results cover the map while typing; the map stays alive underneath.
                Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
                    if (tips.isEmpty()) {
                        Text(
                            text = "暂无搜索结果",
                            modifier = Modifier.padding(16.dp),
                            color = pickerHintGray,
                            fontSize = 14.sp,
                        )
                    } else if (isMoment) {
                        // In moment mode, rows are keyed by poiID plus the point's text.
                        val itemContent = SearchTipItemContent(tips, ::onTipClick)
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(
                                count = tips.size,
                                key = MomentPlacePickerKeyLookup({ "${it.tip.poiID}${it.tip.point}" }, tips),
                                contentType = MomentPlacePickerContentTypeLookup(MomentPlacePickerNullKey, tips),
                            ) { i -> itemContent(this, i) }
                        }
                    } else {
                        // In activity mode, rows also receive the trimmed query, and this list has
                        // no keys.
                        val itemContent = ActivityPlaceSearchScreenItemContent(tips, query.trim(), ::onTipClick)
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(count = tips.size) { i -> itemContent(this, i) }
                        }
                    }
                }
            }
        }
        // While searching, the info panel and the confirm button are not composed.
        if (query.isNotBlank()) return@Column
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                text = placeName.ifBlank {
                    // With no selection yet the title reads as locating; a selection without a
                    // name reads as a map pick.
                    if (selected == null) "正在定位…" else "地图选点"
                },
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (placeAddress.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = placeAddress,
                    color = pickerHintGray,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Nearby POIs come from the latest reverse geocode. The list is capped at 160 dp and
            // scrolls.
            val nearby = regeocodeInfo?.nearbyPois.orEmpty()
            if (nearby.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp)) {
                    items(count = nearby.size) { i ->
                        val poi = nearby[i]
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Same steps as a tip pick: record the name for that point,
                                    // stop auto-centre and GPS, then move the camera.
                                    pickedName = poi.latLng to (poi.name to poi.address)
                                    autoCenterEnabled.value = false
                                    locationClient.value?.stopLocation()
                                    moveTo(poi.latLng)
                                }
                                .padding(vertical = 8.dp),
                        ) {
                            Text(poi.name, color = Color(0xFF333333), fontSize = 14.sp, maxLines = 1)
                            if (poi.address.isNotBlank()) {
                                Text(poi.address, color = pickerHintGray, fontSize = 12.sp, maxLines = 1)
                            }
                        }
                        HorizontalDivider(thickness = 0.5.dp, color = pickerDivider)
                    }
                }
            }
            // The detail address field and the save-as-common checkbox exist only in activity
            // mode.
            if (!isMoment) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = detailAddress,
                    onValueChange = { detailAddress = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("详细地址（如楼层、门牌号）", color = pickerHintGray, fontSize = 14.sp) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = pickerOrange,
                        unfocusedBorderColor = pickerDivider,
                    ),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = saveToCommon,
                        onCheckedChange = { saveToCommon = it },
                        colors = CheckboxDefaults.colors(checkedColor = pickerOrange),
                    )
                    Text("保存为常用地点", color = Color(0xFF666666), fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The fallbacks chain: with no name and no address, the name, address and detail all
            // become 地图选点. The button is disabled when there is no selection, and the handler also
            // returns early in that case.
            Button(
                onClick = {
                    val point = selected ?: return@Button
                    val name = placeName.ifBlank { "地图选点" }
                    val address = placeAddress.ifBlank { name }
                    // The detail falls back to the address, so a picked place always has one.
                    val detail = detailAddress.trim().ifBlank { address }
                    onConfirm(point.latitude, point.longitude, name, address, detail, saveToCommon)
                },
                enabled = selected != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(containerColor = pickerOrange),
            ) {
                Text("确定", color = Color.White, fontSize = 16.sp)
            }
        }
    }
}
