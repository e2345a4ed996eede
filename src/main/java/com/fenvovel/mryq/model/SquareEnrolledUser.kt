/*
 * User record within a course item; toFeedItems takes the first entry's nickname and avatar as the
 * course card's author.
 */
package com.fenvovel.mryq.model

import java.io.Serializable

data class SquareEnrolledUser(
    val user_id: String,
    val nickname: String,
    val avatar: String?
) : Serializable
