package com.fenvovel.mryq.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiRulesTest {

    @Test
    fun successAndAuthFailureCodes() {
        assertTrue(isApiSuccessCode(0))
        assertTrue(isApiSuccessCode(200))
        assertFalse(isApiSuccessCode(500))
        assertTrue(shouldForceLogoutForApi(401002))
        assertFalse(shouldForceLogoutForApi(500, null))
        assertFalse(isAuthErrorMessage("   "))
    }

    @Test
    fun originSettingWinsOverSavedServer() {
        System.setProperty("mryq.origin", "http://127.0.0.1:9")
        try {
            ApiEnvironment.init(ApplicationProvider.getApplicationContext())
            ApiEnvironment.setOrigin(ApiEnvironment.getServers().first())
            assertEquals("http://127.0.0.1:9/api/v1/", ApiEnvironment.baseUrl())
        } finally {
            System.clearProperty("mryq.origin")
        }
    }
}
