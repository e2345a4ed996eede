/*
 * Forwards WeChat auth events to the login view model: a success passes its code to wechatLogin,
 * and an error event is ignored.
 */
package com.fenvovel.mryq.ui.feature.login

import com.fenvovel.mryq.wechat.WeChatAuthEvent

import kotlinx.coroutines.flow.FlowCollector

internal class WeChatAuthEventCollector(
    private val viewModel: LoginViewModel
) : FlowCollector<WeChatAuthEvent> {
    override suspend fun emit(event: WeChatAuthEvent) {
        when (event) {
            is WeChatAuthEvent.Success -> {
                viewModel.wechatLogin(event.code)
            }
            is WeChatAuthEvent.Error -> {
            }
        }
    }
}
