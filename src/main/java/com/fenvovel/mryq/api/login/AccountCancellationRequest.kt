/*
 * Body for cancelAccount; the reason may be left null.
 */
package com.fenvovel.mryq.api.login

data class AccountCancellationRequest(
    val reason: String? = null,
)
