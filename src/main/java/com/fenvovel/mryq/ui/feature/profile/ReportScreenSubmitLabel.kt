/*
 * Shows the submit button's caption, switching between the submitting and idle text as
 * isSubmitting changes. The RowScope receiver limits it to Row-scoped slots such as a Button's
 * content.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ReportScreenSubmitLabel(
    isSubmitting: MutableState<Boolean>
) {
    Text(
        text = if (isSubmitting.value) "提交中..." else "提交",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        color = Color.White
    )
}
