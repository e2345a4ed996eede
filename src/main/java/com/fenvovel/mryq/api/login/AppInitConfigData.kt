/*
 * Init-config payload; endpoints stays null when the server omits it.
 */
package com.fenvovel.mryq.api.login

data class AppInitConfigData(
    val endpoints: AppInitConfigEndpoints? = null,
)
