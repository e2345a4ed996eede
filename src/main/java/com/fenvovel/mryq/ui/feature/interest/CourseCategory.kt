package com.fenvovel.mryq.ui.feature.interest

/**
 * 沉浸式课程页的分类 Tab：id 与名称，来自 interest/course-categories 或本地兜底列表。
 */
data class CourseCategory(
    val id: String,
    val name: String
)
