/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.fenvovel.mryq.ui.feature.profile

class SpaceMomentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
