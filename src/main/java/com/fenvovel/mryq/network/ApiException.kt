/*
 * Carries a backend business code together with its message as a throwable exception.
 */
package com.fenvovel.mryq.network

class ApiException(val code: Int, override val message: String) : Exception(message)
