package com.fenvovel.mryq.share

/**
 * 生成分享后得到的**实际分享链接**及其来源。
 *
 * 可通过 [source] 判断链接来自 `wechat.url`、`data.url` 还是由 share_domain 与 slug 自行拼装。
 */
data class ResolvedShareUrl(
    val url: String,
    /** 例如 `"wechat.url"`、`"data.url"`、`"share_domain + /s/ + slug"`。 */
    val source: String,
    /** 当前分享 slug。 */
    val slug: String,
)
