/*
 * Draws the account security page as a light grey full-screen column. A titled navigation bar sits
 * on top, and a scrollable list sits beneath it.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.ui.components.CommonNavBar

@Composable
fun AccountSecurityScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    val bg = Color(0xFFF5F5F5)
    Column(
        modifier = Modifier.fillMaxSize().background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title reads "账号安全" (account security), and the bar receives onBack.
        CommonNavBar("账号安全", onBack)
        // Takes the height left below the nav bar, with 12dp of padding above and below the list
        // content.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 12.dp, bottom = 12.dp),
        ) {
            item {
            }
        }
    }
}
