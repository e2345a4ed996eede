/*
 * Stand-in for the JPush SDK's JCommonService, not the SDK: an Android Service that binds to
 * nothing and does nothing.
 */
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
