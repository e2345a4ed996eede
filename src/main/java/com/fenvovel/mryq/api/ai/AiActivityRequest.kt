package com.fenvovel.mryq.api.ai

/** AI 提交给工作流的数据结构 */
data class AiActivityRequest(
    val inputs: AiActivityInputs,
    val response_mode: String = "blocking",
    val user: String // 接口必填
)
