package com.fenvovel.mryq.network

/**
 * Extension form of [isTimeoutError] for error-message strings held by screens and view models.
 */
fun String?.isTimeoutError(): Boolean = isTimeoutError(this)
