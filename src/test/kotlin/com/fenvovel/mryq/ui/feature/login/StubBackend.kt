package com.fenvovel.mryq.ui.feature.login

import android.app.Application
import android.widget.TextView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.R
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowToast

/** The in-process stand-in server for one test, with the app's network layer and session pointed at it. */
class StubBackend : ExternalResource() {
    lateinit var server: StubServer
    val context: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Calls an earlier test left running would hold the client's per-host slots (all servers are 127.0.0.1).
        NetworkManager.getOkHttpClient().dispatcher.cancelAll()
        server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        AuthStorage.init(context)
        AuthStorage.clearAll()
        ApiEnvironment.init(context)
        NetworkManager.invalidateRetrofit()
    }

    override fun after() {
        NetworkManager.getOkHttpClient().connectionPool.evictAll()
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    /** Creates a user and stores its session as a login would; returns the user id. */
    fun signIn(phone: String, nickname: String = "用户${phone.takeLast(4)}"): String {
        val id = server.createUser(phone, nickname)
        AuthStorage.saveToken(server.tokenFor(id))
        AuthStorage.saveUserId(id)
        return id
    }
}

/** Text of the last CustomToast shown, or null. */
fun latestToast(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

/**
 * Waits (10 s at most) until [condition] holds, letting the main looper and Compose run between checks, so
 * work the screens post to the main thread (Dispatchers.Main, viewModelScope) goes on; a frame passes each time, so
 * screen coroutines queued on a StandardTestDispatcher run too (on this, the main, thread).
 */
fun ComposeTestRule.awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        waitForIdle()
        mainClock.advanceTimeByFrame()
        Thread.sleep(10)
    }
}
