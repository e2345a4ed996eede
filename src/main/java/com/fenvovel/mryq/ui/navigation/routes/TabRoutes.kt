/*
 * Route names for the two tab destinations.
 */
package com.fenvovel.mryq.ui.navigation.routes

/**
 * Tab 路由
 */
object TabRoutes {
    const val INTEREST = "interest_tab"
    const val SOCIAL = "social_tab"
}
