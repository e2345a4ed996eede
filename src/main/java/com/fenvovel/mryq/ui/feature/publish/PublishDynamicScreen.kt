/*
 * Builds the Compose screen for publishing a moment made of text, up to nine images or one video,
 * and an optional place, and sends it as a CreateMomentRequest. PublishDynamicScreen keeps every
 * form field in remembered state. Picked images are merged into one capped list. Video selection
 * and upload go through ReleaseProgramViewModel, whose uploadState chooses the preview. A place
 * comes from the newest last-known provider fix, taken on first composition or on resume, or from
 * the result of the place picker activity. On publish, uploadSelectedImages runs first and then
 * publishDynamic. The top-level helpers after the composable do the same locating, picking and
 * submitting steps on explicit MutableState holders, using a realtime fix with a cached fallback.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fenvovel.mryq.auth.AuthStorage
import com.talsatec.silverhair.manager.AmapLocationResult
import com.talsatec.silverhair.manager.AppLocationFetcher
import com.talsatec.silverhair.manager.LocationCoordinateValidator
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox
import com.fenvovel.mryq.ui.components.CommonNavBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.utils.CustomToast
import com.talsatec.silverhair.init.DeferredAppInitializer
import kotlinx.coroutines.CoroutineScope
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import com.fenvovel.mryq.ui.feature.activity.AmapPlacePickerActivity
import com.fenvovel.mryq.api.content.CreateMomentRequest
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.components.normalizeFeedAuthor

/**
 * Image cap for a moment. The picking, merging and grid code below uses the literal 9, which has
 * the same value, rather than this constant.
 */
private const val MaxMomentImages = 9
/**
 * Length cap for the moment text. generateShareReview cuts AI copy to this length, and the text
 * field and counter use the literal 100, which has the same value.
 */
private const val MomentContentMaxLength = 100

// Uses the given coordinates when acceptable, otherwise a realtime fix, then the last
// stored coordinates, and finally the stored fallback coordinates.
internal suspend fun resolveMomentPublishLocation(
    context: android.content.Context,
    latitude: Double?,
    longitude: Double?,
): MomentPublishLocation {
    // Picks coordinates in priority order. Example: (30.5, 114.3), if the validator accepts it, is
    // returned as is and nothing else runs. If it is rejected or either value is null, a realtime
    // fix is tried, then the last stored pair, then AuthStorage.resolveLatLngDoubles.
    val pair =
        when {
            // Both values must be non-null. A lone latitude without a longitude, or the reverse,
            // is discarded and the fallback chain runs.
            latitude != null && longitude != null &&
                LocationCoordinateValidator.isAcceptableForUpload(latitude, longitude) ->
                latitude to longitude
            else -> {
                // A realtime result is used as returned, without going through
                // LocationCoordinateValidator. Only the stored last pair is validated before it is
                // used.
                AppLocationFetcher.locateRealtime(
                    context,
                    "publish-moment-coords",
                    false,
                    3,
                    15000L,
                )?.let { it.lat to it.lng }
                    ?: AuthStorage.getLastLatLng()
                        ?.let { (lat, lng) -> if (LocationCoordinateValidator.isAcceptableForUpload(lat, lng)) lat to lng else null }
                    ?: AuthStorage.resolveLatLngDoubles()
            }
        }
    // Splits the chosen pair into the result type. At this point the elvis chain has always
    // produced a pair.
    return MomentPublishLocation(lat = pair.first, lng = pair.second)
}

/**
 * takePersistableUriPermission throws SecurityException when the URI carries no persistable grant,
 * which is common for GetContent results. Swallowing that exception lets the image still be added
 * to the selection.
 */
private fun grantReadUriPermission(context: Context, uri: Uri) {
    try {
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    } catch (_: Exception) {
    }
}

/**
 * Appends picked URIs in order until the list reaches max. Example: 7 current, 4 picked, max 9
 * gives the first 2 picked appended and the other 2 dropped. Only appended URIs get the permission
 * call. Duplicates are not filtered out.
 */
private fun mergePickedImages(
    context: Context,
    current: List<Uri>,
    picked: List<Uri>,
    max: Int,
): List<Uri> {
    // Returns the caller's own list instance when nothing was picked, so state holding it is set
    // to an equal value.
    if (picked.isEmpty()) return current
    val merged = current.toMutableList()
    picked.forEach { u ->
        if (merged.size < max) {
            grantReadUriPermission(context, u)
            merged.add(u)
        }
    }
    return merged
}

