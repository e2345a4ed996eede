/*
 * Draws the report screen's top bar, with a back arrow at the start edge and a bold title centered
 * across the full width. The arrow reads the shared isSubmitting state, so onBack runs only on a
 * click made while that flag is false.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R

/**
 * The ColumnScope receiver means this can only be called inside a Column. Reading
 * isSubmitting.value here makes the header recompose whenever the flag flips.
 */
@Composable
internal fun ColumnScope.ReportScreenHeader(
    onBack: () -> Unit,
    isSubmitting: MutableState<Boolean>
) {
    // A Box lets the arrow and the title overlap, so the title centers on the full width instead
    // of being pushed aside by the 24 dp arrow.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp, 10.dp)
    ) {
        // Back navigation is blocked while a report is being submitted
        Image(
            painter = painterResource(R.drawable.back_left),
            contentDescription = null,
            modifier = Modifier
                .size(24.dp)
                .align(Alignment.CenterStart)
                .clickable(
                    enabled = !isSubmitting.value
                ) { onBack() }
        )
        // The title has no click handler, so only the arrow reacts to taps.
        Text(
            text = "举报",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Color.Black,
            modifier = Modifier
                .align(Alignment.Center)
        )
    }
}
