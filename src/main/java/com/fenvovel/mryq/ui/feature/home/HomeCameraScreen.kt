/*
 * Runs the home camera's capture flow. The system camera or the photo picker fills a preview URI,
 * and the preview area shows it as a zoomable photo or a looping video. The publish control then
 * hands it on. Each capture targets a fresh FileProvider URI in the cache, held in pendingUri
 * until the camera reports success. All screen state lives in remembered MutableState holders that
 * are passed directly to the helper content lambdas.
 */
package com.fenvovel.mryq.ui.feature.home

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import java.io.File

/**
 * 首页拍摄：照片或视频（系统相机），也可从相册选。拍好后预览，「下一步」带着媒体去发布动态
 * （onMediaSelected(route, kind, uri)，kind 为 "photo" 或 "video"）。
 */
@Composable
fun HomeCameraScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    onMediaSelected: (String, String, String) -> Unit,
) {
    val context = LocalContext.current
    // mode only decides what the shutter launches and its colour; it does not change an existing
    // preview.
    val mode = remember { mutableStateOf("photo") }
    val previewUri = remember { mutableStateOf<Uri?>(null) }
    // previewKind is photo or video and chooses the preview composable; every result callback sets
    // it together with previewUri.
    val previewKind = remember { mutableStateOf<String?>(null) }
    // The file the camera writes to; kept so a cancelled capture leaves the old preview alone.
    val pendingUri = remember { mutableStateOf<Uri?>(null) }

    // TakePicture writes into the URI given at launch and reports only success; on false, the
    // preview is left untouched.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            previewUri.value = pendingUri.value
            previewKind.value = "photo"
        }
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        if (ok) {
            previewUri.value = pendingUri.value
            previewKind.value = "video"
        }
    }
    // A null uri means the picker was dismissed, and nothing changes.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            previewUri.value = uri
            // The picker does not say the kind, so the resolver's MIME type decides.
            val type = context.contentResolver.getType(uri).orEmpty()
            // A missing type counts as a photo: null becomes an empty string, which fails the
            // video prefix test.
            previewKind.value = if (type.startsWith("video")) "video" else "photo"
        }
    }

    // Each capture gets a new file name, so a retake never overwrites the file currently
    // previewed.
    fun capture() {
        val isVideo = mode.value == "video"
        val uri = newCaptureUri(context, if (isVideo) "mp4" else "jpg")
        pendingUri.value = uri
        if (isVideo) captureVideo.launch(uri) else takePicture.launch(uri)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The URI is read once, so the null check and the preview calls use the same value.
        val uri = previewUri.value
        when {
            uri == null -> Text(
                text = if (mode.value == "video") "点击下方按钮拍摄视频" else "点击下方按钮拍照",
                color = Color.White,
                fontSize = 15.sp,
                modifier = Modifier.align(Alignment.Center),
            )
            previewKind.value == "video" -> HomeCameraVideoPreview(uri)
            else -> HomeCameraPhotoPreview(uri)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "关闭",
                tint = Color.White,
                modifier = Modifier.size(28.dp).clickable(onClick = onBack),
            )
            Spacer(modifier = Modifier.weight(1f))
            // PublishButtonContent returns a composable lambda that is invoked here at once; it
            // receives the state holders themselves, not their values.
            PublishButtonContent(previewUri, previewKind, onMediaSelected)()
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ModeSwitchContent also returns a composable lambda that runs immediately, and it
            // gets the mode holder itself rather than its value.
            ModeSwitchContent(mode)()
            Spacer(modifier = Modifier.size(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.PhotoLibrary,
                    contentDescription = "相册",
                    tint = Color.White,
                    modifier = Modifier
                        .size(32.dp)
                        .clickable {
                            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                        },
                )
                Spacer(modifier = Modifier.size(48.dp))
                // The 4dp white ring sits on the 72dp circle, and the inner fill is inset by 8dp
                // of padding: red in video mode, white for photos.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .border(4.dp, Color.White, CircleShape)
                        .padding(8.dp)
                        .clip(CircleShape)
                        .background(if (mode.value == "video") Color(0xFFFF4D4F) else Color.White)
                        .semantics { contentDescription = "拍摄" }
                        .clickable { capture() },
                )
                // The gallery side takes a 32dp icon plus a 48dp gap, 80dp in total, so this 80dp
                // spacer keeps the shutter centred.
                Spacer(modifier = Modifier.size(80.dp))
            }
        }
    }
}

/** A cache file shared through the app's FileProvider, for the camera to write into. */
private fun newCaptureUri(context: Context, extension: String): Uri {
    // mkdirs returns false without error when the folder exists, and the capture file itself is
    // not created here; the camera writes it through the URI.
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File(dir, "capture_${System.currentTimeMillis()}.$extension")
    // The authority must match the FileProvider declared in the manifest, and its paths must cover
    // cache/camera, or getUriForFile throws IllegalArgumentException.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** Photo preview: pinch or double tap to zoom, panning kept inside the picture. */
@Composable
private fun HomeCameraPhotoPreview(uri: Uri) {
    val scope = rememberCoroutineScope()
    // Zoom and offset are remembered per uri, so a new photo starts at scale 1 with no offset.
    val scale = remember(uri) { mutableFloatStateOf(1f) }
    val offsetX = remember(uri) { mutableFloatStateOf(0f) }
    val offsetY = remember(uri) { mutableFloatStateOf(0f) }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Half the box size in pixels is passed to both gesture handlers along with the shared
        // scale and offset holders; only the tap handler also gets the coroutine scope.
        val halfWidth = with(density) { maxWidth.toPx() } / 2f
        val halfHeight = with(density) { maxHeight.toPx() } / 2f
        AsyncImage(
            model = uri,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(uri, TapZoomHandler(scope, scale, offsetX, offsetY, halfWidth, halfHeight))
                .pointerInput(uri, ZoomTransformHandler(scale, offsetX, offsetY, halfWidth, halfHeight))
                .graphicsLayer {
                    // The values are read inside the graphicsLayer block, so zoom and pan changes
                    // redraw the layer without recomposing the image.
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offsetX.floatValue
                    translationY = offsetY.floatValue
                },
        )
    }
}

/**
 * Plays a video preview with an ExoPlayer built once per uri, looping, without on-screen controls,
 * and starting as soon as it is prepared. Disposal is left to ExoPlayerDisposable, which runs when
 * the player changes or the preview leaves composition.
 */
@Composable
private fun HomeCameraVideoPreview(uri: Uri) {
    val context = LocalContext.current
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            repeatMode = ExoPlayer.REPEAT_MODE_ONE
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) { ExoPlayerDisposable(player) }
    AndroidView(
        factory = { PlayerView(it).apply { this.player = player; useController = false } },
        modifier = Modifier.fillMaxSize(),
    )
}