/**
 * Draws the whole form and owns its state. Location, image, video and publish flows are local
 * functions and launchers that share the remembered variables declared below. Because `by`
 * delegates read live state, callbacks registered once still see current values.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PublishDynamicScreen(
    onBack: () -> Unit = {},
    onPublished: (FeedItemData) -> Unit = {},
    prefillImageUris: List<Uri> = emptyList(),
    prefillVideoUri: Uri? = null
) {
    val context = LocalContext.current
    // This scope is tied to the composition. Location, AI-copy and publish coroutines are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Bottom inset added under the action buttons so that they clear the navigation bar.
    val navigationBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // One repository per composition, shared by AI copy generation and publishing.
    val contentRepository = remember { ContentRemoteRepository() }

    // Decides both which preview is drawn and which payload is sent. The media-type sheet clears
    // the other kind of media when it switches this value.
    var selectedMediaType by remember { mutableStateOf(MomentMediaType.Image) }
    var content by remember { mutableStateOf("") }
    var isGeneratingCopy by remember { mutableStateOf(false) }
    // Becomes true only when generated copy is applied and is never reset in this screen, so later
    // manual edits still publish with aiGenerated = true.
    var isAiContent by remember { mutableStateOf(false) }
    var locationName by remember { mutableStateOf("") }
    var locationAddress by remember { mutableStateOf("") }
    var latitude by remember { mutableStateOf<Double?>(null) }
    var longitude by remember { mutableStateOf<Double?>(null) }
    // While true, the location row shows a spinner and its click is disabled. The resume observer
    // also skips starting a locate.
    var isLocating by remember { mutableStateOf(false) }
    // Set while the permission dialog is open and cleared in the result callback. Nothing in the
    // shown screen reads it.
    var pendingAutoLocate by remember { mutableStateOf(false) }
    // Set when an auto-locate starts. It keeps the launch effect and the resume observer from
    // starting a second one.
    var autoLocateTriggered by remember { mutableStateOf(false) }

    // Handles the place picker result. isLocating is cleared on every return, including cancel and
    // missing data.
    val mapPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isLocating = false
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val data = result.data ?: return@rememberLauncherForActivityResult
        // NaN is the marker for an absent extra. Coordinates are only replaced when both extras
        // are present, so a result without coordinates keeps the earlier latitude and longitude.
        val pickedLatitude = data.getDoubleExtra("amap_picker_latitude", Double.NaN)
        val pickedLongitude = data.getDoubleExtra("amap_picker_longitude", Double.NaN)
        val pickedName = data.getStringExtra("amap_picker_name") ?: ""
        val pickedAddress = data.getStringExtra("amap_picker_address") ?: ""
        if (!pickedLatitude.isNaN() && !pickedLongitude.isNaN()) {
            latitude = pickedLatitude
            longitude = pickedLongitude
        }
        // On an OK result, name and address are always overwritten, even with empty strings, which
        // can blank out an earlier auto-located label.
        locationName = pickedName
        locationAddress = pickedAddress
    }

    // Either fine or coarse permission counts as granted.
    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // The lint suppression covers getLastKnownLocation. Every caller checks hasLocationPermission
    // or a granted permission result before calling this.
    @SuppressLint("MissingPermission")
    fun startAutoLocate() {
        // Set synchronously, before the coroutine starts, so that the effect and the observer see
        // it at once and do not start another locate.
        autoLocateTriggered = true
        isLocating = true
        scope.launch {
            // Most recent last-known fix from any enabled provider
            val location = withContext(Dispatchers.IO) {
                // runCatching turns a SecurityException or a missing service into null, which ends
                // as "no fix" and leaves the coordinates untouched.
                runCatching {
                    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // Only cached fixes of enabled providers are read; no fresh fix is requested.
                    // The fix with the greatest time wins. Example: gps from 10 minutes ago
                    // against network from 1 minute ago picks network.
                    manager.getProviders(true)
                        .mapNotNull { manager.getLastKnownLocation(it) }
                        .maxByOrNull { it.time }
                }.getOrNull()
            }
            if (location != null) {
                latitude = location.latitude
                longitude = location.longitude
                // The placeholder name is written only when no name exists, so a name chosen in
                // the picker survives a later auto-locate.
                if (locationName.isBlank()) {
                    locationName = "当前位置"
                }
            }
            isLocating = false
        }
    }

    // Any granted entry starts locating. When everything is denied, autoLocateTriggered stays
    // false, so if permission is granted later in settings, the next resume starts locating.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        pendingAutoLocate = false
        if (result.values.any { it }) {
            startAutoLocate()
        } else {
            isLocating = false
        }
    }

    // Does nothing once any place text exists, so a user's choice is never overwritten by
    // auto-location.
    fun requestPermissionOrAutoLocate() {
        if (locationName.isNotBlank() || locationAddress.isNotBlank()) return
        if (hasLocationPermission()) {
            startAutoLocate()
        } else {
            pendingAutoLocate = true
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    // Runs once each time the screen enters composition and starts the first auto-locate or the
    // permission request.
    LaunchedEffect(Unit) {
        if (autoLocateTriggered) return@LaunchedEffect
        if (locationName.isBlank() && locationAddress.isBlank()) {
            requestPermissionOrAutoLocate()
        }
    }

    // Re-registers when the lifecycle owner changes. A lifecycle that is already resumed delivers
    // ON_RESUME to a newly added observer, so this also fires on first display.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // All five conditions must hold, so returning from settings with permission newly
            // granted locates once. Returning while a place is set, or after a locate has already
            // started, does nothing.
            if (!autoLocateTriggered && !isLocating && locationName.isBlank() && locationAddress.isBlank() &&
                hasLocationPermission()
            ) {
                startAutoLocate()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops resume callbacks from writing to state of a screen that has
        // been disposed.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    var selectedImageUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Picker callbacks and launchImagePicker read the list through this holder, so a result that
    // arrives after recompositions merges into the newest selection.
    val latestSelectedImageUris = rememberUpdatedState(selectedImageUris)
    // The multi-photo picker needs a capacity of at least 2
    val maxSelectable = (9 - selectedImageUris.size).coerceIn(0, 9).coerceAtLeast(2)

    // Every launcher ends here. It switches the form to image mode and merges with the cap of 9,
    // so single-item results need no trimming of their own.
    fun applyPickedImages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        selectedMediaType = MomentMediaType.Image
        selectedImageUris = mergePickedImages(context, latestSelectedImageUris.value, uris, 9)
    }

    // GetMultipleContents has no item limit, so the callback trims the result. Example: 6 selected
    // and 5 returned keeps the first 3.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        // GetMultipleContents 会回到这里，追加到已选列表并上限控制
        val remaining = (9 - latestSelectedImageUris.value.size).coerceAtLeast(0)
        // A result that arrives when the list is already full is dropped whole.
        if (remaining <= 0) return@rememberLauncherForActivityResult
        applyPickedImages(uris.take(remaining))
    }

    val multiPhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxSelectable)
    ) { uris ->
        val remaining = (9 - latestSelectedImageUris.value.size).coerceAtLeast(0)
        if (remaining <= 0) return@rememberLauncherForActivityResult
        applyPickedImages(uris.take(remaining))
    }

    // Single-item results are capped only by mergePickedImages. They are launched only when
    // exactly one slot remains.
    val singlePhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            applyPickedImages(listOf(uri))
        }
    }

    val singleImagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            applyPickedImages(listOf(uri))
        }
    }

    // Chooses among the four launchers. Example: 8 selected gives remaining 1, so a single-item
    // picker opens. 3 selected opens the multi picker, or GetMultipleContents when the system
    // photo picker is unavailable.
    fun launchImagePicker() {
        val remaining = (9 - latestSelectedImageUris.value.size).coerceAtLeast(0)
        if (remaining <= 0) return
        // The system photo picker is used whenever the device reports it as available. Otherwise
        // the generic content contracts with an image MIME type are used.
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
            val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            if (remaining == 1) {
                singlePhotoPickerLauncher.launch(request)
            } else {
                multiPhotoPickerLauncher.launch(request)
            }
        } else {
            if (remaining == 1) {
                singleImagePickerLauncher.launch("image/*")
            } else {
                imagePickerLauncher.launch("image/*")
            }
        }
    }

    // Opens the place picker without extras. Its result arrives in mapPickerLauncher.
    fun openMapPicker() {
        mapPickerLauncher.launch(Intent(context, AmapPlacePickerActivity::class.java))
    }

    // Scoped to the current ViewModelStoreOwner, so the video and upload state outlive
    // recompositions of this screen.
    val videoViewModel: ReleaseProgramViewModel = viewModel()
    // uploadState drives the video preview branch. videoUrl is the value that publishing requires
    // and sends.
    val uploadState by videoViewModel.uploadState.collectAsState()
    val videoUrl by videoViewModel.videoUrl.collectAsState()
    val videoUri by videoViewModel.videoUri.collectAsState()

    // Hands the picked video to the view model. Cancelling the picker returns null and leaves the
    // current state alone.
    val videoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            videoViewModel.onVideoSelected(uri, context)
        }
    }

    // Disables both bottom buttons and swaps the publish label for a spinner.
    var isPublishing by remember { mutableStateOf(false) }
    var showMediaTypeSheet by remember { mutableStateOf(false) }
    // The sheet opens fully expanded, with no half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Re-runs whenever either prefill changes. A prefilled video wins: it clears images and
    // restarts the upload state. Prefilled images are merged into any current selection, up to 9.
    LaunchedEffect(prefillImageUris, prefillVideoUri) {
        if (prefillVideoUri != null) {
            selectedMediaType = MomentMediaType.Video
            selectedImageUris = emptyList()
            videoViewModel.resetUpload()
            videoViewModel.onVideoSelected(prefillVideoUri, context)
        } else if (prefillImageUris.isNotEmpty()) {
            selectedMediaType = MomentMediaType.Image
            selectedImageUris = mergePickedImages(context, selectedImageUris, prefillImageUris, 9)
        }
    }

    // The scrolling form takes the remaining height through weight(1f), so the bottom button row
    // always stays visible.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding()
    ) {
        CommonNavBar(title = "发布动态", onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            // Shared look for the empty preview box, the add tile and the image cells.
            val previewBackground = Color(0xFFF5F5F5)
            val previewHint = Color(0xFFCCCCCC)
            val previewRoundedCorner = RoundedCornerShape(12.dp)
            val previewHeight = 200.dp
            // In image mode with no images, the empty box opens the media-type sheet instead of a
            // picker.
            if (selectedMediaType == MomentMediaType.Image) {
                if (selectedImageUris.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(previewHeight)
                            .background(previewBackground, previewRoundedCorner)
                            .clickable { showMediaTypeSheet = true },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("+", color = previewHint, fontSize = 42.sp, fontWeight = FontWeight.Light)
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("图片/视频", color = previewHint, fontSize = 12.sp)
                        }
                    }
                } else {
                    // Lays the images out in rows of three, adding a trailing "+" tile while fewer
                    // than 9 are selected.
                    val spacing = 8.dp
                    val showAddTile = selectedImageUris.size < 9
                    // Ceiling division over images plus the add tile. Example: 4 images and the
                    // tile make 5 cells, and (5 + 2) / 3 = 2 rows. 9 images with no tile give (9 +
                    // 0 + 2) / 3 = 3 rows.
                    val rowCount = (selectedImageUris.size + (if (showAddTile) 1 else 0) + 2) / 3
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing)) {
                        for (rowIndex in 0 until rowCount) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing)) {
                                for (column in 0 until 3) {
                                    // Maps a row and column to a position in the list, in
                                    // row-major order.
                                    val index = rowIndex * 3 + column
                                    if (index < selectedImageUris.size) {
                                        val uri = selectedImageUris[index]
                                        Box(modifier = Modifier.weight(1f).aspectRatio(1f).clip(previewRoundedCorner)) {
                                            AsyncImage(
                                                model = uri,
                                                contentDescription = null,
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop
                                            )
                                            Box(
                                                modifier = Modifier
                                                    .align(Alignment.TopEnd)
                                                    .padding(4.dp)
                                                    .size(20.dp)
                                                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                                                    .clickable {
                                                        // Removes by the index captured when the cell was
                                                        // composed. Recomposition after each removal
                                                        // rebuilds the grid with fresh indices.
                                                        selectedImageUris = selectedImageUris.filterIndexed { i, _ -> i != index }
                                                    },
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Icon(
                                                    imageVector = Icons.Default.Close,
                                                    contentDescription = "删除",
                                                    modifier = Modifier.size(12.dp),
                                                    tint = Color.White
                                                )
                                            }
                                        }
                                    } else if (index == selectedImageUris.size && showAddTile) {
                                        // The add tile sits right after the last image and opens
                                        // the picker directly, without the sheet.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .aspectRatio(1f)
                                                .clip(previewRoundedCorner)
                                                .background(previewBackground)
                                                .clickable { launchImagePicker() },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text("+", color = previewHint, fontSize = 42.sp, fontWeight = FontWeight.Light)
                                        }
                                    } else {
                                        // Empty cells keep a weighted, square slot so that a
                                        // partial last row lines up with full rows.
                                        Spacer(modifier = Modifier.weight(1f).aspectRatio(1f))
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // While the token is being fetched or the upload is running, onClick is null, so
                // the sheet cannot be opened and media cannot be changed mid-upload. Idle shows
                // the same empty box as image mode. Unmatched states draw nothing.
                when (val state = uploadState) {
                    is VideoUploadState.Idle -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(previewHeight)
                                .background(previewBackground, previewRoundedCorner)
                                .clickable { showMediaTypeSheet = true },
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("+", color = previewHint, fontSize = 42.sp, fontWeight = FontWeight.Light)
                                Spacer(modifier = Modifier.height(8.dp))
                                Text("图片/视频", color = previewHint, fontSize = 12.sp)
                            }
                        }
                    }

                    is VideoUploadState.Selected -> VideoPreviewWithCover(
                        uri = videoUri,
                        thumbnail = state.thumbnail,
                        fileName = state.fileName,
                        fileSize = state.size,
                        onClick = { showMediaTypeSheet = true }
                    )

                    is VideoUploadState.GettingToken -> VideoPreviewWithCover(
                        uri = videoUri,
                        thumbnail = state.thumbnail,
                        fileName = null,
                        fileSize = null,
                        onClick = null,
                        isUploading = true,
                        statusText = "正在获取上传凭证..."
                    )

                    is VideoUploadState.Uploading -> VideoPreviewWithCover(
                        uri = videoUri,
                        thumbnail = state.thumbnail,
                        fileName = null,
                        fileSize = null,
                        onClick = null,
                        isUploading = true,
                        progress = state.progress,
                        statusText = "上传中..."
                    )

                    is VideoUploadState.Success -> VideoPreviewWithCover(
                        uri = videoUri,
                        thumbnail = state.thumbnail,
                        fileName = null,
                        fileSize = null,
                        onClick = { showMediaTypeSheet = true },
                        isSuccess = true
                    )

                    is VideoUploadState.Error -> VideoPreviewWithCover(
                        uri = videoUri,
                        thumbnail = state.thumbnail,
                        fileName = null,
                        fileSize = null,
                        onClick = { showMediaTypeSheet = true },
                        isError = true,
                        errorMessage = state.message
                    )

                    else -> Unit
                }
            }
            // Fixed gap between the media preview and the text area.
            Spacer(modifier = Modifier.height(16.dp))

            // The AI copy action exists only in image mode with at least one image, because it
            // generates from uploaded image URLs.
            if (selectedMediaType == MomentMediaType.Image && selectedImageUris.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    Text(
                        text = if (isGeneratingCopy) "生成中..." else "✨AI 生成分享文案",
                        color = Color(0xFFFF7E00),
                        fontSize = 14.sp,
                        modifier = Modifier.clickable(enabled = !isGeneratingCopy) {
                            // Each press uploads the selected images again. The URLs are not kept,
                            // so publishing later uploads them once more.
                            if (selectedImageUris.isEmpty()) return@clickable
                            scope.launch {
                                isGeneratingCopy = true
                                // An upload failure becomes an empty list. The flow then ends
                                // quietly, with no message.
                                val images = runCatching {
                                    uploadSelectedImages(context, contentRepository, selectedImageUris)
                                }.getOrDefault(emptyList())
                                if (images.isEmpty()) {
                                    isGeneratingCopy = false
                                    return@launch
                                }
                                // On success, the generated copy replaces the typed text and marks
                                // it as AI content. On failure, the text is left as it was, with
                                // no message.
                                contentRepository.generateShareReview(images, "dynamic").onSuccess {
                                    content = it
                                    isAiContent = true
                                }
                                // Reached after both outcomes, so the button is re-enabled whether
                                // generation succeeded or failed.
                                isGeneratingCopy = false
                            }
                        }
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .border(1.dp, Color(0xFFE8E8E8), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // An edit that would make the text longer than 100 characters is rejected whole,
                // not cut. Example: with 95 characters, pasting 10 more leaves the text unchanged.
                BasicTextField(
                    value = content,
                    onValueChange = {
                        if (it.length <= 100) {
                            content = it
                        }
                    },
                    textStyle = TextStyle(color = Color(0xFF333333), fontSize = 16.sp, lineHeight = 22.sp),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = 18.dp),
                    decorationBox = { innerTextField ->
                        BasicTextFieldDecorationBox(
                            showPlaceholder = content.isEmpty(),
                            placeholder = { Text("这里发生了什么...", color = Color(0xFFCCCCCC), fontSize = 16.sp) },
                            innerTextField = innerTextField,
                            contentAlignment = Alignment.TopStart,
                            fillMaxSize = true
                        )
                    }
                )
                // Counts UTF-16 characters of the untrimmed text, the same measure the 100 limit
                // uses.
                Text(
                    text = "${content.length}/100",
                    color = Color(0xFFBBBBBB),
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.BottomEnd)
                )
            }
            // This notice is shown at all times, not only after AI copy has been applied.
            Text(
                text = "内容由AI生成，可能有误，请核实",
                color = Color(0xFFCCCCCC),
                fontSize = 11.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Builds the place label. While locating, a loading text is shown. A blank name, or a
            // placeholder name that has a non-blank address, shows the address. Otherwise both are
            // joined when they differ. Example: name "A" with address "B" gives "A B". Name "当前位置"
            // with an empty address stays "当前位置".
            var locationText = locationName.trim()
            val addressText = locationAddress.trim()
            if (isLocating) {
                locationText = "正在获取定位..."
            } else if (locationText.isBlank() ||
                ((locationText == "已选位置" || locationText == "当前位置") && addressText.isNotBlank())
            ) {
                locationText = addressText
            } else if (addressText.isNotBlank() && locationText != addressText) {
                locationText = "$locationText $addressText"
            }
            // The whole row opens the place picker, except while locating.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isLocating) { openMapPicker() },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(R.drawable.location1),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFFFFB300)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("所在位置", color = Color(0xFF333333), fontSize = 15.sp)
                    Text(
                        text = if (locationText.isNotBlank()) " $locationText" else " 点击选择位置",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF999999),
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // The spinner replaces the picker icon during locating, so the icon's own click,
                // which has no locating guard, cannot be reached then.
                if (isLocating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color(0xFFFFB300),
                        strokeWidth = 2.dp
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .clickable { openMapPicker() },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.dh),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFFFF7E00)
                        )
                    }
                }
            }
        }

        // The bottom padding adds the navigation bar inset to the fixed 20dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .padding(bottom = 20.dp + navigationBottomPadding),
            horizontalArrangement = Arrangement.Center
        ) {
            // Cancel is disabled during publishing, so leaving cannot interrupt a request started
            // from this screen through onBack.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .background(Color.White, RoundedCornerShape(topStart = 22.dp, bottomStart = 22.dp))
                    .border(1.dp, Color(0xFFFFB300), RoundedCornerShape(topStart = 22.dp, bottomStart = 22.dp))
                    .clickable(enabled = !isPublishing) { onBack() },
                contentAlignment = Alignment.Center
            ) {
                Text("取消", color = Color(0xFFFFB300), fontSize = 16.sp)
            }
            // A tap that fails the checks below returns quietly, except when a picked video has no
            // URL yet, which shows a warning.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .background(
                        Brush.horizontalGradient(listOf(Color(0xFFFFB300), Color(0xFFFF7E00))),
                        RoundedCornerShape(topEnd = 22.dp, bottomEnd = 22.dp)
                    )
                    .clickable(enabled = !isPublishing) {
                        // The trimmed text is what gets sent. The emptiness check also uses it, so
                        // whitespace-only text counts as empty.
                        val text = content.trim()
                        // Publishing needs text, at least one image, or a non-blank video URL. A
                        // picked video must finish uploading before it can be published.
                        if (text.isBlank() && selectedImageUris.isEmpty() && videoUrl.isNullOrBlank()) return@clickable
                        // A video that is picked but not yet uploaded has videoUri set and
                        // videoUrl blank. That case is stopped with a warning before any coroutine
                        // starts.
                        if (selectedMediaType == MomentMediaType.Video && videoUri != null && videoUrl.isNullOrBlank()) {
                            CustomToast.warning(context, "请先上传视频")
                            return@clickable
                        }
                        // isPublishing is set inside the coroutine, so the buttons are disabled
                        // from the next recomposition onward.
                        scope.launch {
                            isPublishing = true
                            // Only image mode uploads images. Video mode sends an empty list,
                            // which publishDynamic turns into null imageUrls.
                            val images = if (selectedMediaType == MomentMediaType.Image) {
                                runCatching {
                                    uploadSelectedImages(context, contentRepository, selectedImageUris)
                                }.getOrElse {
                                    // An image upload failure shows a toast, clears the publishing
                                    // flag and ends without sending anything.
                                    CustomToast.failure(context, "图片上传失败，请稍后重试")
                                    isPublishing = false
                                    return@launch
                                }
                            } else {
                                emptyList()
                            }
                            // Sends the form state as it is. The place fields are not passed
                            // through resolveMomentPublishLocation, so latitude and longitude may
                            // be null here.
                            contentRepository.publishDynamic(
                                content = text,
                                images = images,
                                videoUrl = if (selectedMediaType == MomentMediaType.Video) videoUrl else null,
                                latitude = latitude,
                                longitude = longitude,
                                locationName = locationName,
                                locationAddress = locationAddress,
                                aiGenerated = isAiContent
                            ).onSuccess { onPublished(it) }
                                .onFailure { CustomToast.failure(context, it.message ?: "网络错误，请稍后重试") }
                            // Runs after both success and failure. onPublished is called before
                            // the flag is cleared.
                            isPublishing = false
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                if (isPublishing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("发布", color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }

    // The sheet is composed only while the flag is set. Dismissing it by drag or tap clears the
    // flag.
    if (showMediaTypeSheet) {
        // A transparent scrim keeps the form behind the sheet fully visible.
        ModalBottomSheet(
            onDismissRequest = { showMediaTypeSheet = false },
            sheetState = sheetState,
            containerColor = Color.White,
            scrimColor = Color.Transparent
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Text(
                    text = "选择上传类型",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable {
                            // Choosing images discards any video upload state before opening the
                            // picker. If the picker is cancelled, the form stays in image mode.
                            selectedMediaType = MomentMediaType.Image
                            videoViewModel.resetUpload()
                            showMediaTypeSheet = false
                            launchImagePicker()
                        },
                    color = Color(0xFFF7F8FA)
                ) {
                    Text("图片", modifier = Modifier.padding(16.dp), color = Color(0xFF333333), fontSize = 15.sp)
                }
                Spacer(modifier = Modifier.height(10.dp))
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable {
                            // Choosing video drops all selected images at once, even if the video
                            // picker is later cancelled.
                            selectedMediaType = MomentMediaType.Video
                            selectedImageUris = emptyList()
                            showMediaTypeSheet = false
                            videoPickerLauncher.launch("video/*")
                        },
                    color = Color(0xFFF7F8FA)
                ) {
                    Text("视频", modifier = Modifier.padding(16.dp), color = Color(0xFF333333), fontSize = 15.sp)
                }
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

// Publish-screen helpers: reading the Compose state values, plus the logic that
// locates the user and fills in the location fields. These state writers are
// declared with the rest of the screen and are used here:
//   private fun writeLocationName(state: MutableState<String>, s: String)
//   private fun writeLocationAddress(state: MutableState<String>, s: String)
//   private fun writeLatitude(state: MutableState<Double>, d: Double)
//   private fun writeLongitude(state: MutableState<Double>, d: Double)
private fun readMediaType(state: MutableState<MomentMediaType>): MomentMediaType {
    return state.value
}

/**
 * Copies a location result into the four holders. When both name and address come back empty, they
 * are filled from the region fields instead.
 */
