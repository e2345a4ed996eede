package com.fenvovel.mryq.ui.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/** Fine or coarse location permission is granted. */
fun Context.isLocationPermissionGranted(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** The system location service (GPS or network) is switched on. */
fun Context.isLocationServiceEnabled(): Boolean {
    val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
    return LocationManagerCompat.isLocationEnabled(manager)
}

/** Location can be used: permission granted and the service on. */
fun Context.isLocationAvailable(): Boolean = isLocationPermissionGranted() && isLocationServiceEnabled()

/** The Activity behind this context, following ContextWrapper base contexts; null if none. */
fun Context.findHostActivity(): Activity? {
    var ctx: Context = this
    while (true) {
        if (ctx is Activity) return ctx
        if (ctx !is ContextWrapper) return null
        ctx = ctx.baseContext ?: return null
    }
}

/** Opens this app's system settings page, where location permission can be granted. */
fun Context.openAppLocationSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { startActivity(intent) }
}
