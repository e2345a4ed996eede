/*
 * Response holding ProgramItem entries and a total whose constructor default is zero.
 */
package com.fenvovel.mryq.api.content

data class ProgramListResponse(
    val list: List<ProgramItem>,
    val total: Int = 0
)
