/*
 * Checks the application class built from the manifest, the privacy gate on
 * DeferredAppInitializer, and location handling. That covers uploads to a StubServer by
 * UserLocationReporter and the rules of LocationCoordinateValidator. No @Config application is
 * set, so Robolectric builds the application the manifest names.
 */
package com.talsatec.silverhair

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.SilverHairApplication
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import com.talsatec.silverhair.init.DeferredAppInitializer
import com.talsatec.silverhair.manager.AmapLocationResult
import com.talsatec.silverhair.manager.LocationCoordinateValidator
import com.talsatec.silverhair.manager.UserLocationReporter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The application from the manifest, the privacy-gated SDK setup and the location report. */
@RunWith(RobolectricTestRunner::class)
class StartupAndLocationTest {

    @Test
    fun deferredInitRunsOnlyAfterConsent() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertTrue(app is SilverHairApplication)
        // With consent false, init must leave isInitialized false. The same call after consent
        // must set it.
        AuthStorage.setHasAgreedPrivacyPolicy(false)
        DeferredAppInitializer.init(app)
        assertFalse(DeferredAppInitializer.isInitialized)

        AuthStorage.setHasAgreedPrivacyPolicy(true)
        DeferredAppInitializer.init(app)
        assertTrue(DeferredAppInitializer.isInitialized)
    }

    @Test
    fun reporterSendsTheFixToTheServer() = runBlocking {
        // The server is started inside the test, so the finally block shuts it down and clears the
        // origin even when an assertion fails.
        val server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        NetworkManager.invalidateRetrofit()
        try {
            AuthStorage.saveToken(server.tokenFor(server.createUser("13900000001")))
            val fix = AmapLocationResult(lat = 31.23, lng = 121.47, province = "上海市", city = "上海市")

            // true means the upload was accepted. The city then read back from the server's user
            // info must equal the fix's city.
            assertTrue(UserLocationReporter.uploadLocationSync(fix, "test"))
            val info = NetworkManager.create(UserApiService::class.java).getUserInfo().data
            assertEquals("上海市", info?.city)
            // The emulator's default point is never sent.
            assertFalse(UserLocationReporter.uploadLocationSync(fix.copy(lat = 37.422, lng = -122.084), "test"))
        } finally {
            server.shutdown()
            System.clearProperty("mryq.origin")
        }
    }

    @Test
    fun coordinateRules() {
        assertNull(LocationCoordinateValidator.rejectReason(31.23, 121.47))
        // A zero latitude and a latitude past 90 each yield a reject reason. The coordinates used
        // in the upload test yield null.
        assertNotNull(LocationCoordinateValidator.rejectReason(0.0, 121.47))
        assertNotNull(LocationCoordinateValidator.rejectReason(91.0, 121.47))
        // A point near the coordinates the upload test expects to be refused is also not
        // acceptable for upload.
        assertFalse(LocationCoordinateValidator.isAcceptableForUpload(37.4219983, -122.0840))
    }
}