private fun applyLocatedAddress(
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
    result: AmapLocationResult
) {
    writeLatitude(latitude, result.lat)
    writeLongitude(longitude, result.lng)
    writeLocationName(locationName, result.name.orEmpty())
    writeLocationAddress(locationAddress, result.address.orEmpty())
    // The writes above set state.value directly, so this check sees the values that were just
    // written.
    if (locationName.value.isNotBlank() || locationAddress.value.isNotBlank()) return
    // Joins the non-null, non-blank region parts without a separator. Example: province "P", city
    // "C" and a null district give "PC".
    val regionFallback = listOfNotNull(result.province, result.city, result.district).filter { it.isNotBlank() }.joinToString("")
    if (regionFallback.isNotBlank()) {
        // Picks the most specific region part that is non-null, so an empty but non-null district
        // is still taken as the name.
        writeLocationName(locationName, result.district ?: result.city ?: result.province.orEmpty())
        writeLocationAddress(locationAddress, regionFallback)
    } else {
        // With no region data at all, both fields get the same placeholder label, so the screen
        // always shows some place text.
        writeLocationName(locationName, "当前位置")
        writeLocationAddress(locationAddress, "当前位置")
    }
}

/**
 * Gets a realtime result, or rebuilds one from stored values. Returns null only when no realtime
 * fix exists and the stored pair is missing or rejected.
 */
