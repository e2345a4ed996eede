/*
 * Carries a user's interests as a required list of strings.
 */
package com.fenvovel.mryq.api.user

data class UpdateUserInterestRequest(
    val interest: List<String>
)
