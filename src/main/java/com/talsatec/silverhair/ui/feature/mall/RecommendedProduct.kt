package com.talsatec.silverhair.ui.feature.mall

// 推荐商品
data class RecommendedProduct(
    val id: String,
    val name: String,
    val price: String,
    val sales: String,
    val description: String,
    val imageUrl: String
)
