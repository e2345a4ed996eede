/*
 * Login outcome: an authorization code, or an error code with message.
 */
package com.fenvovel.mryq.wechat

sealed interface WeChatAuthEvent {
    data class Success(
        val code: String,
    ) : WeChatAuthEvent

    data class Error(
        val errCode: Int,
        val message: String,
    ) : WeChatAuthEvent
}
