/*
 * Maps a Number index to the key of the item at that position in items.
 */
package com.fenvovel.mryq.ui.feature.activity

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
