/*
 * Draws a white top bar with a back arrow, a bold title and optional trailing actions in one row.
 * The caller supplies onBack for the arrow tap. The actions slot runs in RowScope, so it can use
 * Row modifiers such as weight.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.utils.stableStatusBarsPadding

@Composable
fun TopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Surface(color = Color.White) {
        // Children are vertically centred in the fixed 56 dp height and run left to right: arrow,
        // an 8 dp gap, the title, a filler, then the actions.
        Row(
            modifier = Modifier
                .stableStatusBarsPadding()
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "←", modifier = Modifier.clickable(onClick = onBack), fontSize = 20.sp)
            Spacer(Modifier.width(8.dp))
            Text(title, color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Takes all remaining width, so the actions end up at the right edge. With the default
            // empty actions, this space is simply blank.
            Spacer(Modifier.weight(1f))
            actions()
        }
    }
}
