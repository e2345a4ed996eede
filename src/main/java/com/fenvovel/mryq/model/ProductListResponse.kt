package com.fenvovel.mryq.model

/**
 * 产品列表响应：最顶层为 list 字段
 */
data class ProductListResponse(
    val list: List<ProductItem>
)
