package com.fenvovel.mryq.model

/**
 * One interest-course category as listed by interest/course-categories.
 */
data class CourseCategoryItem(
    val id: String,
    val name: String
)
