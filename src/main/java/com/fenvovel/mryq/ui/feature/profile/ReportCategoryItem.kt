/*
 * Renders the report-category picker as one row of equal-width text chips inside a lazy list item.
 * The selection lives in a MutableState passed in by the caller, and this code both reads and
 * writes it. Tapping a chip stores its label as the selected category, which recomposes the row so
 * that chip gets the brand-orange border and text. Taps are ignored while the submitting flag is
 * true.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Owns no state itself: the selection and submitting flag come from the caller, so changes made
 * here are visible to whoever holds those states.
 */
internal class ReportCategoryItem(
    private val selectedCategory: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each category gets weight 1f, so with N categories every chip takes 1/N of the row
            // width minus the 10.dp gaps. maxLines = 1 stops a long label from making its chip
            // taller.
            ReportCategories.forEach { category ->
                val selected = category == selectedCategory.value
                Text(
                    text = category,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                        .border(
                            1.dp,
                            if (selected) BrandOrange else Color(0xFFE8E8E8),
                            RoundedCornerShape(8.dp)
                        )
                        .clickable(
                            enabled = !isSubmitting.value,
                            onClick = remember(category) {
                                {
                                    // The click lambda is remembered per category, so each chip
                                    // reuses the same instance across recompositions.
                                    selectedCategory.value = category
                                }
                            }
                        )
                        .padding(vertical = 10.dp),
                    color = if (selected) BrandOrange else Color(0xFF333333),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}
