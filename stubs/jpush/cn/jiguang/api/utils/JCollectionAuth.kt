/*
 * Stand-in for the JCore SDK's JCollectionAuth (cn.jiguang.sdk:jcore), not the SDK: it only keeps
 * whether data collection is allowed.
 */
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    @Volatile
    private var auth: Boolean = true

    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) {
        this.auth = auth
    }

    @JvmStatic
    fun getAuth(context: Context): Boolean = auth
}
