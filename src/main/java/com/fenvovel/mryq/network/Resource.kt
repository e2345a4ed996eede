/*
 * Models a load as in progress, success with data, or an error message whose code defaults to -1.
 */
package com.fenvovel.mryq.network

sealed class Resource<out T> {
    object Loading : Resource<Nothing>()
    data class Success<T>(val data: T) : Resource<T>()
    data class Error(val message: String, val code: Int = -1) : Resource<Nothing>()
}
