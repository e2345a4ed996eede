/*
 * Holds an activity's participation flags as nullable values; both checks treat null as false, so
 * missing fields read as not registered.
 */
package com.fenvovel.mryq.api.activity

import com.google.gson.annotations.SerializedName

/**
 * 活动参与状态
 */
data class ActivityParticipationData(
    @SerializedName("activity_id") val activity_id: String? = null,
    @SerializedName("is_registered") val is_registered: Boolean? = null,
    @SerializedName("is_organizer") val is_organizer: Boolean? = null,
) {
    /** 是否已参与或为发起人（发起人按已参与逻辑处理） */
    fun isRegistered(): Boolean = is_registered == true || is_organizer == true
    /**
     * True only when is_organizer is exactly true.
     */
    fun isOrganizer(): Boolean = is_organizer == true
}
