/*
 * A key function that returns null for every item it is given.
 */
package com.fenvovel.mryq.ui.feature.video

internal object CommentItemDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
