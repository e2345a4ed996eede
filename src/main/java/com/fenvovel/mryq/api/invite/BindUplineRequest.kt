/*
 * Request body for binding an upline; Gson writes invite_code and also reads inviteCode.
 */
package com.fenvovel.mryq.api.invite

import com.google.gson.annotations.SerializedName

data class BindUplineRequest(
    @SerializedName(value = "invite_code", alternate = ["inviteCode"]) val invite_code: String,
)
