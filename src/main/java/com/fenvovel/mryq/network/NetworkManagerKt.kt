/*
 * Coroutine wrappers that run an API call and turn its outcome into a NetworkResult, plus helpers
 * for classifying failures. Each wrapper rethrows CancellationException so coroutine cancellation
 * still propagates, and passes any other exception through normalizeNetworkException. The fixed
 * messages that function produces, TIMEOUT and NETWORK_ERROR, are what isTimeoutError checks
 * first.
 */
@file:JvmName("NetworkManagerKt")

package com.fenvovel.mryq.network

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Unwrapping runs inside the try, so any exception it throws also becomes NetworkResult.Error.
 */
suspend fun <T> safeApiCall(apiCall: suspend () -> ApiResponse<T>): NetworkResult<T> {
    return try {
        apiCall.invoke().unwrapApiResponse()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        NetworkResult.Error(normalizeNetworkException(e))
    }
}

suspend fun <T> safeApiCallNullable(apiCall: suspend () -> ApiResponse<T>): NetworkResult<T?> {
    return try {
        apiCall.invoke().unwrapApiResponseNullable()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        NetworkResult.Error(normalizeNetworkException(e))
    }
}

suspend fun safeApiCallUnit(apiCall: suspend () -> ApiResponse<*>): NetworkResult<Unit> {
    return try {
        apiCall.invoke().unwrapApiResponseUnit()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        NetworkResult.Error(normalizeNetworkException(e))
    }
}

/**
 * No ApiResponse unwrapping: whatever the call returns, including null, becomes Success.
 */
suspend fun <T> safeApiCallRaw(apiCall: suspend () -> T): NetworkResult<T> {
    return try {
        NetworkResult.Success(apiCall.invoke())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        NetworkResult.Error(normalizeNetworkException(e))
    }
}

/**
 * SocketTimeoutException is an InterruptedIOException, and ConnectException and
 * NoRouteToHostException are SocketExceptions, so branch order only affects labels; other
 * IOExceptions are returned unchanged.
 */
private fun normalizeNetworkException(e: Exception): Exception {
    return when (e) {
        is SocketTimeoutException, is InterruptedIOException -> SocketTimeoutException("TIMEOUT")
        is UnknownHostException,
        is ConnectException,
        is NoRouteToHostException,
        is SocketException -> IOException("NETWORK_ERROR")
        else -> e
    }
}

/**
 * True for connection failures as well as timeouts: "Failed to connect to host" lowercases to
 * contain "failed to connect". Null or blank gives false.
 */
fun isTimeoutError(message: String?): Boolean {
    val normalized = message?.trim().orEmpty()
    if (normalized.isBlank()) return false
    if (normalized == "TIMEOUT" || normalized == "NETWORK_ERROR") return true

    val lowered = normalized.lowercase()
    return lowered.contains("timeout") ||
        lowered.contains("timed out") ||
        lowered.contains("unable to resolve host") ||
        lowered.contains("failed to connect") ||
        lowered.contains("network is unreachable") ||
        lowered.contains("connection reset") ||
        lowered.contains("connection abort") ||
        lowered.contains("no address associated with hostname") ||
        lowered.contains("network error") ||
        lowered.contains("无网络") ||
        lowered.contains("网络异常") ||
        lowered.contains("网络错误") ||
        lowered.contains("连接失败")
}
