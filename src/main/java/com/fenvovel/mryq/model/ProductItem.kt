package com.fenvovel.mryq.model

// 商品模型
data class ProductItem(
    val id: String,
    val name: String,
    val description: String?,
    val cover: String?,
    val coverUrl: String?,
    val originalPrice: Double?,
    val price: Double?,
    val sales: Int? = 0,
    val salesCount: Int? = 0
)
