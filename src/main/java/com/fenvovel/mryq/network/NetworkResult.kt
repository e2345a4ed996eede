/*
 * Wraps a call outcome as either a typed value or a caught exception.
 */
package com.fenvovel.mryq.network

sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()
    data class Error(val exception: Exception) : NetworkResult<Nothing>()
}
