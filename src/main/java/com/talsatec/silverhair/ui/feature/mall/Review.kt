package com.talsatec.silverhair.ui.feature.mall

// 评价数据
data class Review(
    val id: String,
    val user: String,
    val date: String,
    val content: String,
    val images: List<String>
)