private suspend fun resolveLocatedAddress(context: Context): AmapLocationResult? {
    val appCtx = context.applicationContext
    // Initialisation runs before locating. It is also called by the permission helpers before they
    // reach this point.
    DeferredAppInitializer.init(appCtx)
    val result = AppLocationFetcher.locateRealtime(appCtx, "publish-moment-auto", true, 3, 15_000L)
    if (result != null) {
        // Saves the new fix, so later cached fallbacks here and in resolveMomentPublishLocation
        // can use it.
        AuthStorage.saveLastLatLng(result.lat, result.lng, result.province, result.city)
        return result
    }
    // Fallback: any previously cached lat/lng
    val cached = AuthStorage.getLastLatLng() ?: return null
    val (cachedLat, cachedLng) = cached
    // A stored pair that fails validation is treated as having no location at all.
    if (!LocationCoordinateValidator.isAcceptableForUpload(cachedLat, cachedLng)) return null
    // Example: stored province "P" and city "C" give name "PC" and address "C". With neither
    // stored, both become the placeholder label.
    val regionFallback = listOfNotNull(AuthStorage.getLastProvince(), AuthStorage.getLastCity())
        .filter { it.isNotBlank() }.joinToString("")
    // The rebuilt result has no district, so applyLocatedAddress falls back to city or province
    // when it needs a name.
    return AmapLocationResult(
        lat = cachedLat, lng = cachedLng,
        province = AuthStorage.getLastProvince(),
        city = AuthStorage.getLastCity(),
        name = regionFallback.ifBlank { "当前位置" },
        address = AuthStorage.getLastCity()?.ifBlank { "当前位置" } ?: "当前位置",
    )
}

