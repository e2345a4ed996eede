/*
 * Wraps one page of program participants; page, page_size and total may be absent.
 */
package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

data class ProgramParticipantsData(
    val list: List<ProgramParticipant>,
    val page: Int? = null,
    @SerializedName("page_size") val page_size: Int? = null,
    val total: Int? = null,
)
