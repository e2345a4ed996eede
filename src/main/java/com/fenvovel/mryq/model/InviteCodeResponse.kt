/*
 * Holds an invite code plus bind and scan totals; Gson also accepts camelCase or bare "code" keys,
 * and absent totals default to zero.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

data class InviteCodeResponse(
    @SerializedName(value = "invite_code", alternate = ["inviteCode", "code"])
    val invite_code: String? = null,
    @SerializedName(value = "total_bind", alternate = ["totalBind"]) val total_bind: Int = 0,
    @SerializedName(value = "total_scan", alternate = ["totalScan"]) val total_scan: Int = 0
)
