/*
 * Each call reads the stored list by position, so index must lie within it.
 */
package com.fenvovel.mryq.ui.feature.profile

// 按索引取出条目，再交给 contentType 函数计算列表项的内容类型。
private class LazyContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
