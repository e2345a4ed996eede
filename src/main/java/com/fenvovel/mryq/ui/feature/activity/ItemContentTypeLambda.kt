/*
 * Turns an index into items[index] and hands that item to contentType; an index that is not a
 * Number throws a cast error.
 */
package com.fenvovel.mryq.ui.feature.activity

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
