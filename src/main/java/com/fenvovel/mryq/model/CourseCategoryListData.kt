/*
 * Wraps the list of course categories returned in one response.
 */
package com.fenvovel.mryq.model

data class CourseCategoryListData(
    val list: List<CourseCategoryItem>
)
