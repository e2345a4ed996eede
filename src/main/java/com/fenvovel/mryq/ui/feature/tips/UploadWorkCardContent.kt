/*
 * Builds the third step of the upload card as three labelled rows: a work-type picker, a region
 * display with a "修改" link, and a description box limited to 100 characters. It owns no state;
 * every value it reads or writes comes in as a parameter from the caller. Taps only set
 * showTypeSheet or showRegionSheet to true, and typing only updates description. Nothing here
 * opens a sheet, resets those flags or changes the loading and locating flags. Those flags only
 * decide what is shown and whether the type row can be tapped.
 */
package com.fenvovel.mryq.ui.feature.tips

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// UploadWorkCard 第三步：补充信息（作品类型、地区、简介）
@Composable
internal fun ColumnScope.UploadWorkCardContent(
    showTypeSheet: MutableState<Boolean>,
    isLoadingCategories: MutableState<Boolean>,
    orange: Color,
    programType: MutableState<String>,
    showRegionSheet: MutableState<Boolean>,
    regionText: String,
    isLocating: MutableState<Boolean>,
    description: MutableState<String>
) {
    UploadWorkStepHeader(3, "补充信息（选填）")

    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(12.dp))

    // 作品类型
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 72dp label width is shared by all three rows, so their input boxes start at
        // the same left edge.
        Text(
            text = "作品类型",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = Color(0xFF333333),
            modifier = Modifier.width(72.dp)
        )
        // Tapping does nothing while categories are loading, because enabled is false. Once
        // loading ends, a tap sets showTypeSheet to true, and nothing in this function sets it
        // back.
        Row(
            modifier = Modifier
                .weight(1f)
                .border(1.dp, Color(0xFFE8E8E8), RoundedCornerShape(8.dp))
                .clickable(enabled = !isLoadingCategories.value) { showTypeSheet.value = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = programType.value,
                fontSize = 15.sp,
                color = if (programType.value == "请选择") Color(0xFF999999) else Color(0xFF333333),
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            // The spinner and the dropdown arrow share one slot at the end of the row, so exactly
            // one of them is visible.
            if (isLoadingCategories.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = orange,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFFCCCCCC)
                )
            }
        }
    }

    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(10.dp))

    // 地区选择行
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "地区选择",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = Color(0xFF333333),
            modifier = Modifier.width(72.dp)
        )
        // This outer box has no click handler. Only the "修改" row further down sets
        // showRegionSheet.
        Row(
            modifier = Modifier
                .weight(1f)
                .border(1.dp, Color(0xFFE8E8E8), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The branch order matters here. While isLocating is true, the "locating" text
                // replaces any regionText that is already set. A regionText made only of
                // whitespace counts as blank and falls through to the "请选择地区" placeholder.
                when {
                    isLocating.value -> {
                        Text(
                            text = "正在获取定位...",
                            fontSize = 15.sp,
                            color = Color(0xFF999999),
                            maxLines = 1
                        )
                    }
                    regionText.isNotBlank() -> {
                        Text(
                            text = regionText,
                            fontSize = 15.sp,
                            color = Color(0xFF333333),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // This grey suffix appears whenever regionText is not blank. It does not
                        // check how the region was obtained.
                        Text(
                            text = " 自动获取定位",
                            fontSize = 12.sp,
                            color = Color(0xFFBBBBBB),
                            maxLines = 1
                        )
                    }
                    else -> {
                        Text(
                            text = "请选择地区",
                            fontSize = 15.sp,
                            color = Color(0xFF999999),
                            maxLines = 1
                        )
                    }
                }
            }
            // Unlike the type row, this click is never disabled. The region sheet can still be
            // requested while location is being fetched.
            Row(
                modifier = Modifier
                    .clickable { showRegionSheet.value = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "修改",
                    fontSize = 14.sp,
                    color = orange,
                    fontWeight = FontWeight.Medium
                )
                Icon(
                    imageVector = Icons.Default.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = orange
                )
            }
        }
    }

    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(10.dp))

    // 简介
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "简介",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = Color(0xFF333333),
            modifier = Modifier
                .width(72.dp)
                .padding(top = 10.dp)
        )
        // The box has a fixed 110dp height, and the character counter is drawn over its
        // bottom-right corner.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(110.dp)
                .border(1.dp, Color(0xFFE8E8E8), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            BasicTextField(
                value = description.value,
                onValueChange = { if (it.length <= 100) description.value = it },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 18.dp),
                textStyle = androidx.compose.ui.text.TextStyle(
                    fontSize = 14.sp,
                    color = Color(0xFF333333),
                    lineHeight = 20.sp
                ),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn in the same Box as the text field, underneath it. It
                        // shows only while the text is empty and disappears after the first
                        // character is typed.
                        if (description.value.isEmpty()) {
                            Text(
                                text = "请简要介绍您的解说作品",
                                fontSize = 14.sp,
                                color = Color(0xFF999999)
                            )
                        }
                        // The decoration box must call inner(), because that call draws the
                        // editable text and cursor. Without it the field would show only the hint.
                        inner()
                    }
                }
            )
            // The counter reads the same description state, for example "37/100". Because of the
            // length check above it never passes 100/100.
            Text(
                text = "${description.value.length}/100",
                fontSize = 12.sp,
                color = Color(0xFFBBBBBB),
                modifier = Modifier.align(Alignment.BottomEnd)
            )
        }
    }
}
