/*
 * Service addresses from init config, each null when the response lacks it.
 */
package com.fenvovel.mryq.api.login

data class AppInitConfigEndpoints(
    val api_domain: String? = null,
    val pet_url: String? = null,
    val upload_domain: String? = null,
    val websocket_url: String? = null,
    val share_domain: String? = null,
)
