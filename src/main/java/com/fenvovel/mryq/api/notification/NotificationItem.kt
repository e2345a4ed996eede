package com.fenvovel.mryq.api.notification

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * 一条通知。data is the free-form payload (actor, target content, comment ids…) read through the
 * helpers in NotificationModels.kt.
 */
data class NotificationItem(
    val id: String? = null,
    val type: String? = null,
    val title: String? = null,
    val content: String? = null,
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val created_at: String? = null,
    @SerializedName(value = "related_type", alternate = ["relatedType"])
    val related_type: String? = null,
    @SerializedName(value = "related_id", alternate = ["relatedId"])
    val related_id: String? = null,
    val data: JsonObject? = null
)
