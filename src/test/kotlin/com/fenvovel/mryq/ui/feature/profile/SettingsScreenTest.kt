/*
 * SettingsScreen's logout is run through its confirmation dialog, and so are its two helpers
 * called directly. performLogoutSuccess is called after the server has been stopped, and
 * clearCacheAction on a cache directory with a file in it. Logging out must drop the token on the
 * server and clear both the token and the user id locally. A failed logout returns false and keeps
 * the local token. Clearing the cache deletes files under cacheDir, shows a toast, and sets the
 * size text to 0B.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import com.fenvovel.mryq.ui.feature.login.latestToast
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings: log out (server and local session), a failed logout, and clearing the cache. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    @get:Rule val backend = StubBackend()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun logoutEndsTheSessionOnTheServerAndHere() {
        backend.signIn("13800000051")
        // Captured before logout so the server can later be asked whether this token still maps to
        // a user.
        val token = AuthStorage.getToken()!!
        compose.activity.setContent { SettingsScreen() }

        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("确认退出").performClick()

        compose.awaitUntil { AuthStorage.getToken() == null }
        assertNull(AuthStorage.getUserId())
        assertNull(backend.server.accounts.userOfToken(token))
    }

    @Test
    fun failedLogoutKeepsTheSession() {
        backend.signIn("13800000052")
        // With the server down the logout request cannot succeed; the local session must survive
        // that.
        backend.server.shutdown()

        assertFalse(runBlocking { performLogoutSuccess(backend.context) })
        assertNotNull(AuthStorage.getToken())
    }

    @Test
    fun clearCacheEmptiesTheCacheDirectory() {
        // A 2,048-byte file, with 2.0K as the size text the screen would show before clearing.
        val file = File(backend.context.cacheDir, "cached-image.bin").apply { writeBytes(ByteArray(2048)) }
        val sizeText = mutableStateOf("2.0K")

        runBlocking { clearCacheAction(backend.context, sizeText) }

        assertFalse(file.exists())
        assertEquals("已清除缓存", latestToast())
        assertEquals("0B", sizeText.value)
    }
}
