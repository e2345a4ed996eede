/*
 * Lets an organiser pick a ticket QR image from the gallery, decode it and read its text. A
 * warning appears when that text does not contain the activity id. The picker callback runs
 * decodeTicketQr on the IO dispatcher. That function opens the image through the ContentResolver
 * and hands the bitmap to decodeQrBitmap for zxing. Three state values tie this together:
 * isDecoding locks the button, result holds the last text, and failed marks a pick that produced
 * no text.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 扫码验票（发起人）：从相册选取参与者的票券二维码图片，解码后显示其内容。
 * 后端没有验票接口，这里只识别二维码。
 */
@Composable
fun ActivityScanTicketScreen(
    activityId: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isDecoding by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    // Reset after every decode, so a successful pick clears an earlier failure. A failed pick sets
    // result to null, which hides the earlier text.
    var failed by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            isDecoding = true
            // Runs in the composition's scope, so leaving the screen cancels an unfinished decode.
            scope.launch {
                // Stream reading, bitmap decoding and zxing all block, so they run off the main
                // thread.
                val text = withContext(Dispatchers.IO) { decodeTicketQr(context, uri) }
                result = text
                failed = text == null
                isDecoding = false
            }
        }
    }
    Scaffold(
        containerColor = Color.White,
        topBar = { CommonNavBar(title = "扫码验票", onBack = onBack) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = "请选择参与者出示的票券二维码图片", fontSize = 14.sp, color = Color(0xFF666666))
            Button(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !isDecoding,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFD6D03)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = if (isDecoding) "识别中..." else "选择二维码图片")
            }
            when {
                failed -> Text(text = "未识别到二维码", fontSize = 15.sp, color = Color(0xFFE53935))
                result != null -> Column(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F7F7), RoundedCornerShape(8.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(text = "票券内容", fontSize = 13.sp, color = Color(0xFF999999))
                    Text(text = result.orEmpty(), fontSize = 15.sp, color = Color(0xFF333333))
                    // A plain substring test on the raw text. The ticket format is not parsed, so
                    // any text that includes the id passes.
                    if (!result.orEmpty().contains(activityId)) {
                        Text(text = "票券中未包含本活动编号，请核对", fontSize = 13.sp, color = Color(0xFFFF9B42))
                    }
                }
            }
        }
    }
}

/** 读取图片并用 zxing 识别二维码；读不出图片或没有二维码时为 null。 */
internal fun decodeTicketQr(context: Context, uri: Uri): String? {
    // A null stream from the ContentResolver and a bitmap that BitmapFactory cannot decode both
    // end in null. The use block closes the stream either way.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    return decodeQrBitmap(bitmap)
}

internal fun decodeQrBitmap(bitmap: Bitmap): String? {
    // Holds one packed ARGB int per pixel; e.g. a 1080×1080 image gives 1,166,400 entries.
    // getPixels fills it row by row, using the width as the stride.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // Restricting formats to QR skips the other readers. TRY_HARDER spends more time searching for
    // a code.
    val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
    // zxing throws when no code is found or a checksum fails. runCatching turns every such failure
    // into null, which the screen shows as not recognised.
    return runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text }.getOrNull()
}
