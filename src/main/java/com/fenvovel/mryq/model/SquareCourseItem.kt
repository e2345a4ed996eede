/*
 * Immutable, Java-serializable record for one course item.
 */
package com.fenvovel.mryq.model

import java.io.Serializable

/**
 * type and enrolled_users default to null and is_liked to false; cover is nullable yet must be
 * passed.
 */
data class SquareCourseItem(
    val id: String,
    val type: String? = null,
    val title: String,
    val description: String,
    val cover: String?,
    val category: String,
    val instructor_id: String,
    val price: Double,
    val price_type: String,
    val rating: Double,
    val student_count: Int,
    val is_liked: Boolean = false,
    val enrolled_users: List<com.fenvovel.mryq.model.SquareEnrolledUser>? = null
) : Serializable
