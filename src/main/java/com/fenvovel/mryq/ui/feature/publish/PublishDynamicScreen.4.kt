package com.fenvovel.mryq.ui.feature.publish

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.ui.feature.activity.AmapPlacePickerActivity
import com.fenvovel.mryq.utils.CustomToast
import com.talsatec.silverhair.init.DeferredAppInitializer
import com.talsatec.silverhair.manager.AppLocationFetcher
import kotlinx.coroutines.launch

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
    // Auto-location only fills an empty place, so a place the user already picked or one located
    // earlier is never overwritten.
    if (provinceName(province).isNotBlank() || addressText(address).isNotBlank()) return
    val hasPermission = AppLocationFetcher.hasLocationPermission(context)
    if (!hasPermission) {
        // Set before the system dialog opens; onLocationPermissionResult clears it on both the
        // granted and the denied path.
        setPermissionRequesting(permissionRequesting, true)
        launcher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        )
        // Location starts from onLocationPermissionResult once the user answers, not from here.
        return
    }
    DeferredAppInitializer.init(context.applicationContext)
    startLocate(scope, locating, autoLocated, context, latitude, longitude, province, address)
}

private fun openMapPicker(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    context: Context,
) {
    launcher.launch(
        Intent(context, AmapPlacePickerActivity::class.java).apply {
            // This key and value must match what AmapPlacePickerActivity reads from its intent.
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
    val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
        if (event != androidx.lifecycle.Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
        // The same empty-place rule as requestPermissionOrAutoLocate, so resuming never replaces a
        // chosen place.
        if (provinceName(province).isNotBlank() || addressText(address).isNotBlank()) return@LifecycleEventObserver
        // Stops a second lookup when the screen resumes while one is still running.
        if (isLocating(locating)) return@LifecycleEventObserver
        // On resume this only locates when permission is already granted; it never opens the
        // permission dialog.
        if (!AppLocationFetcher.hasLocationPermission(context)) return@LifecycleEventObserver
        startLocate(scope, locating, autoLocated, context, latitude, longitude, province, address)
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops resume events from starting location after the screen
    // leaves composition.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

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
    // Coarse permission alone is enough; the user may grant only approximate location.
    val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (!granted) {
        setPermissionRequesting(permissionRequesting, false)
        setAutoLocated(autoLocated, false)
        CustomToast.failure(context, "需要定位权限才能自动定位")
        return
    }
    setPermissionRequesting(permissionRequesting, false)
    DeferredAppInitializer.init(context.applicationContext)
    startLocate(scope, locating, autoLocated, context, latitude, longitude, province, address)
}
private fun pickedImagesOf(state: MutableState<List<Uri>>): List<Uri> = state.value

private fun applyPickedImages(
    current: androidx.compose.runtime.State<List<Uri>>,
    context: Context,
    mediaType: MutableState<MomentMediaType>,
    pickedImages: MutableState<List<Uri>>,
    picked: List<Uri>,
    ) {
    // Results are dropped if the user switched to video while the picker was open, or if nothing
    // was picked.
    if (selectedMediaType(mediaType) != MomentMediaType.Image || picked.isEmpty()) return
    val maxImages = 9
    // current.value is read when the result arrives, so images added since the picker opened also
    // count against the limit.
    if (current.value.size >= maxImages) {
        CustomToast.warning(context, "最多选择${maxImages}张图片")
        return
    }
    setPickedImages(pickedImages, mergePickedImages(context, current.value, picked, maxImages))
}

private fun launchImagePicker(
    current: androidx.compose.runtime.State<List<Uri>>,
    context: Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    fallbackLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    pickMultipleVisualLauncher: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    pickMultipleFallbackLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<Uri>>,
    ) {
    // This limit must stay equal to maxImages in applyPickedImages.
    val maxImages = 9
    val remaining = maxImages - current.value.size
    if (remaining <= 0) {
        CustomToast.warning(context, "最多选择${maxImages}张图片")
        return
    }
    // With 8 images already chosen, remaining is 1, so a single-item picker opens. With 3 chosen,
    // remaining is 6, but the multi-item picker is not given that number, so applyPickedImages
    // merges against the limit.
    if (remaining == 1) {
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

private fun submitDynamic(
    scope: kotlinx.coroutines.CoroutineScope,
    submitting: MutableState<Boolean>,
    context: Context,
    repository: ContentRemoteRepository,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    address: MutableState<String>,
    ) {
    // Set synchronously before the coroutine starts, so a second tap sends nothing.
    if (isSubmitting(submitting)) return
    setSubmitting(submitting, true)
    scope.launch {
        sendDynamic(context, repository, latitude, longitude, address, submitting)
    }
}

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
    // Validation runs before the flag is set, so a rejected attempt leaves publishing false.
    if (isPublishing(submitting)) return
    val hasImages = pickedImagesOf(pickedImages).isNotEmpty()
    val hasContentInput = !contentInputOf(contentInput).isNullOrBlank()
    // A post needs at least one of text, images, or an uploaded content input.
    if (descriptionText(description).isBlank() && !hasImages && !hasContentInput) {
        CustomToast.warning(context, "请填写动态内容或上传图片/视频")
        return
    }
    // In video mode a picked video is not enough; the upload must have produced a content input
    // first.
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

private fun contentInputOf(state: androidx.compose.runtime.State<String?>): String? = state.value

private fun videoUriOf(state: androidx.compose.runtime.State<Uri?>): Uri? = state.value

private fun videoUploadStateOf(state: androidx.compose.runtime.State<VideoUploadState>): VideoUploadState = state.value
