package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * 中文注释：活动模板对象。
 */
data class ActivityTemplate(
    val title: String? = null,
    val cover: String? = null,
    val type: String? = null,
    val default_duration_min: Int? = null,
    val location_name: String? = null,
    val location_address: String? = null,
    val location_hint: String? = null,
    val max_participants: Int? = null,
    val fee: Double? = null,
    val need_checkin: Boolean? = null,
    val has_lottery: Boolean? = null,
    val tags: List<String>? = null,
    val description_options: List<String>? = null,
    @SerializedName("description_value")
    val descriptionValue: String? = null,
    val notes_options: List<String>? = null,
    @SerializedName("notes_value")
    val notesValue: String? = null,
    val registration_requirements_options: List<String>? = null,
    @SerializedName("registration_requirements_value")
    val registrationRequirementsValue: String? = null,
    val fee_description_options: List<String>? = null,
    @SerializedName("fee_description_value")
    val feeDescriptionValue: String? = null,
)
