/*
 * Result of creating a share: slug and link, plus optional text, WeChat and card payloads that
 * default to null.
 */
package com.fenvovel.mryq.api.share

data class ShareCreateData(
    val slug: String = "",
    val url: String = "",
    val text: ShareTextPayload? = null,
    val wechat: ShareWechatPayload? = null,
    val card: ShareCardPayload? = null
)
