/*
 * WeChat form of a share: title, desc, thumb and url, each an empty string by default.
 */
package com.fenvovel.mryq.api.share

data class ShareWechatPayload(
    val title: String = "",
    val desc: String = "",
    val thumb: String = "",
    val url: String = ""
)
