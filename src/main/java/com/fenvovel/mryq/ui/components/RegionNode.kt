package com.fenvovel.mryq.ui.components

/**
 * 区域级联节点，children 为下级区域。
 */
data class RegionNode(
    val name: String,
    val children: List<RegionNode> = emptyList(),
)
