/*
 * Holds one feedback entry's text, time string and replied flag.
 */
package com.fenvovel.mryq.ui.feature.profile

data class FeedbackItem(
    val content: String,
    val time: String,
    val isReplied: Boolean
)
