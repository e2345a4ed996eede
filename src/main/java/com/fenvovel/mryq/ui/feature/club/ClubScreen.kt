/*
 * Builds a club section screen: a header image is drawn behind a column that holds an optional
 * back icon, a tab strip and a content area. ClubScreen owns the selected tab index as remembered
 * state and passes it down to ClubTabs. ClubTabs reports taps back through onSelect, and that
 * index then picks which feature screen fills the remaining space. Club clicks from the list and
 * my-club screens are forwarded unchanged through onClubClick.
 */
package com.fenvovel.mryq.ui.feature.club

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.feature.funclub.DiscoverFunClubScreen
import com.fenvovel.mryq.ui.feature.profile.MemberManagementScreen
import com.fenvovel.mryq.ui.feature.profile.MyFunClubScreen

@Composable
fun ClubScreen(
    onClubClick: (String) -> Unit = {},
    onBack: (() -> Unit)? = null
) {
    // Starts at 0, so the first tab shows on entry; plain remember keeps the index across
    // recompositions but resets it when the composable leaves composition.
    var selectedTab by remember { mutableStateOf(0) }
    // Label order must match the when branches below: position 0 is the list, 1 is the user's own
    // clubs and 2 is members.
    val tabs = listOf("俱乐部列表", "我的俱乐部", "俱乐部成员")

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF9F9F9))
    ) {
        // Drawn first inside the Box, so the column paints over it; Crop with TopStart fills the
        // 260dp band and trims from the bottom and right.
        Image(
            painter = painterResource(id = R.drawable.head_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp),
            contentScale = ContentScale.Crop,
            alignment = Alignment.TopStart
        )
        // statusBarsPadding moves the icon and tabs below the status bar, while the image behind
        // still reaches the top edge.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // A null onBack hides the icon entirely instead of showing one that does nothing.
            if (onBack != null) {
                Icon(
                    painter = painterResource(id = R.drawable.back_left),
                    contentDescription = "Back",
                    modifier = Modifier
                        .padding(start = 12.dp, top = 10.dp)
                        .size(26.dp)
                        .clickable { onBack() },
                    tint = Color(0xFF333333)
                )
            }
            ClubTabs(
                tabs = tabs,
                selectedIndex = selectedTab,
                onSelect = { selectedTab = it }
            )
            // weight(1f) gives the content area whatever height is left after the optional icon
            // and the tab row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Any index outside 0..2 matches no branch, so the content area stays blank.
                when (selectedTab) {
                    0 -> DiscoverFunClubScreen(onNavigate = onClubClick)
                    1 -> MyFunClubScreen(onNavigate = onClubClick)
                    2 -> MemberManagementScreen(showBack = false)
                }
            }
        }
    }
}

/**
 * Fills the available space with one centered line, e.g. title "X" renders as "X 功能开发中".
 */
@Composable
fun EmptyTabContent(title: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF9F9F9)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "$title 功能开发中",
            color = Color(0xFF444444),
            fontSize = 16.sp
        )
    }
}

/**
 * Stateless: it draws from selectedIndex and only reports taps, so the highlight moves only after
 * the caller stores the new index and recomposes.
 */
@Composable
fun ClubTabs(
    tabs: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted to the row's width; if the labels are wider than that, the row scrolls
        // horizontally, with 20dp between items.
        LazyRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Exactly one item is selected when selectedIndex is within 0 until tabs.size, and
            // none otherwise.
            items(tabs.size) { index ->
                val isSelected = index == selectedIndex
                Column(
                    modifier = Modifier.clickable { onSelect(index) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = tabs[index],
                        color = if (isSelected) Color.Black else Color(0xFF9DB2CE),
                        fontSize = if (isSelected) 18.sp else 16.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                    // Only the selected label gets the indicator: a 4dp gap, then a 20x3dp orange
                    // bar whose 1.5dp corner radius is half its height, which rounds the ends
                    // fully.
                    if (isSelected) {
                        Spacer(Modifier.height(4.dp))
                        Box(
                            modifier = Modifier
                                .width(20.dp)
                                .height(3.dp)
                                .background(Color(0xFFFD6D03), RoundedCornerShape(1.5.dp))
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uses the default arguments, so the preview shows no back icon and ignores club clicks.
 */
@Preview(showBackground = true)
@Composable
fun ClubScreenPreview() { ClubScreen() }