/**
 * Starts one locate run on the given scope. Callers pass their auto-located flag as
 * isResolvingAddress, so that flag is set at once and is not reset here.
 */
private fun startLocate(
    scope: CoroutineScope,
    isLocating: MutableState<Boolean>,
    isResolvingAddress: MutableState<Boolean>,
    context: Context,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
) {
    // Returns early when a run is already marked in progress. The flag itself is set inside the
    // coroutine, after launch.
    if (isLocating.value) return
    isResolvingAddress.value = true
    scope.launch {
        isLocating.value = true
        // The try block wraps the whole run, so failure or cancellation still reaches the finally
        // block.
        try {
            val result = resolveLocatedAddress(context)
            if (result != null) {
                applyLocatedAddress(latitude, longitude, locationName, locationAddress, result)
            } else {
                // Shown only when neither a realtime fix nor a valid stored pair was found.
                CustomToast.failure(context, "暂时无法获取定位，请检查定位服务是否开启后重试")
            }
        } finally {
            // Cleared after success, failure or cancellation, so the location UI never stays stuck
            // in the loading state.
            isLocating.value = false
        }
    }
}

/**
 * The helper form of the permission-or-locate step. The province holder is passed on to
 * startLocate as the location name. Without permission, it starts the system dialog, and
 * onLocationPermissionResult continues from there.
 */
