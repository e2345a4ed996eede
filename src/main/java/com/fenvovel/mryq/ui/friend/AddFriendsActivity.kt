package com.fenvovel.mryq.ui.friend

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.fenvovel.mryq.ui.feature.search.FriendSearchScreen
import com.fenvovel.mryq.ui.theme.SilverHairTheme

/**
 * 加朋友：分享面板「加朋友」打开的页面，承载找朋友搜索。
 * It runs outside the app's NavHost, so routes the search asks for are not followed here.
 */
class AddFriendsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SilverHairTheme {
                FriendSearchScreen(onBack = { finish() }, onNavigate = {})
            }
        }
    }
}
