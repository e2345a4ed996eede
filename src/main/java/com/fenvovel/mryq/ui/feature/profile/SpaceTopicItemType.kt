/*
 * Maps an index to contentType(items[index]); the result may be null.
 */
package com.fenvovel.mryq.ui.feature.profile

class SpaceTopicItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
