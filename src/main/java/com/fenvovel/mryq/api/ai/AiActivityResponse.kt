package com.fenvovel.mryq.api.ai

// AI 返回的最外层结构
data class AiActivityResponse(val data: AiActivityData?)
