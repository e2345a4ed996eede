/*
 * Runs log-in and token handling over real HTTP: logIn asks the stub server for an SMS code, reads
 * that code back from the server, logs in through LoginRepository and stores both tokens. Each
 * test then spoils the stored tokens and makes one authorised call. With only the access token
 * spoiled, the refresh must replace it and the call must succeed for the same user. With both
 * spoiled, AuthEvent.Unauthorized must be published and the token cleared.
 */
package com.fenvovel.mryq.auth

import android.app.Application
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.api.login.LoginRepository
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.model.LoginResponse
import com.fenvovel.mryq.network.Resource
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import com.fenvovel.mryq.ui.feature.login.StubBackend
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Log-in, token refresh and forced logout over real HTTP against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthFlowTest {
    @get:Rule
    val backend = StubBackend()
    private val server get() = backend.server

    private fun logIn(phone: String): LoginResponse = runBlocking {
        val repository = LoginRepository()
        // Only the last emission of each flow is used. sendCode has to finish first so that the
        // server holds a code for smsCode to return.
        repository.sendCode(phone, "login").last()
        val result = repository.phoneLogin(phone, server.smsCode(phone)!!).last()
        val login = (result as Resource.Success).data
        AuthStorage.saveToken(login.token!!)
        AuthStorage.saveRefreshToken(login.refresh_token!!)
        login
    }

    @Test
    fun logsInWithSmsCodeAndRefreshesAnExpiredToken() = runBlocking {
        val login = logIn("13800000001")
        AuthStorage.saveToken("expired-token")

        val info = NetworkManager.create(UserApiService::class.java).getUserInfo()

        // Both 0 and 200 count as success, the same pair isApiSuccessCode accepts in ApiRulesTest.
        assertTrue(info.code == 200 || info.code == 0)
        assertNotEquals("expired-token", AuthStorage.getToken())
        assertEquals(login.user_id, info.data?.user_id)
    }

    @Test
    fun failedRefreshForcesLogout() = runBlocking {
        logIn("13800000002")
        AuthStorage.saveToken("expired-token")
        AuthStorage.saveRefreshToken("not-a-refresh-token")
        // UNDISPATCHED starts collecting the bus before the request is made, so an event published
        // during the call is not missed; the wait is capped at five seconds.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AuthEventBus.events.first() } }

        // Wrapped in runCatching because the refused call may throw. Only the event and the
        // cleared token are checked.
        runCatching { NetworkManager.create(UserApiService::class.java).getUserInfo() }

        assertEquals(AuthEvent.Unauthorized, event.await())
        assertNull(AuthStorage.getToken())
    }
}
