/*
 * Request body carrying a single invite code used to join a program.
 */
package com.fenvovel.mryq.api.content

data class JoinProgramWithCodeRequest(
    val invite_code: String
)
