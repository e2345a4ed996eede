/*
 * Cancellation pre-check result; isAllowed() is true if any of three flag names is true, with null
 * counting as false.
 */
package com.fenvovel.mryq.api.login

data class AccountCancellationCheckResponse(
    val can_cancel: Boolean? = null,
    val cancellable: Boolean? = null,
    val allowed: Boolean? = null,
    val message: String? = null,
    val blockers: List<String>? = null,
) {
    fun isAllowed(): Boolean = can_cancel == true || cancellable == true || allowed == true
}
