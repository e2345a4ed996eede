/*
 * Holds the publish-topic icon: the Material Add vector tinted a fixed dark grey, with a content
 * description for accessibility services.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val myTopicPublishIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "发布话题",
                tint = Color(0xFF333333),
            )
        }
