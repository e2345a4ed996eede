package com.fenvovel.mryq.share

import com.fenvovel.mryq.api.share.ShareConsumeData

/** consume 成功后的解析结果 */
data class ShareResolveResult(
    val route: String?,
    val data: ShareConsumeData,
)
