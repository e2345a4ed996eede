/*
 * Gives a lazy list each item's key from its index position.
 */
package com.fenvovel.mryq.ui.feature.profile

private class LazyKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
