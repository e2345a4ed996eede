/*
 * Wraps suspend API calls into flows of Resource states, emitting Loading first and then Success
 * or Error, run on Dispatchers.IO. Any exception thrown upstream is caught and turned into an
 * Error.
 */
package com.fenvovel.mryq.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

abstract class BaseRepository {
    
    /**
     * 处理通用Api调用
     * 捕获异常并转换为Resource.Error
     */
    protected fun <T> safeApiCall(apiCall: suspend () -> ApiResponse<T>): Flow<Resource<T>> = flow {
        emit(Resource.Loading)
        // The package-level function is named in full because an unqualified call here would
        // resolve to this member method.
        when (val result = com.fenvovel.mryq.network.safeApiCall(apiCall)) { // Reuse existing safeApiCall logic
            is NetworkResult.Success -> emit(Resource.Success(result.data))
            is NetworkResult.Error -> emit(Resource.Error(result.errorMessage(), result.businessCode()))
        }
    }.catch { e ->
        e.printStackTrace()
        android.util.Log.e("BaseRepository", "Api Error: ${e.message}")
        // Exceptions with no message still produce an Error with the text "Network Error".
        emit(Resource.Error(e.message ?: "Network Error"))
    }.flowOn(Dispatchers.IO)

    /**
     * 处理直接返回数据的Api调用
     */
    protected fun <T> safeFlatApiCall(apiCall: suspend () -> T): Flow<Resource<T>> = flow {
        emit(Resource.Loading)
        val result = apiCall()
        
        // 增加兼容性处理：检查是否为 BaseResponse 的子类
        if (result is com.fenvovel.mryq.model.BaseResponse) {
             // Only 200 counts as success for BaseResponse, while the reflection path below also
             // accepts 0 and 1.
             if (result.code == 200) {
                 emit(Resource.Success(result))
             } else {
                 emit(Resource.Error(result.message ?: "Unknown Error", result.code))
             }
             // Returning here keeps a BaseResponse from also going through the reflection check.
             return@flow
        }

        // 使用反射检查 code 字段
        try {
            // getDeclaredField looks only at the runtime class itself. If the field is missing or
            // not an int, the exception is caught below and the result is emitted as Success.
            val codeField = result!!.javaClass.getDeclaredField("code")
            codeField.isAccessible = true
            val codeValue = codeField.getInt(result)
            
            val messageField = try { result.javaClass.getDeclaredField("message") } catch (e: NoSuchFieldException) { null }
            messageField?.isAccessible = true
            val messageValue = messageField?.get(result) as? String ?: "Unknown Error"
            
            // For example, code 500 with message "x" becomes Error("x", 500).
            if (codeValue == 0 || codeValue == 1 || codeValue == 200) {
                emit(Resource.Success(result))
            } else {
                emit(Resource.Error(messageValue, codeValue))
            }
        } catch (e: Exception) {
            // 忽略反射失败
            emit(Resource.Success(result))
        }
        
    }.catch { e ->
        e.printStackTrace()
        android.util.Log.e("BaseRepository", "Api Error: ${e.message}")
        emit(Resource.Error(e.message ?: "Network Error"))
    }.flowOn(Dispatchers.IO)
}
