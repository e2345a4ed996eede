/*
 * Collects the auth event flow for as long as the calling coroutine keeps run suspended, passing
 * every event to AuthEventCollector.
 */
package com.fenvovel.mryq

import androidx.navigation.NavHostController
import com.fenvovel.mryq.auth.AuthEventBus

internal class AuthEventListener(
    private val navController: NavHostController
) {
    suspend fun run() {
        AuthEventBus.events.collect(AuthEventCollector(navController))
    }
}
