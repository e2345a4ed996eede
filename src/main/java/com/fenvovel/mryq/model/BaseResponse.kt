package com.fenvovel.mryq.model

/**
 * 直接返回 { code, message, ... } 的响应基类（不走 ApiResponse 包装）。
 * Gson fills code and message from the body; a body without them leaves code at 0.
 */
open class BaseResponse {
    var code: Int = 0
    var message: String? = null
}
