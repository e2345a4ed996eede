/*
 * Models one preset review tag for Gson; every field is nullable with a null default, so a key
 * missing from the JSON leaves that field null.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * Each annotated field reads either its snake_case or camelCase JSON key through the
 * SerializedName alternates, and is written back under the snake_case name.
 */
data class ReviewPresetTagItem(
    val id: String? = null,

    val tag: String? = null,

    @SerializedName(value = "target_type", alternate = ["targetType"])
    val target_type: String? = null,

    @SerializedName(value = "is_active", alternate = ["isActive"])
    val is_active: Boolean? = null,

    @SerializedName(value = "sort_order", alternate = ["sortOrder"])
    val sort_order: Int? = null,

    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val created_at: String? = null,

    @SerializedName(value = "updated_at", alternate = ["updatedAt"])
    val updated_at: String? = null
)
