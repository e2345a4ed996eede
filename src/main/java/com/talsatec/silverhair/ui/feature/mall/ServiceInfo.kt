package com.talsatec.silverhair.ui.feature.mall

// 服务说明（如“七天无理由退货”）
data class ServiceInfo(
    val title: String,
    val description: String = ""
)
