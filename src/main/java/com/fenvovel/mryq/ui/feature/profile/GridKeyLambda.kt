/*
 * Lets a key function written for items serve grids that supply only indexes.
 */
package com.fenvovel.mryq.ui.feature.profile

// 按索引取出条目，再交给 key 函数计算网格项的 key。
private class GridKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
