/*
 * Serializable response envelope: a status code plus optional square data.
 */
package com.fenvovel.mryq.model

import java.io.Serializable

data class SquareResponse(
    val code: Int,
    val data: SquareData?
) : Serializable
