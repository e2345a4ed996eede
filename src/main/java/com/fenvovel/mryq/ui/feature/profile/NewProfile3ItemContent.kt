/*
 * Draws a white rounded card with a row of four shortcut items, each of which sends a fixed route
 * string to the caller through onNavigate when tapped. The class keeps no state of its own beyond
 * that callback, so what each tap does is up to the caller.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.R

internal class NewProfile3ItemContent(
    private val onNavigate: (String) -> Unit
) {
    /**
     * The LazyItemScope receiver means this can only be called from inside a lazy list item block.
     * The body never uses the receiver.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // The 12dp horizontal and 8dp vertical outer padding insets the card from the list edges.
        // A tonalElevation of 0 keeps the fill pure white, so the 1dp shadow is the only depth
        // cue.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 1.dp
        ) {
            // The row has no horizontal padding and places its children from the start with no
            // weights. Any even spacing of the four items has to come from GridItem's own
            // modifiers.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // 4个功能项
                GridItem(
                    iconRes = R.drawable.my_tools4,
                    title = "我的活动",
                    true,
                    onClick = { onNavigate("my_activity") }
                )
                
                // All four items pass the same positional true as their third argument. Changing
                // one item's flag means editing only that call.
                GridItem(
                    iconRes = R.drawable.hdql_my,
                    title = "活动群聊",
                    true,
                    onClick = { onNavigate("group_list") }
                )
                
                GridItem(
                    iconRes = R.drawable.wdkc,
                    title = "我的课程",
                    true,
                    onClick = { onNavigate("my_course") }
                )
                
                // The route strings are plain literals. Renaming a destination means updating the
                // matching string here by hand.
                GridItem(
                    iconRes = R.drawable.wdqy,
                    title = "我的趣友",
                    true,
                    onClick = {
                        onNavigate("my_friends")
                    }
                )
            }
        }
    }
}
