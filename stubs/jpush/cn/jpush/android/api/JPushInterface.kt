/*
 * Stand-in for the JPush SDK's JPushInterface (cn.jiguang.sdk:jpush), not the SDK: there is no
 * push service here. It keeps simple state only: init gives this install a local registration id
 * (blank before init, as in the SDK), and setAlias/deleteAlias keep the alias. Nothing is sent
 * and no receiver is called.
 */
package cn.jpush.android.api

import android.content.Context
import java.util.UUID

object JPushInterface {
    @Volatile
    var isDebugMode: Boolean = false
        private set

    @Volatile
    private var registrationId: String = ""

    @Volatile
    var alias: String? = null
        private set

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        isDebugMode = debug
    }

    @JvmStatic
    fun init(context: Context) {
        synchronized(this) {
            if (registrationId.isEmpty()) {
                registrationId = UUID.randomUUID().toString().replace("-", "").take(19)
            }
        }
    }

    @JvmStatic
    fun getRegistrationID(context: Context): String = registrationId

    @JvmStatic
    fun setAlias(context: Context, sequence: Int, alias: String) {
        this.alias = alias
    }

    @JvmStatic
    fun deleteAlias(context: Context, sequence: Int) {
        alias = null
    }
}
