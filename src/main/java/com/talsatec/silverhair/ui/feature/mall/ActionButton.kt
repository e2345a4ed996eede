package com.talsatec.silverhair.ui.feature.mall

// 操作按钮数据类
data class ActionButton(
    val text: String,
    val isPrimary: Boolean = false
)