private fun requestPermissionOrAutoLocate(
    context: Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    province: MutableState<String>,
    address: MutableState<String>,
    permissionRequesting: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    locating: MutableState<Boolean>,
    autoLocated: MutableState<Boolean>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
) {
    // Any existing place text stops auto-location, so a place the user chose is kept.
    if (provinceName(province).isNotBlank() || addressText(address).isNotBlank()) return
    val hasPermission = AppLocationFetcher.hasLocationPermission(context)
    if (!hasPermission) {
        // Marked before the dialog opens, and onLocationPermissionResult clears it on both
        // outcomes.
        setPermissionRequesting(permissionRequesting, true)
        launcher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        )
        return
    }
    // With permission already held, locating starts at once, with no dialog.
    DeferredAppInitializer.init(context.applicationContext)
    startLocate(scope, locating, autoLocated, context, latitude, longitude, province, address)
}

private fun openMapPicker(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    context: Context,
) {
    // Unlike the screen's own openMapPicker, this one passes a UI-mode extra to the picker
    // activity.
    launcher.launch(
        Intent(context, AmapPlacePickerActivity::class.java).apply {
            putExtra("amap_picker_ui_mode", "moment")
        }
    )
}

// Starts auto-location on resume when no place is set yet and permission is already granted.
private fun DisposableEffectScope.observeLocationOnResume(
    owner: LifecycleOwner,
    context: Context,
    province: MutableState<String>,
    address: MutableState<String>,
    locating: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    autoLocated: MutableState<Boolean>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    ): DisposableEffectResult {
    // Unlike the composable's observer, this one does not check the auto-located flag. Every
    // resume with blank place text and no run in progress starts a new locate.
    val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
        if (event != androidx.lifecycle.Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
        if (provinceName(province).isNotBlank() || addressText(address).isNotBlank()) return@LifecycleEventObserver
        if (isLocating(locating)) return@LifecycleEventObserver
        // A missing permission is skipped quietly on resume and no dialog is shown. The dialog is
        // left to requestPermissionOrAutoLocate.
        if (!AppLocationFetcher.hasLocationPermission(context)) return@LifecycleEventObserver
        startLocate(scope, locating, autoLocated, context, latitude, longitude, province, address)
    }
    owner.lifecycle.addObserver(observer)
    // Returning onDispose from this DisposableEffectScope extension lets a DisposableEffect body
    // use the call as its result.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Receives the result of the multiple-permission request. It counts as granted when either
 * location permission was granted.
 */
private fun onLocationPermissionResult(
    context: Context,
    permissionRequesting: MutableState<Boolean>,
    autoLocated: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    locating: MutableState<Boolean>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    province: MutableState<String>,
    address: MutableState<String>,
    result: Map<String, Boolean>,
    ) {
    // A key missing from the result map counts as not granted, because it is compared with true.
    val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (!granted) {
        setPermissionRequesting(permissionRequesting, false)
        // A denial resets the auto-located flag to false.
        setAutoLocated(autoLocated, false)
        CustomToast.failure(context, "需要定位权限才能自动定位")
        return
    }
    // Once permission is granted, the flow goes on as if permission had been held from the start.
    setPermissionRequesting(permissionRequesting, false)
    DeferredAppInitializer.init(context.applicationContext)
    startLocate(scope, locating, autoLocated, context, latitude, longitude, province, address)
}
private fun pickedImagesOf(state: MutableState<List<Uri>>): List<Uri> = state.value

/**
 * Merges results into pickedImages, reading the current list from a separate State. Unlike the
 * composable's version, it ignores results unless the form is already in image mode, and it warns
 * when the cap is already reached.
 */
private fun applyPickedImages(
    current: androidx.compose.runtime.State<List<Uri>>,
    context: Context,
    mediaType: MutableState<MomentMediaType>,
    pickedImages: MutableState<List<Uri>>,
    picked: List<Uri>,
    ) {
    if (selectedMediaType(mediaType) != MomentMediaType.Image || picked.isEmpty()) return
    val maxImages = 9
    // Full at 9 or more images. Nothing is merged and a warning is shown.
    if (current.value.size >= maxImages) {
        CustomToast.warning(context, "最多选择${maxImages}张图片")
        return
    }
    // A partial overflow is trimmed silently by mergePickedImages. Example: 8 current and 3 picked
    // keeps only the first picked image.
    setPickedImages(pickedImages, mergePickedImages(context, current.value, picked, maxImages))
}

/**
 * Chooses among four launchers by the number of remaining slots and the OS version, rather than by
 * photo-picker availability. Example: 8 selected on API 33 opens the single visual-media picker.
 */
private fun launchImagePicker(
    current: androidx.compose.runtime.State<List<Uri>>,
    context: Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    fallbackLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    pickMultipleVisualLauncher: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    pickMultipleFallbackLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<Uri>>,
    ) {
    val maxImages = 9
    // No coercion here: a list above 9 gives a negative remainder, which the check below treats as
    // full.
    val remaining = maxImages - current.value.size
    if (remaining <= 0) {
        CustomToast.warning(context, "最多选择${maxImages}张图片")
        return
    }
    if (remaining == 1) {
        // API 33 is the first level used for the visual-media contracts here. Lower levels use the
        // content contracts with an image MIME type.
        if (Build.VERSION.SDK_INT >= 33) {
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } else {
            fallbackLauncher.launch("image/*")
        }
    } else {
        if (Build.VERSION.SDK_INT >= 33) {
            pickMultipleVisualLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } else {
            pickMultipleFallbackLauncher.launch("image/*")
        }
    }
}
private fun isPublishing(state: MutableState<Boolean>): Boolean = state.value

private fun setPublishing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isUploading(state: MutableState<Boolean>): Boolean = state.value

private fun setUploading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Guards against re-entry and launches a request that carries only the place. The flag is set
 * before launch, so a second call made at once returns early.
 */
private fun submitDynamic(
    scope: kotlinx.coroutines.CoroutineScope,
    submitting: MutableState<Boolean>,
    context: Context,
    repository: ContentRemoteRepository,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    address: MutableState<String>,
    ) {
    if (isSubmitting(submitting)) return
    setSubmitting(submitting, true)
    scope.launch {
        // sendDynamic clears the submitting flag in its finally block.
        sendDynamic(context, repository, latitude, longitude, address, submitting)
    }
}

/**
 * Checks the form and launches the media publish. contentInput holds the uploaded video URL, and
 * the flag is set before launch to block a second submission.
 */
private fun submitDynamicWithMedia(
    scope: kotlinx.coroutines.CoroutineScope,
    submitting: MutableState<Boolean>,
    pickedImages: MutableState<List<Uri>>,
    contentInput: androidx.compose.runtime.State<String?>,
    description: MutableState<String>,
    mediaType: MutableState<MomentMediaType>,
    context: Context,
    repository: ContentRemoteRepository,
    onPublished: (FeedItemData) -> Unit,
    videoUri: MutableState<Uri?>,
    uploadState: MutableState<VideoUploadState>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    address: MutableState<String>,
    ) {
    // isPublishing and isSubmitting both just read the holder, so either can guard it.
    if (isPublishing(submitting)) return
    val hasImages = pickedImagesOf(pickedImages).isNotEmpty()
    val hasContentInput = !contentInputOf(contentInput).isNullOrBlank()
    // A form with no description, no images and no content input shows a warning and sends
    // nothing.
    if (descriptionText(description).isBlank() && !hasImages && !hasContentInput) {
        CustomToast.warning(context, "请填写动态内容或上传图片/视频")
        return
    }
    // Video mode needs a non-blank content input, which means the upload has finished, whatever
    // the description holds.
    if (selectedMediaType(mediaType) == MomentMediaType.Video && !hasContentInput) {
        CustomToast.warning(context, "请先上传视频")
        return
    }
    setPublishing(submitting, true)
    scope.launch {
        sendDynamicWithMedia(
            hasImages, context, repository, onPublished, mediaType, pickedImages, videoUri,
            uploadState, description, contentInput, latitude, longitude, address, submitting
        )
    }
}
private fun setMediaType(state: MutableState<MomentMediaType>, value: MomentMediaType) { state.value = value }

private fun setPickedImages(state: MutableState<List<Uri>>, value: List<Uri>) { state.value = value }

private fun setLatitude(state: MutableState<Double?>, value: Double?) { state.value = value }

private fun setLongitude(state: MutableState<Double?>, value: Double?) { state.value = value }

private fun setAddressText(state: MutableState<String>, value: String) { state.value = value }

private fun setProvinceName(state: MutableState<String>, value: String) { state.value = value }

private fun setDescription(state: MutableState<String>, value: String) { state.value = value }

/**
 * Accepts a read-only State, so a collected flow such as the view model's video URL can be passed
 * straight in.
 */
private fun contentInputOf(state: androidx.compose.runtime.State<String?>): String? = state.value

private fun videoUriOf(state: androidx.compose.runtime.State<Uri?>): Uri? = state.value

private fun videoUploadStateOf(state: androidx.compose.runtime.State<VideoUploadState>): VideoUploadState = state.value

// State writers and readers used by the location and publish helpers above.
private fun writeLocationName(state: MutableState<String>, s: String) { state.value = s }

/**
 * Together with the writer above, replaces the whole string. Callers pass orEmpty() values, so the
 * holder never becomes null.
 */
private fun writeLocationAddress(state: MutableState<String>, s: String) { state.value = s }

/**
 * Takes a non-null Double, so these writers can set coordinates but cannot clear them. setLatitude
 * and setLongitude accept null.
 */
private fun writeLatitude(state: MutableState<Double?>, d: Double) { state.value = d }

private fun writeLongitude(state: MutableState<Double?>, d: Double) { state.value = d }

/**
 * The province holder is the one used as the location name in the location helpers.
 */
private fun provinceName(state: MutableState<String>): String = state.value

private fun addressText(state: MutableState<String>): String = state.value

private fun isLocating(state: MutableState<Boolean>): Boolean = state.value

/**
 * Resetting this to false on a permission denial is what later callers see as "no auto-locate has
 * started".
 */
private fun setAutoLocated(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setPermissionRequesting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun selectedMediaType(state: MutableState<MomentMediaType>): MomentMediaType = state.value

private fun descriptionText(state: MutableState<String>): String = state.value

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

/**
 * submitDynamic sets this flag and sendDynamic clears it, in its finally block.
 */
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Publishes a moment that carries only the place; the submitting flag is cleared on every exit.
private suspend fun sendDynamic(
    context: Context,
    repository: ContentRemoteRepository,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    address: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    // Content, media and location name are always null here. Only the coordinates and a non-blank
    // address are sent, with privacy fixed to public.
    try {
        val request = CreateMomentRequest(
            content = null,
            imageUrls = null,
            videoUrl = null,
            privacy = "public",
            latitude = latitude.value,
            longitude = longitude.value,
            locationName = null,
            locationAddress = addressText(address).ifBlank { null },
            isAiGenerated = false
        )
        // Only toasts are shown. No callback is invoked, so the caller sees nothing of the new
        // item.
        when (val result = repository.createMoment(request)) {
            is NetworkResult.Success -> CustomToast.success(context, "发布成功")
            is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "网络错误，请稍后重试")
        }
    } finally {
        // Runs even when createMoment throws or the coroutine is cancelled, so the submit guard
        // never stays locked.
        setSubmitting(submitting, false)
    }
}

// The uploaded video URL arrives as the content input; publishMoment uploads the images and sends
// the request.
private suspend fun sendDynamicWithMedia(
    hasImages: Boolean,
    context: Context,
    repository: ContentRemoteRepository,
    onPublished: (FeedItemData) -> Unit,
    mediaType: MutableState<MomentMediaType>,
    pickedImages: MutableState<List<Uri>>,
    videoUri: MutableState<Uri?>,
    uploadState: MutableState<VideoUploadState>,
    description: MutableState<String>,
    contentInput: androidx.compose.runtime.State<String?>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    address: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    // The two holders created here for each call are referenced by nothing else, so values written
    // to them never reach the screen.
    publishMoment(
        hasImages, context, repository, onPublished, mediaType, pickedImages, latitude, longitude,
        description, contentInput, mutableStateOf(""), address, mutableStateOf(false), submitting
    )
}

// Uploads the picked images in selection order and returns their URLs; the first failure throws.
private suspend fun uploadSelectedImages(
    context: Context,
    repository: ContentRemoteRepository,
    uris: List<Uri>,
): List<String> {
    val urls = mutableListOf<String>()
    // The uploads run on the IO dispatcher. The caller resumes on its own dispatcher with the
    // filled list.
    withContext(Dispatchers.IO) {
        // A new FileUploadManager is created for each call. The URIs are wrapped in a fresh state
        // holder, which has no link to the screen's selection.
        uploadAllImages(context, FileUploadManager(), urls, mutableStateOf(uris))
    }
    // Returns the list filled during the upload, in the order the URLs were added.
    return urls
}

// Share copy generated from the uploaded images, cut to the moment's length limit.
private suspend fun ContentRemoteRepository.generateShareReview(
    imageUrls: List<String>,
    topic: String,
): Result<String> =
    when (val result = generateShareContent(imageUrls, topic)) {
        is NetworkResult.Success -> Result.success(result.data.content.take(MomentContentMaxLength))
        is NetworkResult.Error -> Result.failure(result.exception)
    }

// Sends the moment; blank text and place fields are sent as null.
private suspend fun ContentRemoteRepository.publishDynamic(
    content: String,
    images: List<String>,
    videoUrl: String?,
    latitude: Double?,
    longitude: Double?,
    locationName: String,
    locationAddress: String,
    aiGenerated: Boolean,
): Result<FeedItemData> {
    // Blank fields are sent as null. Example: content "", no images and videoUrl "" produce
    // content, imageUrls and videoUrl all null. Privacy is always "public".
    val request = CreateMomentRequest(
        content = content.ifBlank { null },
        imageUrls = images.takeIf { it.isNotEmpty() },
        videoUrl = videoUrl?.ifBlank { null },
        privacy = "public",
        latitude = latitude,
        longitude = longitude,
        locationName = locationName.ifBlank { null },
        locationAddress = locationAddress.ifBlank { null },
        isAiGenerated = aiGenerated
    )
    // On success, the returned item passes through normalizeFeedAuthor before it is handed back
    // for onPublished. Errors are wrapped as Result.failure with the original exception.
    return when (val result = createMoment(request)) {
        is NetworkResult.Success -> Result.success(result.data.normalizeFeedAuthor())
        is NetworkResult.Error -> Result.failure(result.exception)
    }
}
