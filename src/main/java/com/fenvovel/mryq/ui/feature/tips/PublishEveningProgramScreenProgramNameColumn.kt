/*
 * Draws step two of the upload form: a header, then a bordered single-line title field capped at
 * 15 characters, with a live character counter in its bottom-right corner. The field, its
 * placeholder and the counter all read the same caller-owned programName state, which this class
 * writes on each accepted edit. Because invoke is a ColumnScope extension, it must be called
 * inside a Column so the header, spacer and box stack vertically.
 */
package com.fenvovel.mryq.ui.feature.tips

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox

internal class PublishEveningProgramScreenProgramNameColumn(
    private val programName: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        UploadWorkStepHeader(step = 2, title = "第二步  填写标题")
        Spacer(modifier = Modifier.height(12.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Color(0xFFE8E8E8), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // An edit longer than 15 characters is dropped whole rather than cut short, so pasting
            // 20 characters into an empty field leaves it empty. Remember keyed on programName
            // keeps the same callback across recompositions until the state object changes. The
            // 48.dp end padding keeps typed text clear of the counter.
            BasicTextField(
                value = programName.value,
                onValueChange = remember(programName) {
                    { v: String -> if (v.length <= 15) programName.value = v }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 48.dp),
                textStyle = TextStyle(color = Color(0xFF333333), fontSize = 15.sp),
                singleLine = true,
                decorationBox = { inner ->
                    BasicTextFieldDecorationBox(
                        isEmpty = programName.value.isEmpty(),
                        placeholder = programNamePlaceholder,
                        innerTextField = inner,
                        contentAlignment = Alignment.TopStart,
                    )
                },
            )
            // Shows the current length against the limit, e.g. "7/15". Bottom-end alignment inside
            // the Box places it in the strip left free by the field's end padding.
            Text(
                text = "${programName.value.length}/15",
                color = Color(0xFFBBBBBB),
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.BottomEnd)
            )
        }
    }
}
