/*
 * Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), not the SDK: it keeps only the members
 * this app calls. It keeps the privacy flags it is given and does nothing else.
 */
package com.amap.api.maps

import android.content.Context

object MapsInitializer {
    @Volatile
    var privacyShown: Boolean = false
        private set

    @Volatile
    var privacyAgreed: Boolean = false
        private set

    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
        privacyShown = isContains && isShow
    }

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
        privacyAgreed = isAgree
    }
}
