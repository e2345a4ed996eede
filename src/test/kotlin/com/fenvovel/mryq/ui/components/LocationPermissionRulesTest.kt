/*
 * Checks the location and runtime-permission helpers against Robolectric shadows. Location counts
 * as available only with a granted location permission (coarse is enough) and the location service
 * on. A RuntimePermissionRequester answers a granted permission at once and hands any other
 * request to its queue callback. findHostActivity unwraps nested ContextWrappers down to the
 * Activity.
 */
package com.fenvovel.mryq.ui.components

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The location and permission helpers' rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationPermissionRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun locationIsAvailableOnlyWithPermissionAndServiceOn() {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        // The service is on but no permission has been granted, so both checks fail.
        assertFalse(app.isLocationPermissionGranted())
        assertFalse(app.isLocationAvailable())

        // Coarse alone is enough.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(app.isLocationAvailable())

        // The permission stays granted; turning the service off alone makes location unavailable.
        shadowOf(locationManager).setLocationEnabled(false)
        assertTrue(app.isLocationPermissionGranted())
        assertFalse(app.isLocationServiceEnabled())
        assertFalse(app.isLocationAvailable())
    }

    @Test
    fun requesterAnswersAtOnceWhenGrantedAndQueuesOtherwise() {
        val queued = mutableListOf<PendingPermissionRequest>()
        // The lambda receives each request the requester cannot answer itself; the test reads what
        // was queued there.
        val requester = RuntimePermissionRequester(app) { queued += it }
        val results = mutableListOf<Boolean>()

        requester.request(Manifest.permission.CAMERA) { results += it }
        // Not granted yet: exactly one request is queued with the one permission, and the result
        // callback has not run.
        assertEquals(listOf(Manifest.permission.CAMERA), queued.single().permissions)
        assertTrue(results.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        requester.request(Manifest.permission.CAMERA) { results += it }
        assertEquals(listOf(true), results)
        // Once the permission is granted the callback gets true at once, and no second request is
        // queued, so the queue size stays 1.
        assertEquals(1, queued.size)
    }

    @Test
    fun hostActivityIsFoundThroughWrappers() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        assertSame(activity, ContextWrapper(ContextWrapper(activity)).findHostActivity())
        // The application context has no activity under it, so the lookup returns null.
        assertNull(app.findHostActivity())
    }
}
