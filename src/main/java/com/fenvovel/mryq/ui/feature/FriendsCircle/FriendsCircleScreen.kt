/*
 * Shows a three-tab friends-circle screen (feed, nearby, messages). The selected tab and a
 * feed-refresh flag live in the back stack entry's saved state, and one FriendViewModel is shared
 * by the feed and nearby tabs. Whether location is usable is re-checked on start or resume, on
 * provider-change broadcasts, on tab changes and after permission results. A distance filter
 * picked while location is unusable is kept in pendingDistanceFilter and applied by copy once one
 * of those checks finds location available. Losing location clears the view model's
 * location-dependent data and resets the distance to ALL.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.fenvovel.mryq.ui.components.findHostActivity
import com.fenvovel.mryq.ui.components.isLocationAvailable
import com.fenvovel.mryq.ui.components.isLocationPermissionGranted
import com.fenvovel.mryq.ui.components.isLocationServiceEnabled
import com.fenvovel.mryq.ui.components.openAppLocationSettings
import com.fenvovel.mryq.ui.feature.interest.model.FriendViewModel
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.stableStatusBarsPadding

@Composable
fun FriendsCircleScreen(
    backStackEntry: NavBackStackEntry,
    onTabChange: (String) -> Unit = {}
) {
    val savedStateHandle = backStackEntry.savedStateHandle
    // Defaults to tab 1 when the key is absent. handleTabClick writes the same key, so the flow
    // emits again and the screen recomposes on the new tab.
    val selectedTab by savedStateHandle
        .getStateFlow("friendsCircleSelectedTab", 1)
        .collectAsStateWithLifecycle()
    // One-shot flag set through the saved state. The feed tab reads it and acknowledges it through
    // onFeedRefreshHandled, which writes false back.
    val feedRefresh by savedStateHandle
        .getStateFlow("friendsCircleFeedRefresh", false)
        .collectAsStateWithLifecycle()
    val context = LocalContext.current
    val friendViewModel: FriendViewModel = viewModel()
    // rememberSaveable keeps the overlay's open state across recreation. The filter state below
    // uses plain remember, so it returns to its default after recreation.
    val showNearbyFilter = rememberSaveable { mutableStateOf(false) }
    var nearbyFilterState by remember { mutableStateOf(FriendsCircleNearbyFilterState()) }
    // Read once here; the effects, the permission callback and handleTabClick below keep it
    // current.
    var hasLocationAvailable by remember { mutableStateOf(context.isLocationAvailable()) }
    // Distance chosen while location was unavailable; applied once location becomes available.
    var pendingDistanceFilter by remember { mutableStateOf<NearbyDistanceFilter?>(null) }
    // Set only just before the permission launch, so the callback sends the user to app settings
    // only after this screen itself has asked.
    var hasRequestedLocationPermission by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // May be null. In that case the rationale check is skipped and app settings are never opened
    // from the permission callback.
    val activity = remember(context) { context.findHostActivity() }

    DisposableEffect(lifecycleOwner) {
        // Start and resume follow a return from system settings or a permission screen, so
        // availability is read again and a pending distance is applied if location now works.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_START) {
                hasLocationAvailable = context.isLocationAvailable()
                if (hasLocationAvailable) {
                    pendingDistanceFilter?.let { distance ->
                        nearbyFilterState = nearbyFilterState.copy(distance = distance)
                        pendingDistanceFilter = null
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Track changes of the location providers while the screen is shown.
    DisposableEffect(context) {
        // Location can be switched off while the screen stays visible; this keeps
        // hasLocationAvailable in step without waiting for a resume.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                hasLocationAvailable = context.isLocationAvailable()
            }
        }
        context.registerReceiver(
            receiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        )
        // runCatching swallows the exception unregisterReceiver throws if the receiver is no
        // longer registered.
        onDispose { runCatching { context.unregisterReceiver(receiver) } }
    }

    // Runs on first composition and on every change. Example: distance is a non-ALL value and the
    // user turns location off. The broadcast sets false, this effect clears view-model data and
    // resets distance to ALL, and pendingDistanceFilter is left as it was.
    LaunchedEffect(hasLocationAvailable) {
        if (!hasLocationAvailable) {
            friendViewModel.clearLocationDependentData()
            if (nearbyFilterState.distance != NearbyDistanceFilter.ALL) {
                nearbyFilterState = nearbyFilterState.copy(distance = NearbyDistanceFilter.ALL)
            }
        }
    }

    // Runs at first composition and on each tab switch, including switches written to the saved
    // state from elsewhere.
    LaunchedEffect(selectedTab) {
        hasLocationAvailable = context.isLocationAvailable()
    }

    // Branches: location usable, so the pending distance is applied; a location permission granted
    // but location still unusable, so a failure toast is shown; neither permission granted, so the
    // rationale check below runs.
    val permissionsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        hasLocationAvailable = context.isLocationAvailable()
        if (hasLocationAvailable) {
            pendingDistanceFilter?.let { distance ->
                nearbyFilterState = nearbyFilterState.copy(distance = distance)
                pendingDistanceFilter = null
            }
        } else if (fineLocationGranted || coarseLocationGranted) {
            CustomToast.failure(context, "请开启定位服务")
        } else {
            // After a denial, a false rationale for both permissions means the system will not
            // show the dialog again. App settings are then the only place to grant it.
            val shouldShowRationale =
                activity != null &&
                    (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ))
            // Permission permanently denied: send the user to the app settings.
            if (hasRequestedLocationPermission && activity != null && !shouldShowRationale) {
                context.openAppLocationSettings()
            }
        }
    }

    // Picks one path. Location is usable: apply the pending distance now. Permission granted but
    // service off: open system location settings and let the resume observer apply it. Otherwise:
    // request both permissions and let the callback handle the result.
    fun requestNearbyLocation() {
        if (context.isLocationAvailable()) {
            pendingDistanceFilter?.let { distance ->
                nearbyFilterState = nearbyFilterState.copy(distance = distance)
                pendingDistanceFilter = null
            }
        } else if (context.isLocationPermissionGranted() &&
            !context.isLocationServiceEnabled()
        ) {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } else {
            hasRequestedLocationPermission = true
            permissionsLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    // Only a non-ALL distance needs location. Example: location unusable and a distance is picked.
    // The new state is not stored, only its distance is kept as pending, and it is later copied
    // onto the existing state. Choosing ALL, or any change while location works, is stored
    // directly.
    fun handleNearbyFilterStateChanged(state: FriendsCircleNearbyFilterState) {
        if (!hasLocationAvailable &&
            state.distance != NearbyDistanceFilter.ALL
        ) {
            pendingDistanceFilter = state.distance
            requestNearbyLocation()
        } else {
            nearbyFilterState = state
        }
    }

    // The stored tab is clamped, so 5 becomes 2. The overlay check uses the raw value, so any tab
    // other than 1 hides the filter overlay.
    fun handleTabClick(tab: Int) {
        hasLocationAvailable = context.isLocationAvailable()
        savedStateHandle["friendsCircleSelectedTab"] = tab.coerceIn(0, 2)
        if (tab != 1) {
            showNearbyFilter.value = false
        }
    }

    // Only the nearby tab puts a filter button in the top tabs; the button toggles the overlay.
    val tabContent: (@Composable () -> Unit)? =
        when (selectedTab) {
            1 -> {
                {
                    FriendsCircleNearbyFilterButton(onClick = { showNearbyFilter.value = !showNearbyFilter.value })
                }
            }

            else -> null
        }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(friendsCircleBackground)
                .stableStatusBarsPadding()
    ) {
        FriendsCircleTopTabs(
            selectedTab = selectedTab,
            onTabClick = ::handleTabClick,
            tabContent = tabContent
        )

        // The feed tab blends into the screen background. The other tabs sit on a white panel with
        // rounded top corners that fills the height left below the tabs.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(
                        if (selectedTab == 0) {
                            Modifier.background(friendsCircleBackground)
                        } else {
                            Modifier
                                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                                .background(Color.White)
                        }
                    )
        ) {
            // A saved tab value outside 0..2, which only handleTabClick clamps, renders no tab
            // content.
            when (selectedTab) {
                0 -> {
                    FriendsCircleFeedTab(
                        onNavigate = onTabChange,
                        hasLocationAvailable = hasLocationAvailable,
                        onEnableLocation = ::requestNearbyLocation,
                        feedRefreshRequested = feedRefresh,
                        onFeedRefreshHandled = {
                            savedStateHandle["friendsCircleFeedRefresh"] = false
                        },
                        viewModel = friendViewModel
                    )
                }

                1 -> {
                    FriendsCircleNearbyTab(
                        onNavigate = onTabChange,
                        filterState = nearbyFilterState,
                        locationEnabled = hasLocationAvailable,
                        onEnableLocation = ::requestNearbyLocation,
                        model = friendViewModel
                    )
                }

                2 -> {
                    FriendsCircleMessageTab(
                        onTabChange = onTabChange,
                        savedStateHandle = savedStateHandle
                    )
                }
            }

            // Composed after the tab content and given zIndex 10 so it covers the nearby list. It
            // exists only on tab 1, and its visibility is driven by showNearbyFilter.
            if (selectedTab == 1) {
                FriendsCircleNearbyFilterOverlay(
                    visible = showNearbyFilter.value,
                    state = nearbyFilterState,
                    onStateChange = ::handleNearbyFilterStateChanged,
                    onDismiss = { showNearbyFilter.value = false },
                    isLocationAvailable = hasLocationAvailable,
                    onActivateLocation = ::requestNearbyLocation,
                    modifier = Modifier.fillMaxSize().zIndex(10f)
                )
            }
        }
    }
}
