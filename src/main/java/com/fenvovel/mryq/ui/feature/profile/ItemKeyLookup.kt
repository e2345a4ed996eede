/*
 * Resolves an index to key(items[index]); indices outside items throw.
 */
package com.fenvovel.mryq.ui.feature.profile

private class ItemKeyLookup(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
