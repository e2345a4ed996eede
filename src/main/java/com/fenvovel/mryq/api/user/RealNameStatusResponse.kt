/*
 * Holds real-name status text; verified stays false unless given as true.
 */
package com.fenvovel.mryq.api.user

data class RealNameStatusResponse(
    val status: String? = null,
    val verified: Boolean = false
)
