/*
 * Holds two composable lambdas that each draw a white 22dp icon, one from an app drawable and one
 * from the Material icon set, so callers can pass either wherever a no-argument composable slot is
 * expected.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.R

/**
 * Loads its painter from the app's back_left drawable on every composition, so that resource must
 * exist in R.
 */
val backIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.back_left),
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}

/**
 * Uses the built-in Material search vector, so it needs no app resource.
 */
val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "搜索",
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}
