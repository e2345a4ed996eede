/*
 * Extends BaseResponse with a nullable key and a nullable integer expire_time.
 */
package com.fenvovel.mryq.model

data class SmsResponse(
    val key: String?,
    val expire_time: Int?
) : BaseResponse()
