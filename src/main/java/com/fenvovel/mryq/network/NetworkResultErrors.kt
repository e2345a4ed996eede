@file:JvmName("NetworkResultErrors")

package com.fenvovel.mryq.network

/** errorMessage(result) 形式，与 result.errorMessage() 相同。 */
fun errorMessage(result: NetworkResult.Error): String = result.errorMessage()

/** businessCode(result) 形式，与 result.businessCode() 相同。 */
fun businessCode(result: NetworkResult.Error): Int = result.businessCode()
