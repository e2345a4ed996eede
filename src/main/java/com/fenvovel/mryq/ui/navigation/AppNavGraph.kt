/*
 * Builds the app's single navigation host. The given controller drives a NavHost that opens at
 * startDestination, and each feature graph adds its own destinations to it in turn. Only the home
 * graph also receives the onHomeAction callback.
 */
package com.fenvovel.mryq.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.fenvovel.mryq.ui.navigation.graph.authGraph
import com.fenvovel.mryq.ui.navigation.graph.homeGraph
import com.fenvovel.mryq.ui.navigation.graph.interestGraph
import com.fenvovel.mryq.ui.navigation.graph.messageGraph
import com.fenvovel.mryq.ui.navigation.graph.profileGraph
import com.fenvovel.mryq.ui.navigation.graph.publishGraph
import com.fenvovel.mryq.ui.navigation.graph.socialGraph

@Composable
fun AppNavGraph(
    navController: NavHostController,
    startDestination: String = "home",
    onHomeAction: () -> Unit = {}
) {
    NavHost(navController, startDestination) {
        authGraph(navController)
        homeGraph(navController, onHomeAction)
        interestGraph(navController)
        socialGraph(navController)
        profileGraph(navController)
        publishGraph(navController)
        messageGraph(navController)
    }
}
