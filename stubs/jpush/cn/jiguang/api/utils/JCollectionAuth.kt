/*
 * Stand-in for the JCore SDK's JCollectionAuth (cn.jiguang.sdk:jcore), not the SDK: nothing is
 * collected here, so whether collection is allowed changes nothing.
 */
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) {
    }
}
