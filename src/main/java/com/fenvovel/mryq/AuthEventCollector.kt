/*
 * Reacts to auth events from the shared flow. An Unauthorized event moves navigation to the
 * "login" route and pops everything up to and including the start destination, so Back cannot
 * return to protected screens. A UserInfoUpdated event pushes user info into the home WebView,
 * retrying up to 5 times, but only when a non-blank token is stored.
 */
package com.fenvovel.mryq

import android.util.Log
import androidx.navigation.NavHostController
import com.fenvovel.mryq.auth.AuthEvent
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.components.postUserInfoToH5
import com.fenvovel.mryq.ui.feature.home.HomeWebViewHolder
import kotlinx.coroutines.flow.FlowCollector

internal class AuthEventCollector(
    private val navController: NavHostController
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        when (value) {
            is AuthEvent.Unauthorized -> {
                val current = navController.currentBackStackEntry?.destination?.route
                // Skipping when already on "login" avoids clearing the stack and navigating again
                // for repeated Unauthorized events.
                if (current != "login") {
                    navController.navigate("login") {
                        popUpTo(navController.graph.startDestinationId) { inclusive = true }
                        launchSingleTop = true
                        restoreState = false
                    }
                }
            }
            AuthEvent.UserInfoUpdated -> {
                // A null or blank token ends handling here without touching the WebView.
                if (AuthStorage.getToken().isNullOrBlank()) return
                HomeWebViewHolder.get()?.postUserInfoToH5(retryCount = 5) { result ->
                    Log.d("MainActivity", "userInfoUpdated toH5 result=$result")
                }
            }
        }
    }
}
