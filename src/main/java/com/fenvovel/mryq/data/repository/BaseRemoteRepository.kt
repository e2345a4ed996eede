/*
 * Gives remote repositories a typed service factory backed by NetworkManager, plus thin suspend
 * wrappers that pass each request block to the network package's safe-call functions. Subclasses
 * build their service in a field and call these wrappers.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.network.ApiResponse
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.network.safeApiCallNullable
import com.fenvovel.mryq.network.safeApiCallUnit

/**
 * 远程仓储基类：统一创建 ApiService 与安全调用。
 */
abstract class BaseRemoteRepository {
    /**
     * Reified inline is needed so S::class.java resolves at the call site.
     */
    protected inline fun <reified S : Any> apiService(): S = NetworkManager.create(S::class.java)

    protected suspend fun <T> apiCall(block: suspend () -> ApiResponse<T>): NetworkResult<T> =
        safeApiCall(block)

    protected suspend fun apiCallUnit(block: suspend () -> ApiResponse<*>): NetworkResult<Unit> =
        safeApiCallUnit(block)

    protected suspend fun <T> apiCallNullable(block: suspend () -> ApiResponse<T>): NetworkResult<T?> =
        safeApiCallNullable(block)
}
