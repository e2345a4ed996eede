/*
 * Key or content-type function that returns null for every item.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

internal object FriendsCircleInteractionNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
