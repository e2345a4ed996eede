/*
 * Renders a white, full-width column inside a lazy list item, holding two settings rows separated
 * by a divider. Tapping a row passes that row's route string to onNavigate.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun LazyItemScope.profileSettingsItem(onNavigate: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each row only reports its route, and onNavigate decides what to open.
        SettingsRow("个人资料", showArrow = true, onClick = { onNavigate("edit_profile") })
        SettingsDivider()
        SettingsRow("地址管理", showArrow = true, onClick = { onNavigate("shipping_address") })
    }
}
