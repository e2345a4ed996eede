/*
 * Ends the user session, either as a logout confirmed by the server or as a forced local one. Both
 * paths end in finishLocalLogout, which removes the push alias, clears the stored session and then
 * broadcasts Unauthorized.
 */
package com.fenvovel.mryq.auth

import android.content.Context
import com.fenvovel.mryq.api.login.LoginRepository
import com.fenvovel.mryq.network.NetworkResult
import com.talsatec.silverhair.manager.JPushManager

object AuthManager {

    private const val JPUSH_LOGOUT_ALIAS_SEQUENCE = 10001

    /**
     * Returns false and keeps the local session if the server call fails; callServer=false skips
     * the server.
     */
    suspend fun logout(context: Context, callServer: Boolean = true): Boolean {
        val appContext = context.applicationContext
        if (!callServer) {
            finishLocalLogout(appContext)
            return true
        }

        return when (LoginRepository().logoutOnce()) {
            is NetworkResult.Success -> {
                finishLocalLogout(appContext)
                true
            }

            is NetworkResult.Error -> false
        }
    }

    fun forceLogout() {
        // Without a stored context the push alias cannot be removed, so the session is only
        // cleared and the event sent.
        val appContext = AuthStorage.applicationContext()
        if (appContext == null) {
            AuthStorage.clearSession()
            AuthEventBus.emit(AuthEvent.Unauthorized)
            return
        }
        finishLocalLogout(appContext)
    }

    private fun finishLocalLogout(appContext: Context) {
        clearPushBinding(appContext)
        AuthStorage.clearSession()
        AuthEventBus.emit(AuthEvent.Unauthorized)
    }

    private fun clearPushBinding(context: Context) {
        // Push unbinding is skipped until the privacy policy has been accepted.
        if (!AuthStorage.hasAgreedPrivacyPolicy()) return
        // Failures while removing the push alias are ignored.
        runCatching {
            JPushManager.deleteAlias(
                context,
                JPUSH_LOGOUT_ALIAS_SEQUENCE
            )
        }
    }
}
