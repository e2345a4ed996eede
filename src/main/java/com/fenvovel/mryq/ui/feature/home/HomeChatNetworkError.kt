package com.fenvovel.mryq.ui.feature.home

/** 超时 / 网络异常 + 说明文案 */
data class HomeChatNetworkError(
    val label: String = "\u8d85\u65f6",
    val message: String = "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5",
)
