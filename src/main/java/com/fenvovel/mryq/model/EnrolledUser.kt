/*
 * Describes one enrolled user by id and nickname; the avatar may be null.
 */
package com.fenvovel.mryq.model

data class EnrolledUser(
    val user_id: String,
    val nickname: String,
    val avatar: String?
)
