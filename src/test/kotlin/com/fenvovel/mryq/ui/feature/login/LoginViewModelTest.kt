/*
 * Registers accounts through LoginViewModel against StubBackend's server. Each test first requests
 * the register SMS code through LoginRepository, so the server holds a code to check.
 */
package com.fenvovel.mryq.ui.feature.login

import android.app.Application
import android.os.Looper
import com.fenvovel.mryq.api.login.LoginRepository
import com.fenvovel.mryq.model.LoginResponse
import com.fenvovel.mryq.network.Resource
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Registering a new account through LoginViewModel (its result goes to loginState, like a phone login). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginViewModelTest {
    @get:Rule val backend = StubBackend()

    /** Runs the main looper until the view model's login state settles (or 10 s pass). */
    private fun settledLogin(viewModel: LoginViewModel): Resource<LoginResponse>? {
        val end = System.currentTimeMillis() + 10_000
        // Loops while the state is null or Loading. Unlike the other waits it does not throw at
        // the deadline; it returns whatever state is there, and the asserts then fail on it.
        while (viewModel.loginState.value.let { it == null || it is Resource.Loading } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return viewModel.loginState.value
    }

    @Test
    fun registerCreatesTheAccountWithItsPassword() {
        val phone = "13800000041"
        val viewModel = LoginViewModel()
        runBlocking { LoginRepository().sendCode(phone, "register").last() }

        // Uses the code the server recorded; the result lands in loginState just as a login's
        // would.
        viewModel.register(phone, "secret123", backend.server.smsCode(phone)!!)

        val state = settledLogin(viewModel)
        assertEquals(true, (state as Resource.Success).data.is_new_user)
        // Logging in with the chosen password shows the password was stored.
        assertTrue(runBlocking { LoginRepository().passwordLogin(phone, "secret123").last() } is Resource.Success)
    }

    @Test
    fun registerWithAWrongCodeFails() {
        val phone = "13800000042"
        val viewModel = LoginViewModel()
        runBlocking { LoginRepository().sendCode(phone, "register").last() }

        // A fixed code other than the one requested, which the server is expected to refuse.
        viewModel.register(phone, "secret123", "000000")

        assertTrue(settledLogin(viewModel) is Resource.Error)
    }
}
