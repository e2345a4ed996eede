/*
 * Ignores its argument and always returns null, as a constant key function.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

internal object FriendsCircleChatListNullKey : (Any) -> Any? {
    override fun invoke(unused: Any): Any? = null
}
