/*
 * Renders the report description box: a 160.dp bordered text field bound to a caller-owned
 * MutableState. It shows a placeholder while the text is empty and a live character counter in the
 * bottom corner. Edits flow through onValueChange into reportText, and the field becomes read-only
 * while the submitting flag is set.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox

/**
 * Owns no state itself: the report text and the submitting flag belong to the caller.
 */
internal class ReportInputItem(
    private val reportText: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, Color(0xFFE8E8E8), RoundedCornerShape(12.dp))
                .padding(14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The field fills the box but keeps 22.dp clear at the bottom, so typed text does not
            // run under the counter drawn at BottomEnd of the same Box.
            BasicTextField(
                value = reportText.value,
                onValueChange = remember {
                    { value: String ->
                        // Input is capped at 100 characters
                        if (value.length <= 100) {
                            // An edit that would go past the cap is dropped whole rather than cut
                            // short, so pasting 120 characters into an empty field leaves it
                            // empty.
                            reportText.value = value
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 22.dp),
                readOnly = isSubmitting.value,
                textStyle = ReportInputTextStyle,
                decorationBox = { innerTextField ->
                    BasicTextFieldDecorationBox(
                        reportText.value.isEmpty(),
                        { Text("请描述具体情况（100字以内）") },
                        innerTextField,
                        Modifier.fillMaxSize(),
                        Alignment.TopStart,
                        true
                    )
                }
            )
            // The count comes from String.length, which counts UTF-16 units; for example, 37 typed
            // characters show "37/100".
            Text(
                text = "${reportText.value.length}/100",
                modifier = Modifier.align(Alignment.BottomEnd),
                color = Color(0xFFBBBBBB),
                fontSize = 12.sp
            )
        }
    }
}
