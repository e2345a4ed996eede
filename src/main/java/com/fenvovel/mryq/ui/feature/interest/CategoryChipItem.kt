/*
 * Draws one category row: it compares its category with the view model's selected one to pick
 * white fill, orange bold text or grey plain text, and a tap asks the view model to select this
 * category.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CategoryChipItem(
    category: String,
    viewModel: InterestCourseListViewModel
) {
    val isSelected = viewModel.selectedCategory == category
    // Falls back to the raw category key when the display map has no entry, so an unmapped key
    // still shows text.
    val displayName = viewModel.categoryDisplayMap[category] ?: category

    // Background comes before clickable and padding, so the white fill and the tap area both cover
    // the full padded height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (isSelected) Color.White else Color.Transparent
            )
            .clickable(onClick = { viewModel.selectCategory(category) })
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = displayName,
            color = if (isSelected) Color(0xFFFD6D03) else Color(0xFF666666),
            fontSize = 15.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
