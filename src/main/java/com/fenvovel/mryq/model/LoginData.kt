/*
 * Carries a user id and a new-user flag, both nullable.
 */
package com.fenvovel.mryq.model

data class LoginData(
    val id: String?,
    val is_new_user: Boolean?
)
