/*
 * Renders the report screen's full-width submit button and passes the screen's form state to
 * submitReport when it is tapped. The text, image URIs, category and isSubmitting are passed as
 * the state holders themselves, not their current values. The button disables itself while
 * isSubmitting is true, and its label changes at the same time.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.api.complaint.ComplaintApiService
import com.fenvovel.mryq.api.upload.FileUploadManager
import kotlinx.coroutines.CoroutineScope

/**
 * Every argument is state or a dependency owned by the caller. This composable only wires them
 * into the click handler.
 */
@Composable
internal fun ReportScreenSubmitButton(
    targetType: String,
    targetId: String,
    context: Context,
    coroutineScope: CoroutineScope,
    complaintApi: ComplaintApiService,
    onBack: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    reportText: MutableState<String>,
    imageUris: SnapshotStateList<Uri>,
    uploadManager: FileUploadManager,
    selectedCategory: MutableState<String>
) {
    // The arguments are positional and in a different order from this function's parameters, so
    // they must match submitReport's own parameter order. The navigation-bar padding comes first,
    // then the 16 by 12 dp padding, and the height last, so the button itself is 48 dp tall and
    // both paddings add space outside it.
    Button(
        onClick = {
            submitReport(
                targetType,
                targetId,
                context,
                coroutineScope,
                reportText,
                isSubmitting,
                imageUris,
                onBack,
                uploadManager,
                complaintApi,
                selectedCategory
            )
        },
        // Kept above the system navigation bar
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                WindowInsets
                    .navigationBars
                    .asPaddingValues()
            )
            .padding(16.dp, 12.dp)
            .height(48.dp),
        enabled = !isSubmitting.value,
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults
            .buttonColors(containerColor = BrandOrange)
    ) {
        // The Button's content slot is a RowScope, which ReportScreenSubmitLabel's receiver
        // requires.
        ReportScreenSubmitLabel(
            isSubmitting
        )
    }
}
