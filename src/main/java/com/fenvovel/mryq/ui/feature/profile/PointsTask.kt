/*
 * Holds a task's title and description as an immutable value.
 */
package com.fenvovel.mryq.ui.feature.profile

data class PointsTask(
    val title: String,
    val desc: String
)
