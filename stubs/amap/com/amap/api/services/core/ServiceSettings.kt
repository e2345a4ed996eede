/*
 * Stand-in for the AMap search SDK's ServiceSettings (com.amap.api:search), not the SDK: it keeps
 * the privacy flags it is given and does nothing else.
 */
package com.amap.api.services.core

import android.content.Context

object ServiceSettings {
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
