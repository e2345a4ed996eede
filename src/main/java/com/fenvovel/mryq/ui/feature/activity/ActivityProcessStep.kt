package com.fenvovel.mryq.ui.feature.activity

import com.google.gson.annotations.SerializedName

// 活动流程节点
data class ActivityProcessStep(
    val time: String = "",
    val title: String = "",
    @SerializedName(value = "subtitle", alternate = ["description", "desc"])
    val subtitle: String = ""
)
