/*
 * Holds a single composable icon lambda that is created once, so callers share the same instance
 * across recompositions.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.R

object ComposableSingletonsPublishCommentScreenKt {

    /**
     * Draws the yuyin drawable at 20dp with a fixed tint colour. The null contentDescription
     * leaves the icon without a screen-reader label.
     */
    internal val lambda1: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.yuyin),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF50C332)
        )
    }
}
